#!/bin/sh
# Cash-check server: ./cashserver.sh start|stop|status (settings in conf/setupfrk.config, output in log/cashserver.out)
cd "$(dirname "$0")" || exit 1
CP="conf:lib/*"
mkdir -p log
if [ "$1" = "start" ]; then
    nohup java -Dfile.encoding=UTF-8 -cp "$CP" ru.seltevo.frk.server.CmdTcpServer start >> log/cashserver.out 2>&1 &
else
    exec java -Dfile.encoding=UTF-8 -cp "$CP" ru.seltevo.frk.server.CmdTcpServer "$@"
fi
