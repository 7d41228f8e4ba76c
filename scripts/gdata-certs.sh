#!/usr/bin/env bash
# Makes the self-signed certificate of the Blogger stand-in (stubs/gdata) for www.blogger.com and
# www.google.com: DIR/stub.p12 (its key, for the stand-in) and DIR/truststore.p12 (the certificate,
# for the program's -Djavax.net.ssl.trustStore). Store passwords: changeit. The build runs it.
set -euo pipefail
dir=${1:-target/gdata}
[ -f "$dir/truststore.p12" ] && exit 0
mkdir -p "$dir"
keytool -genkeypair -noprompt -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=www.blogger.com" \
	-ext "SAN=dns:www.blogger.com,dns:www.google.com" -keystore "$dir/stub.p12" -storetype PKCS12 -storepass changeit
keytool -exportcert -alias stub -keystore "$dir/stub.p12" -storetype PKCS12 -storepass changeit -file "$dir/stub.crt"
keytool -importcert -noprompt -alias stub -file "$dir/stub.crt" -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit
