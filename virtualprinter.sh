#!/bin/sh
# Receipts the emulator driver writes to the server's output: ./virtualprinter.sh [--noskipexist] [--encoding=X] log/cashserver.out
cd "$(dirname "$0")" || exit 1
CP="conf:lib/*"
exec java -Dfile.encoding=UTF-8 -cp "$CP" ru.seltevo.frk.vprinter.VirtualPrinter "$@"
