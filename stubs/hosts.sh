#!/bin/bash
# Starts and stops the hosts UDMS runs on, on this machine, all on loopback:
#   HBase 0.94.27 standalone from its Maven jar (master, region server and its own ZooKeeper on
#   127.0.0.1:2181 in one JVM, data under $UDMS_HOSTS_DIR, web UIs off), memcached (11211-11213) and MariaDB from
#   Debian, with the database user that conf/mysql.properties names; and the monitor receiver
#   stand-in (stubs/MonitorReceiver.java) on the port conf/udms.properties names, keeping what
#   arrives in $UDMS_HOSTS_DIR/monitor-received.txt.
# Usage: stubs/hosts.sh start|stop      (run from the project root)
set -u
cd "$(dirname "$0")/.."
DIR=${UDMS_HOSTS_DIR:-/tmp/udms-hosts}
mkdir -p "$DIR"

classpath() {
    if [ ! -s target/classpath.txt ]; then
        mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >/dev/null
    fi
    cat target/classpath.txt
}

wait_port() { # port seconds
    for _ in $(seq 1 "$2"); do
        (exec 3<>/dev/tcp/127.0.0.1/$1) 2>/dev/null && return 0
        sleep 1
    done
    echo "port $1 did not open" >&2
    return 1
}

prop() { grep "^$1=" conf/mysql.properties | cut -d= -f2-; }

start() {
    # the query cache and its two mappers each take a server (conf/memcached.properties)
    for port in 11211 11212 11213; do
        memcached -d -u "$(id -un)" -l 127.0.0.1 -p $port -P "$DIR/memcached$port.pid"
    done

    if [ ! -d "$DIR/mysql" ]; then
        mariadb-install-db --user="$(id -un)" --datadir="$DIR/mysql" --auth-root-authentication-method=normal >"$DIR/mysql-install.log" 2>&1
    fi
    mariadbd --user="$(id -un)" --datadir="$DIR/mysql" --bind-address=127.0.0.1 --port="$(prop mysql.Port)" \
        --socket="$DIR/mysql.sock" --pid-file="$DIR/mysql.pid" >"$DIR/mysql.log" 2>&1 &
    wait_port "$(prop mysql.Port)" 60 || return 1
    mariadb --socket="$DIR/mysql.sock" -uroot <<SQL
CREATE USER IF NOT EXISTS '$(prop mysql.User)'@'localhost' IDENTIFIED BY '$(prop mysql.Passwd)';
CREATE USER IF NOT EXISTS '$(prop mysql.User)'@'127.0.0.1' IDENTIFIED BY '$(prop mysql.Passwd)';
GRANT ALL PRIVILEGES ON *.* TO '$(prop mysql.User)'@'localhost';
GRANT ALL PRIVILEGES ON *.* TO '$(prop mysql.User)'@'127.0.0.1';
SQL

    java -Dlog4j.configuration=file:conf/log4j.properties -cp "$(classpath)" \
        stubs/JavaVersionLauncher.java org.apache.hadoop.hbase.master.HMaster \
        -D hbase.rootdir="file://$DIR/hbase" -D hbase.zookeeper.property.dataDir="$DIR/zookeeper" \
        -D hbase.zookeeper.quorum=127.0.0.1 -D hbase.zookeeper.property.clientPort=2181 \
        -D hbase.master.info.port=-1 -D hbase.regionserver.info.port=-1 \
        -D hbase.master.dns.interface=lo -D hbase.regionserver.dns.interface=lo \
        start >"$DIR/hbase.log" 2>&1 &
    echo $! >"$DIR/hbase.pid"
    java -cp "$(classpath)" stubs/MonitorReceiver.java scripts/Data.avpr \
        "$(grep '^udms.MonitorPort=' conf/udms.properties | cut -d= -f2)" "$DIR/monitor-received.txt" \
        >"$DIR/monitor.log" 2>&1 &
    echo $! >"$DIR/monitor.pid"
    wait_port 2181 120 || return 1
    # the master is ready once it has assigned the catalog tables
    for _ in $(seq 1 120); do
        grep -q 'Master has completed initialization' "$DIR/hbase.log" && return 0
        sleep 1
    done
    echo "HBase did not come up, see $DIR/hbase.log" >&2
    return 1
}

stop() {
    [ -f "$DIR/monitor.pid" ] && kill "$(cat "$DIR/monitor.pid")" 2>/dev/null
    [ -f "$DIR/hbase.pid" ] && kill "$(cat "$DIR/hbase.pid")" 2>/dev/null
    [ -f "$DIR/mysql.pid" ] && kill "$(cat "$DIR/mysql.pid")" 2>/dev/null
    for pid in "$DIR"/memcached*.pid; do [ -f "$pid" ] && kill "$(cat "$pid")" 2>/dev/null; done
    rm -f "$DIR"/*.pid
    return 0
}

case "${1:-}" in
    start) start ;;
    stop) stop ;;
    *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
