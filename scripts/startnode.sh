#!/bin/sh
# Starts the server node (UDMSManager, conf/manager.xml) of node $1 on this machine, as README runs it.
cd "$(dirname "$0")/.."
D="${UDMS_HOSTS_DIR:-/tmp/udms-hosts}/nodes/$1"
mkdir -p "$D"
if [ -f "$D/pid" ] && kill -0 "$(cat "$D/pid")" 2>/dev/null; then echo "node $1 already running"; exit 0; fi
nohup java -cp "target/classes:$(cat target/classpath.txt)" stubs/JavaVersionLauncher.java \
    udms.core.server.UDMSManager conf/manager.xml conf/log4j.properties false >"$D/node.log" 2>&1 &
echo $! > "$D/pid"
echo "node $1 started"
