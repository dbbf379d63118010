#!/bin/bash
# Android resource step for Maven (runs in generate-sources), using Debian's aapt (v1) only:
#  1. unpacks every AAR that maven-dependency-plugin copied to target/aars (test-only ones to
#     target/aars-test): classes.jar -> target/classes (resp. target/test-classes), res/ -> target/aar/<name>/res
#  2. links app res + all AAR res against the API 29 framework-res.apk -> target/app.ap_ (with assets)
#     and R.java for pt.almelor and every library package whose code uses its R -> target/generated-sources/r
#  3. writes Robolectric's build-system properties (com/android/tools/test_config.properties)
#  4. makes a self-signed certificate + trust store for the HTTPS tests (target/tls)
set -euo pipefail
cd "$(dirname "$0")"
PKG=pt.almelor
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
RES=(); PKGS=()
shopt -s nullglob
for aar in "$T"/aars/*.aar "$T"/aars-test/*.aar; do
  n=$(basename "$aar" .aar); d=$T/aar/$n
  out=$T/classes; [[ $aar == */aars-test/* ]] && out=$T/test-classes
  if [ ! -f "$d/AndroidManifest.xml" ]; then
    mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    # aapt v1 does not know aapt2's <id name="x"/> shorthand
    [ -d "$d/res" ] && find "$d/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    # an R class is only needed for a library whose code uses it (AARs ship no R.class)
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -f "$d/classes.jar" ] && grep -qaF "${p//.//}/R\$" <(unzip -p "$d/classes.jar"); then echo "$p"; fi > "$d/r-package"
  fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qn "$j" -d "$out"
  done
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  PKGS+=($(cat "$d/r-package"))
done
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$T/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=$PKG
P
# self-signed TLS certificate for the in-test HTTPS server (names mapped to 127.0.0.1 by stubs/server/hosts)
if [ ! -f "$T/tls/truststore.p12" ]; then
  mkdir -p "$T/tls"
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=downloads.example \
    -ext SAN=dns:downloads.example,dns:www.gamehost.example,dns:gamehost.example,dns:updates.example,dns:packs.example,dns:localhost,ip:127.0.0.1 \
    -keystore "$T/tls/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
  keytool -exportcert -alias server -keystore "$T/tls/server.p12" -storepass changeit -file "$T/tls/server.crt"
  keytool -importcert -noprompt -alias server -file "$T/tls/server.crt" \
    -keystore "$T/tls/truststore.p12" -storetype PKCS12 -storepass changeit
fi
# the Imito Touch UI addon stand-in, zipped into the assets
mkdir -p "$T/assets/marble"
(cd stubs/imito && rm -f "$T/assets/marble/Imito_Touch_UI.zip" && zip -qrX "$T/assets/marble/Imito_Touch_UI.zip" .)
# skip the link when nothing it reads has changed (keeps R.java timestamps, so javac is not re-run)
SIG=$({ ls -l "$T"/aars "$T"/aars-test; find src/main/res stubs/imito src/main/AndroidManifest.xml "$0" -printf '%p %T@ %s\n'; true; } 2>/dev/null | md5sum)
if [ -f "$T/app.ap_" ] && [ "$(cat "$T/aapt.sig" 2>/dev/null)" = "$SIG" ]; then echo "aapt: up to date"; exit 0; fi
# manifest placeholder, as Gradle's ${applicationId}
sed "s/\${applicationId}/$PKG/g" src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
ASSETS=(-A "$T/assets")
aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$T/AndroidManifest.xml" -S src/main/res "${RES[@]}" "${ASSETS[@]}" -I "$FW" \
  --extra-packages "$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)" \
  -J "$T/generated-sources/r" -F "$T/app.ap_"
echo "$SIG" > "$T/aapt.sig"
