#!/usr/bin/env bash
# Starts the agent through the getdown launcher, the way AutoRestart relaunches it when
# monitor.restartToUnhealthy = false. It lays out VAR_DIR as getdown's application directory from the
# build in target/ (mvn -B -DskipTests package): agent.jar (from target/classes), the jars of
# target/lib under code/, the launcher as getdown-<getdown.version>.jar, getdown.txt and its digests.
# Getdown then checks the files, starts net.nordarel.agent.Main with VAR_DIR as its first argument,
# and exits.
# Same environment as bin/agent: CONFIG, AGENT_HOME, VAR_DIR, LOG_DIR; extra arguments are JVM options.
# Getdown closes the agent's stdout, so STARTED is not shown: this script waits until LOG_DIR/pid names
# the new agent and prints its pid; the agent is up once /healthz answers. Its logs are in LOG_DIR,
# getdown's in VAR_DIR/launcher.log.
set -euo pipefail
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
CONFIG="${CONFIG:-$ROOT/001_agent/conf/agent.conf}"
AGENT_HOME="${AGENT_HOME:-$ROOT/run/agent/home}"
VAR_DIR="${VAR_DIR:-$ROOT/run/agent/var}"
LOG_DIR="${LOG_DIR:-$ROOT/run/agent/log}"
mkdir -p "$VAR_DIR/lib" "$LOG_DIR"
VAR_DIR="$(cd "$VAR_DIR" && pwd)"

find "$ROOT/target/native" -name 'libsigar-*.so' -exec cp -u {} "$VAR_DIR/lib/" \; 2>/dev/null || true
jar cf "$VAR_DIR/agent.jar" -C "$ROOT/target/classes" .
rm -rf "$VAR_DIR/code" && mkdir "$VAR_DIR/code" && cp "$ROOT"/target/lib/*.jar "$VAR_DIR/code/"
cp "$ROOT"/target/getdown/getdown-*.jar "$VAR_DIR/"
GETDOWN="$(cd "$ROOT/target/getdown" && ls getdown-*.jar)"

{
    echo "appbase = file://$VAR_DIR/"
    echo "version = 1"
    echo "class = net.nordarel.agent.Main"
    echo "code = agent.jar"
    for jar in "$VAR_DIR"/code/*.jar; do echo "code = code/${jar##*/}"; done
    for arg in --add-opens=java.base/java.lang=ALL-UNNAMED --add-opens=java.management/sun.management=ALL-UNNAMED \
        "-DCONFIG=$CONFIG" "-DHOME=$AGENT_HOME" "-DVAR_DIR=$VAR_DIR" "-DLOG_DIR=$LOG_DIR" "$@"; do
        echo "jvmarg = $arg"
    done
    echo "apparg = %APPDIR%"
} > "$VAR_DIR/getdown.txt"
java -cp "$(ls "$ROOT"/target/lib/getdown-core-*.jar)" com.threerings.getdown.tools.Digester "$VAR_DIR" >/dev/null

OLD_PID="$(cat "$LOG_DIR/pid" 2>/dev/null || true)"
java -Dsilent=launch -Djava.awt.headless=true -jar "$VAR_DIR/$GETDOWN" "$VAR_DIR"

for _ in $(seq 60); do
    PID="$(cat "$LOG_DIR/pid" 2>/dev/null || true)"
    if [[ -n $PID && $PID != "$OLD_PID" ]] && kill -0 "$PID" 2>/dev/null; then
        echo "agent pid=$PID (logs in $LOG_DIR)"
        exit 0
    fi
    sleep 1
done
echo "no agent came up: see $LOG_DIR/agent.log and $VAR_DIR/launcher.log" >&2
exit 1
