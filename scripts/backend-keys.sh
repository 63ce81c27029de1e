#!/usr/bin/env bash
# Build step (called by prepare.sh): for the backend stand-in (stubs/server) makes, under
# target/backend/, a key pair for every host name UrlManager uses (server.p12), a trust store
# holding its certificate (trust.jks) and a hosts file mapping those names to this machine (hosts): 127.0.0.1, or the loopback address
# in BACKEND_IP, so that runs in several checkouts can go on at once. Also the app's signing key (app.p12), with
# which the stand-in signs the update package it serves.
# The test JVM gets -Djdk.net.hosts.file and -Djavax.net.ssl.trustStore pointing at them (pom.xml).
set -euo pipefail
cd "$(dirname "$0")/.."
D=target/backend
PASS=changeit
names=$(grep -o 'https://[A-Za-z0-9.-]*' src/main/java/com/lansavex/phone/http/UrlManager.java | sed 's|https://||' | sort -u | tr '\n' ' ')
mkdir -p $D
hosts="${BACKEND_IP:-127.0.0.1} localhost $names"
if [ -f $D/server.p12 ] && [ -f $D/trust.jks ] && [ -f $D/app.p12 ] && [ "$(cat $D/hosts 2>/dev/null)" = "$hosts" ]; then exit 0; fi
rm -f $D/server.p12 $D/trust.jks $D/server.crt $D/app.p12
san=$(for n in $names; do printf 'dns:%s,' "$n"; done)
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=backend stand-in" \
  -ext "SAN=${san%,}" -storetype PKCS12 -keystore $D/server.p12 -storepass $PASS -keypass $PASS >/dev/null 2>&1
keytool -exportcert -rfc -alias backend -keystore $D/server.p12 -storepass $PASS -file $D/server.crt >/dev/null 2>&1
keytool -importcert -noprompt -alias backend -file $D/server.crt -storetype JKS -keystore $D/trust.jks -storepass $PASS >/dev/null 2>&1
keytool -genkeypair -alias app -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=com.lansavex.phone" \
  -storetype PKCS12 -keystore $D/app.p12 -storepass $PASS -keypass $PASS >/dev/null 2>&1
echo "$hosts" > $D/hosts
