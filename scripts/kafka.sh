#!/usr/bin/env bash
# Starts and stops a real single-node Kafka 3.9.1 broker (KRaft, broker+controller in one JVM,
# 127.0.0.1 only) for trying the agent locally. The jars come from Maven Central through
# scripts/kafka/pom.xml; config, data, logs, pid and SSL stores live in run/kafka/ (git-ignored).
#
#   scripts/kafka.sh start          PLAINTEXT 127.0.0.1:9092 (controller on 127.0.0.1:9093)
#   scripts/kafka.sh start --ssl    the same plus SSL 127.0.0.1:9094; stores in run/kafka/ssl/
#   scripts/kafka.sh stop
#
# start prints "bootstrap=127.0.0.1:9092" once the broker is up (or already running).
set -euo pipefail

ROOT=$(cd "$(dirname "$0")/.." && pwd)
RUN=$ROOT/run/kafka
SSL=$RUN/ssl
PIDFILE=$RUN/kafka.pid
BOOTSTRAP=127.0.0.1:9092
CLUSTER_ID=MkU3OEVBNTcwNTJENDM2Qk   # any valid base64 UUID; the data is local and throw-away

running() {      # the pid is alive and, where /proc tells, it is our broker
    local pid; pid=$(cat "$PIDFILE" 2>/dev/null) && kill -0 "$pid" 2>/dev/null || return 1
    [[ ! -r /proc/$pid/cmdline ]] || grep -qa kafka.Kafka "/proc/$pid/cmdline"
}

stop() {
    if running; then
        local pid; pid=$(cat "$PIDFILE")
        kill "$pid"
        for _ in $(seq 60); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
        if kill -0 "$pid" 2>/dev/null; then kill -9 "$pid"; fi
    fi
    rm -f "$PIDFILE"
}

classpath() {   # resolved once, again only when the pom changes
    local cp=$RUN/classpath.txt pom=$ROOT/scripts/kafka/pom.xml
    if [[ ! -s $cp || $pom -nt $cp ]]; then
        mvn -q -B -f "$pom" dependency:build-classpath -Dmdep.outputFile="$cp" >"$RUN/mvn.log" 2>&1 \
            || { cat "$RUN/mvn.log" >&2; exit 1; }
    fi
    cat "$cp"
}

make_ssl() {    # CA, broker and client keystores and a truststore, all JKS with one random password
    [[ -s $SSL/private/kafka_ssl_key_password ]] && return   # written last, once all is made
    rm -rf "$SSL"; mkdir -p "$SSL/private"; chmod 700 "$SSL/private"
    local pw; pw=$(head -c 18 /dev/urandom | od -An -tx1 | tr -d ' \n')
    kt() { keytool "$@" -storepass "$pw" >>"$SSL/keytool.log" 2>&1 || { cat "$SSL/keytool.log" >&2; exit 1; }; }
    local new=(-storetype JKS -keypass "$pw" -keyalg RSA -validity 3650)
    kt -genkeypair -alias ca -dname CN=local-kafka-ca "${new[@]}" -ext bc:c -keystore "$SSL/ca.jks"
    kt -exportcert -rfc -alias ca -keystore "$SSL/ca.jks" -file "$SSL/ca.pem"
    kt -importcert -noprompt -alias ca -file "$SSL/ca.pem" -storetype JKS -keystore "$SSL/truststore.jks"
    local name
    for name in broker client; do
        kt -genkeypair -alias $name -dname CN=$name "${new[@]}" -keystore "$SSL/$name.keystore.jks"
        kt -certreq -alias $name -keystore "$SSL/$name.keystore.jks" -file "$SSL/$name.csr"
        kt -gencert -rfc -alias ca -keystore "$SSL/ca.jks" -validity 3650 -ext SAN=ip:127.0.0.1,dns:localhost -infile "$SSL/$name.csr" -outfile "$SSL/$name.pem"
        kt -importcert -noprompt -alias ca -file "$SSL/ca.pem" -keystore "$SSL/$name.keystore.jks"
        kt -importcert -alias $name -keypass "$pw" -file "$SSL/$name.pem" -keystore "$SSL/$name.keystore.jks"
        rm "$SSL/$name.csr"
    done
    for name in keystore truststore key; do   # no newline: the agent may read the whole file
        ( umask 077; printf %s "$pw" > "$SSL/private/kafka_ssl_${name}_password" )
    done
}

start() {
    local mode=plain; [[ ${1:-} == --ssl ]] && mode=ssl
    if running; then
        if [[ $mode == plain || $(cat "$RUN/mode" 2>/dev/null) == ssl ]]; then echo "bootstrap=$BOOTSTRAP"; return; fi
        echo "restarting the broker with SSL" >&2; stop
    fi
    mkdir -p "$RUN"
    local cp; cp=$(classpath)
    cat > "$RUN/log4j.properties" <<EOF
log4j.rootLogger=INFO, out
log4j.appender.out=org.apache.log4j.ConsoleAppender
log4j.appender.out.layout=org.apache.log4j.PatternLayout
log4j.appender.out.layout.ConversionPattern=[%d] %p %m (%c)%n
EOF
    local listeners=PLAINTEXT://127.0.0.1:9092,CONTROLLER://127.0.0.1:9093 advertised=PLAINTEXT://127.0.0.1:9092
    [[ $mode == ssl ]] && { make_ssl; listeners+=,SSL://127.0.0.1:9094; advertised+=,SSL://127.0.0.1:9094; }
    cat > "$RUN/server.properties" <<EOF
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:9093
listeners=$listeners
advertised.listeners=$advertised
listener.security.protocol.map=PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT,SSL:SSL
controller.listener.names=CONTROLLER
inter.broker.listener.name=PLAINTEXT
log.dirs=$RUN/data
num.partitions=1
auto.create.topics.enable=true
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
group.initial.rebalance.delay.ms=0
EOF
    if [[ $mode == ssl ]]; then
        local pw; pw=$(cat "$SSL/private/kafka_ssl_keystore_password")
        cat >> "$RUN/server.properties" <<EOF
ssl.keystore.type=JKS
ssl.keystore.location=$SSL/broker.keystore.jks
ssl.keystore.password=$pw
ssl.key.password=$pw
ssl.truststore.type=JKS
ssl.truststore.location=$SSL/truststore.jks
ssl.truststore.password=$pw
ssl.client.auth=required
EOF
    fi
    local java=(java -Xmx512m -Dlog4j.configuration="file:$RUN/log4j.properties" -cp "$cp")
    if [[ ! -f $RUN/data/meta.properties ]]; then
        "${java[@]}" kafka.tools.StorageTool format -t "$CLUSTER_ID" -c "$RUN/server.properties" >"$RUN/format.log" 2>&1 \
            || { cat "$RUN/format.log" >&2; exit 1; }
    fi
    echo "$mode" > "$RUN/mode"
    nohup "${java[@]}" kafka.Kafka "$RUN/server.properties" >"$RUN/kafka.log" 2>&1 </dev/null &
    echo $! > "$PIDFILE"
    for _ in $(seq 120); do
        if ! running; then break; fi
        if grep -q 'Kafka Server started' "$RUN/kafka.log" && (exec 3<>/dev/tcp/127.0.0.1/9092) 2>/dev/null; then
            echo "bootstrap=$BOOTSTRAP"; return
        fi
        sleep 0.5
    done
    echo "Kafka did not start; first errors and last lines of $RUN/kafka.log:" >&2
    grep -m 3 -A 2 ERROR "$RUN/kafka.log" >&2 || true
    echo ... >&2; tail -n 20 "$RUN/kafka.log" >&2
    stop; exit 1
}

case "$*" in
    start | "start --ssl") start "${2:-}" ;;
    stop) stop ;;
    *) echo "usage: $0 start [--ssl] | stop" >&2; exit 2 ;;
esac
