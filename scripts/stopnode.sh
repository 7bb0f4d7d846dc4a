#!/bin/sh
# Stops the server node of node $1 that startnode.sh started (by the pid it kept).
D="${UDMS_HOSTS_DIR:-/tmp/udms-hosts}/nodes/$1"
if [ -f "$D/pid" ]; then kill "$(cat "$D/pid")" 2>/dev/null; rm -f "$D/pid"; fi
echo "node $1 stopped"
