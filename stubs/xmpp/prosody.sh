#!/bin/bash
# Stand-in for the Openfire server of the customer-service chat: Debian's prosody on 127.0.0.1 (no TLS), with the
# seed driver's account (<tel>d, password the MD5 Login stores as register_pwd) and the customer-service account.
# Runs as user prosody, never as root; its folder is outside /root. Needs the prosody package (.ci/run installs it).
# Usage: prosody.sh start|stop   (start does nothing when it is already running)
set -euo pipefail
DIR=${PROSODY_DIR:-/tmp/elratia-xmpp}
PORT=${PROSODY_PORT:-5222}
CFG="$DIR/prosody.cfg.lua"

running() { kill -0 "$(cat "$DIR/prosody.pid" 2>/dev/null)" 2>/dev/null; }

start() {
  if running; then echo "prosody already running on 127.0.0.1:$PORT"; return 0; fi
  command -v prosody >/dev/null || { echo "prosody is not installed (apt-get install prosody)" >&2; return 1; }
  rm -rf "$DIR"; mkdir -p "$DIR/data" "$DIR/certs"
  cat > "$CFG" <<CFG
pidfile = "$DIR/prosody.pid"
data_path = "$DIR/data"
log = { { levels = { min = "info" }, to = "file", filename = "$DIR/prosody.log" } }
interfaces = { "127.0.0.1" }
c2s_interfaces = { "127.0.0.1" }
c2s_ports = { $PORT }
modules_enabled = { "roster", "saslauth", "disco", "ping", "offline", "posix" }
modules_disabled = { "s2s" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_hashed"
storage = "internal"
allow_registration = false
VirtualHost "localhost"
CFG
  local run=()
  if [ "$(id -u)" = 0 ]; then chown -R prosody:prosody "$DIR"; run=(runuser -u prosody --); fi
  "${run[@]}" prosodyctl --config "$CFG" register 13800000001d localhost e10adc3949ba59abbe56e057f20f883e
  "${run[@]}" prosodyctl --config "$CFG" register 13900000000 localhost service-secret
  setsid "${run[@]}" prosody -F --config "$CFG" </dev/null >"$DIR/stdout.log" 2>&1 &
  for _ in $(seq 1 100); do
    if (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; then echo "prosody up on 127.0.0.1:$PORT"; return 0; fi
    sleep 0.1
  done
  echo "prosody did not start" >&2; cat "$DIR/prosody.log" "$DIR/stdout.log" >&2; return 1
}

stop() {
  running || return 0
  local pid; pid=$(cat "$DIR/prosody.pid"); kill "$pid"
  for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || return 0; sleep 0.1; done
}

"${1:-start}"
