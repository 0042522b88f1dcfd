#!/usr/bin/env bash
# Runs in Maven's generate-test-resources phase. Produces what surefire's argLine points at:
#   target/test-fixtures/hosts   -> -Djdk.net.hosts.file   (hwsdk, hwjssb and hwxt.yxgameapp.com -> $BACKEND_IP)
#   target/test-fixtures/tls.p12 -> -Djavax.net.ssl.trustStore (also the test HTTPS server's key store)
#   target/native/libYxoCore.so  -> -Djava.library.path (the libYxoCore stand-in, stubs/native)
# Needs: a JDK (keytool, include/jni.h) and gcc.
set -euo pipefail

BASEDIR=${BASEDIR:-$(cd "$(dirname "$0")/.." && pwd)}
BUILD_DIR=${BUILD_DIR:-$BASEDIR/target}
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
FIX=$BUILD_DIR/test-fixtures
NATIVE=$BUILD_DIR/native
# The backend stand-in listens on this loopback address (another one lets two builds run at once).
BACKEND_IP=${BACKEND_IP:-127.0.0.1}

rm -rf "$FIX" "$NATIVE"
mkdir -p "$FIX" "$NATIVE"

cat > "$FIX/hosts" <<HOSTS
$BACKEND_IP hwsdk.yxgameapp.com
$BACKEND_IP hwjssb.yxgameapp.com
$BACKEND_IP hwxt.yxgameapp.com
127.0.0.1 localhost
HOSTS

# certProtectionAlgorithm=NONE leaves the certificate unencrypted, so the file also works as a
# trust store WITHOUT -Djavax.net.ssl.trustStorePassword (with JDK 17's default PBE protection the
# cert is unreadable without the password and Conscrypt then finds no trust anchor).
"$JAVA_HOME/bin/keytool" -J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE -genkeypair -noprompt \
  -alias server -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=hwsdk.yxgameapp.com" \
  -ext "SAN=dns:hwsdk.yxgameapp.com,dns:hwjssb.yxgameapp.com,dns:hwxt.yxgameapp.com,dns:localhost,ip:127.0.0.1" \
  -storetype PKCS12 -keystore "$FIX/tls.p12" -storepass changeit -keypass changeit 2>&1 | grep -v '^$' || true
[ -s "$FIX/tls.p12" ] || { echo "keytool failed" >&2; exit 1; }

gcc -shared -fPIC -O2 -Wall \
  -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
  -o "$NATIVE/libYxoCore.so" "$BASEDIR/stubs/native/yxocore.c"
echo "test-fixtures.sh: $(ls "$FIX" "$NATIVE" | tr '\n' ' ')"
