#!/usr/bin/env bash
# Local SNMP/ping test network for the agent's tests and manual runs.
#   up:   netns nsgtest, veth nsg0 (host, 198.51.100.1/24) <-> nsg1 (netns, 198.51.100.10/24),
#         snmpd on udp:198.51.100.10:161 (in the netns) and on udp:127.0.0.1:161 (host),
#         both with scripts/snmpd.conf; pids, logs and persistent dirs under run/testnet/.
#   down: stop both snmpd, delete the veth and the netns.
set -euo pipefail

cd "$(dirname "$0")/.."
NS=nsgtest CONF=$PWD/scripts/snmpd.conf RUN=$PWD/run/testnet
# TEST-NET-2; 192.0.2.0/24 is taken here (eth0 is 192.0.2.2/24, default gateway 192.0.2.1)
HOST_IP=198.51.100.1 DEV_IP=198.51.100.10 NET=198.51.100.0/24

running() { [[ -f $RUN/$1.pid ]] && kill -0 "$(cat "$RUN/$1.pid")" 2>/dev/null; }

stop_snmpd() {  # $1 = instance name
    if running "$1"; then
        kill "$(cat "$RUN/$1.pid")"
        for _ in $(seq 50); do running "$1" || break; sleep 0.1; done
    fi
    rm -f "$RUN/$1.pid"
}

start_snmpd() {  # $1 = instance name, $2 = listen address, rest = command prefix
    local name=$1 addr=$2; shift 2
    running "$name" && return 0
    rm -rf "${RUN:?}/$name.persist"; mkdir -p "$RUN/$name.persist"
    # fresh persistent dir: new engineID, authUser made anew from createUser; MIBS= : no MIB files
    MIBS= SNMP_PERSISTENT_DIR=$RUN/$name.persist nohup "$@" snmpd -f -Lo -C -c "$CONF" "$addr" \
        >"$RUN/$name.log" 2>&1 </dev/null &
    echo $! >"$RUN/$name.pid"
}

# SNMPv2c GET sysDescr.0, community "public"
PROBE='\x30\x26\x02\x01\x01\x04\x06public\xa0\x19\x02\x01\x01\x02\x01\x00\x02\x01\x00\x30\x0e\x30\x0c\x06\x08\x2b\x06\x01\x02\x01\x01\x01\x00\x05\x00'
answers() {  # $1 = IP: does an SNMP agent answer on $1:161?
    local n
    n=$(timeout 1 bash -c 'exec 3<>/dev/udp/$0/161 && printf "$1" >&3 && head -c1 <&3' \
        "$1" "$PROBE" 2>/dev/null | wc -c) || true
    ((n > 0))
}

wait_snmpd() {  # $1 = instance name, $2 = IP
    for _ in $(seq 30); do
        running "$1" || { cat "$RUN/$1.log" >&2; echo "snmpd $1 died" >&2; exit 1; }
        answers "$2" && return 0
        sleep 0.2
    done
    echo "snmpd $1 does not answer on $2:161" >&2; exit 1
}

up() {
    if ! command -v snmpd >/dev/null || ! command -v fping >/dev/null; then
        apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y snmpd fping
    fi
    mkdir -p "$RUN"
    # a system snmpd (not ours) would hold 127.0.0.1:161
    if ! running host && [[ -n $(ss -Hlnu 'sport = :161') ]]; then
        service snmpd stop >/dev/null 2>&1 || true
        for pid in $(ss -Hlnup 'sport = :161' | grep -o 'pid=[0-9]*' | cut -d= -f2 | sort -u); do
            kill "$pid" || true
        done
        sleep 1
    fi
    [[ -e /run/netns/$NS ]] || ip netns add "$NS"
    if ip -4 route show match "$DEV_IP" | grep -v '^default' | grep -qv 'dev nsg0'; then
        echo "$NET is already routed elsewhere; not creating the testnet" >&2; exit 1
    fi
    if ! ip link show nsg0 >/dev/null 2>&1; then
        ip link add nsg0 type veth peer name nsg1 netns "$NS"
        sysctl -qw net.ipv6.conf.nsg0.disable_ipv6=1   # no IPv6 multicast chatter
        ip netns exec "$NS" sysctl -qw net.ipv6.conf.nsg1.disable_ipv6=1
        ip addr add "$HOST_IP/24" dev nsg0
        ip netns exec "$NS" ip addr add "$DEV_IP/24" dev nsg1
    fi
    ip link set nsg0 up
    ip netns exec "$NS" ip link set lo up
    ip netns exec "$NS" ip link set nsg1 up
    start_snmpd ns "udp:$DEV_IP:161" ip netns exec "$NS"
    start_snmpd host udp:127.0.0.1:161
    wait_snmpd ns "$DEV_IP"
    wait_snmpd host 127.0.0.1
    echo "testnet up: snmpd $DEV_IP:161 (netns $NS) and 127.0.0.1:161, ping target $DEV_IP"
}

down() {
    stop_snmpd ns; stop_snmpd host
    ip link del nsg0 2>/dev/null || true
    ip netns del "$NS" 2>/dev/null || true
    echo "testnet down"
}

case "${1:-}" in
    up) up ;;
    down) down ;;
    *) echo "usage: $0 up|down" >&2; exit 2 ;;
esac
