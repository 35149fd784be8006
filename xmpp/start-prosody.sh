#!/usr/bin/env bash
# Starts the test XMPP server (prosody, loopback 127.0.0.1:5222, domain "localhost") with
# xmpp/prosody.cfg.lua and registers the test accounts. Safe to run again: a running server is kept.
# Data, log and pid go to $PROSODY_DATA (default /tmp/bradano-prosody).
set -euo pipefail
cd "$(dirname "$0")"
export PROSODY_DATA="${PROSODY_DATA:-/tmp/bradano-prosody}"
CFG="$PWD/prosody.cfg.lua"
# Accounts (user password): the contract number, the Portal (x_im_datadest) and a person; see groups.txt.
ACCOUNTS="100200 secret
portal portal1
tester tester1"

mkdir -p "$PROSODY_DATA"
if ! command -v prosody >/dev/null; then
  { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq prosody; } >"$PROSODY_DATA/apt.log" 2>&1 \
    || { cat "$PROSODY_DATA/apt.log" >&2; exit 1; }
  # The package may start its own server with /etc/prosody: ours needs the port.
  invoke-rc.d prosody stop >/dev/null 2>&1 || true
fi
if [ ! -s "$PROSODY_DATA/localhost.key" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost -addext subjectAltName=DNS:localhost \
    -keyout "$PROSODY_DATA/localhost.key" -out "$PROSODY_DATA/localhost.crt" 2>/dev/null
fi
while read -r user pass; do
  prosodyctl --config "$CFG" register "$user" localhost "$pass" >/dev/null
done <<< "$ACCOUNTS"

up() { (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; }
pid="$PROSODY_DATA/prosody.pid"
if ! { [ -s "$pid" ] && kill -0 "$(cat "$pid")" 2>/dev/null && up; }; then
  prosody --config "$CFG" -D >/dev/null 2>&1
  for _ in $(seq 50); do up && break; sleep 0.2; done
  if ! up; then
    echo "prosody did not open 127.0.0.1:5222" >&2
    tail -n 20 "$PROSODY_DATA/prosody.log" >&2 || true
    exit 1
  fi
fi
