#!/usr/bin/env bash
# Starts or stops the stand-in servers on loopback: prosody (stubs/xmpp) for the XMPP server and
# LookupServer (stubs/lookup) for the lookup server. Usage: stubs/servers.sh start|stop
set -eu
stubs=$(cd "$(dirname "$0")" && pwd)
export STUB_RUN_DIR=${STUB_RUN_DIR:-/tmp/clzbarry-stubs}

wait_port() {
  for _ in $(seq 50); do
    (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null && return 0
    sleep 0.2
  done
  echo "nothing answers on port $1" >&2
  return 1
}

case "${1:-}" in
  start)
    "$0" stop
    mkdir -p "$STUB_RUN_DIR/data" "$STUB_RUN_DIR/certs"
    prosody -F --config "$stubs/xmpp/prosody.cfg.lua" > "$STUB_RUN_DIR/prosody.out" 2>&1 &
    java -Dstub.dir="$stubs/lookup" "$stubs/lookup/LookupServer.java" 8765 > "$STUB_RUN_DIR/lookup.out" 2>&1 &
    echo $! > "$STUB_RUN_DIR/lookup.pid"
    wait_port 5222
    wait_port 8765
    echo "stand-in servers running (logs in $STUB_RUN_DIR)"
    ;;
  stop)
    for pidfile in "$STUB_RUN_DIR/prosody.pid" "$STUB_RUN_DIR/lookup.pid"; do
      if [ -f "$pidfile" ]; then
        kill -TERM "$(cat "$pidfile")" 2>/dev/null || true
        rm -f "$pidfile"
      fi
    done
    sleep 0.5
    ;;
  *)
    echo "usage: $0 start|stop" >&2
    exit 2
    ;;
esac
