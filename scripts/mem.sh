#!/bin/sh
# Prints MemTotal:NkB and MemFree:NkB (free taken as available memory), in that order
awk '/^MemTotal:/ {print "MemTotal:" $2 "kB"} /^MemAvailable:/ {print "MemFree:" $2 "kB"}' /proc/meminfo
