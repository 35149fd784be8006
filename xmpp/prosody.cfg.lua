-- Test XMPP server for the monitoring service (003_bradano) and its Portal client tests.
-- Started by start-prosody.sh; loopback only. The data folder comes from PROSODY_DATA.
local data = ENV_PROSODY_DATA or "/tmp/bradano-prosody"

data_path = data
pidfile = data .. "/prosody.pid"
log = { info = data .. "/prosody.log" }
run_as_root = true
certificates = data -- localhost.crt/.key, made by the script

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }

-- Smack 3.2.1 knows no SCRAM: it logs in with SASL PLAIN after STARTTLS.
modules_enabled = { "roster", "saslauth", "tls", "disco", "ping", "groups", "posix" }
modules_disabled = { "s2s", "offline" }
authentication = "internal_hashed"
c2s_require_encryption = true

-- The service never subscribes: mutual "both" rosters come from the groups file.
groups_file = "groups.txt"

VirtualHost "localhost"
