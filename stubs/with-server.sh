#!/usr/bin/env bash
# Runs a command (e.g. `mvn test`) with the stand-in server (stubs/server.py) up on 127.0.0.1:443:
# makes its self-signed certificate for app.example and the JVM trust store once, starts it,
# waits until it accepts, runs the command, and stops it.
set -eu
cd "$(dirname "$0")"
if [ ! -f gen/truststore.p12 ]; then
  mkdir -p gen
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=app.example" \
    -addext "subjectAltName=DNS:app.example" -keyout gen/key.pem -out gen/cert.pem 2>/dev/null
  keytool -importcert -noprompt -alias app.example -file gen/cert.pem \
    -keystore gen/truststore.p12 -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
python3 server.py &
pid=$!
trap 'kill $pid 2>/dev/null || true' EXIT
for _ in $(seq 50); do
  (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
  sleep 0.2
done
cd ..
"$@"
