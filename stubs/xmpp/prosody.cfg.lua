-- Stand-in for the maker's XMPP server: Debian's prosody on loopback, plain connections, in-band
-- registration open. stubs/servers.sh starts it with STUB_RUN_DIR set to its working folder.
local run_dir = os.getenv("STUB_RUN_DIR")

pidfile = run_dir .. "/prosody.pid"
data_path = run_dir .. "/data"
log = { info = run_dir .. "/prosody.log" }
certificates = run_dir .. "/certs"
run_as_root = true
daemonize = false

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
http_ports = { }
https_ports = { }

modules_enabled = { "roster"; "saslauth"; "disco"; "register"; "ping" }
modules_disabled = { "s2s"; "tls"; "offline" }

authentication = "internal_hashed"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = true
min_seconds_between_registrations = 0

VirtualHost "localhost"
