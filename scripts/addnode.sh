#!/bin/sh
# Adds node $1 to the cluster: makes its folder (pid file, log) under $UDMS_HOSTS_DIR/nodes.
# All nodes run on this machine; the code and conf/ are shared with the master.
mkdir -p "${UDMS_HOSTS_DIR:-/tmp/udms-hosts}/nodes/$1"
echo "node $1 added"
