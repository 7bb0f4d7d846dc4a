#!/bin/sh
# Prints Total:NUsed:N in kB for each local disk file system
df -kP -x tmpfs -x devtmpfs -x overlay | awk 'NR > 1 && $1 ~ /^\/dev\// {print "Total:" $2 "Used:" $3}'
