#!/usr/bin/env bash
# Starts the game-server stand-in (server.js) after installing its packages and making its
# certificate and the JVM trust store the tests use. With no arguments it serves in the foreground;
# with a command, it serves while that command runs, then stops and exits with the command's status.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
( cd "$here"
  [ -d node_modules ] || npm ci --no-audit --no-fund --loglevel=error
  mkdir -p .cert
  if [ ! -f .cert/cert.pem ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 825 -subj /CN=content.vendor.example \
      -addext subjectAltName=DNS:content.vendor.example,DNS:localhost \
      -keyout .cert/key.pem -out .cert/cert.pem 2>/dev/null
    rm -f .cert/truststore.p12
  fi
  [ -f .cert/truststore.p12 ] || keytool -importcert -noprompt -alias game-server-stand-in -file .cert/cert.pem \
    -keystore .cert/truststore.p12 -storetype PKCS12 -storepass changeit >/dev/null 2>&1 )
[ $# -gt 0 ] || exec node "$here/server.js"
node "$here/server.js" & server=$!
trap 'kill $server 2>/dev/null || true' EXIT
for _ in $(seq 100); do (exec 3<>/dev/tcp/127.0.0.1/"${PORT:-443}") 2>/dev/null && break; sleep 0.1; done
"$@"
