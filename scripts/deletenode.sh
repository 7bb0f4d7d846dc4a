#!/bin/sh
# Removes node $1 from the cluster: stops it and drops its folder.
"$(dirname "$0")/stopnode.sh" "$1" >/dev/null
rm -rf "${UDMS_HOSTS_DIR:-/tmp/udms-hosts}/nodes/$1"
echo "node $1 deleted"
