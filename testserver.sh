#!/bin/sh
# Diagnostics of the cash server: ./testserver.sh [--dotest] [--dotouch] [--passwordXXX] [--driversA,B]
cd "$(dirname "$0")" || exit 1
CP="conf:lib/*"
mkdir -p log
exec java -Dfile.encoding=UTF-8 -cp "$CP" ru.seltevo.frk.server.TestServer "$@"
