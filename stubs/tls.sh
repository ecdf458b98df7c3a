#!/bin/bash
# Makes the stand-in reading service's TLS files in target/stub-tls (not committed): a self-signed
# certificate for reader-service.example in a PKCS12 key store for the server, a PKCS12 trust store
# holding only that certificate, its PEM for curl, and a hosts file for -Djdk.net.hosts.file.
# The password is no secret: the certificate is made on and for this machine.
set -e
dir="$(dirname "$0")/../target/stub-tls"
pass=folio-stub
[ -f "$dir/keystore.p12" ] && [ -f "$dir/truststore.p12" ] && [ -f "$dir/hosts" ] && exit 0
rm -rf "$dir" && mkdir -p "$dir"
keytool -genkeypair -alias reader-service -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=reader-service.example -ext san=dns:reader-service.example \
  -storetype PKCS12 -keystore "$dir/keystore.p12" -storepass "$pass" -keypass "$pass" 2>/dev/null
keytool -exportcert -rfc -alias reader-service -keystore "$dir/keystore.p12" -storepass "$pass" -file "$dir/reader-service.pem"
keytool -importcert -noprompt -alias reader-service -file "$dir/reader-service.pem" \
  -storetype PKCS12 -keystore "$dir/truststore.p12" -storepass "$pass"
printf '127.0.0.1 reader-service.example\n127.0.0.1 localhost\n' > "$dir/hosts"
