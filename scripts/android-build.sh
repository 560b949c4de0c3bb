#!/usr/bin/env bash
# Puts the AARs' classes on Maven's class paths and builds R and the resource table with Debian's aapt
# (see BUILD-NOTES.md). $1 = the build directory (target).
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars

# classes.jar and libs/*.jar of every AAR: compile ones into classes, test-only ones into test-classes
if [ ! -f "$aars/.unpacked" ]; then
  mkdir -p "$target/classes" "$target/test-classes" "$aars/res"
  for aar in "$aars"/all/*.aar; do
    name=$(basename "$aar" .aar)
    dest=$target/test-classes
    [ -f "$aars/main/$name.aar" ] && dest=$target/classes
    tmp=$aars/x/$name
    rm -rf "$tmp"; mkdir -p "$tmp"
    unzip -q -o "$aar" -d "$tmp"
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -qq -o "$jar" -d "$dest" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'module-info.class' || [ $? = 11 ] || [ $? = 1 ]
    done
    if [ "$dest" = "$target/classes" ] && [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
      cp -r "$tmp/res" "$aars/res/$name"
      cp "$tmp/AndroidManifest.xml" "$aars/res/$name.xml"
    fi
  done
  # Debian's older aapt: <id name="x"/> is written <item type="id" name="x"/>, and android:lStar is unknown
  find "$aars/res" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"/d'
  touch "$aars/.unpacked"
fi

# R for the app and for each library package, and the resource table Robolectric loads
args=()
packages=()
for dir in "$aars"/res/*/; do
  name=$(basename "$dir")
  args+=(-S "$dir")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aars/res/$name.xml" | head -n 1)")
done
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${args[@]}" \
  -A "$base/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.tellemex
PROPS

# The server stand-in's self-signed certificate for 127.0.0.1, once per build directory; the test JVM trusts
# this key store (javax.net.ssl.trustStore in surefire's argLine) and the stand-in serves HTTPS with it.
[ -f "$target/stub-server.p12" ] || keytool -genkeypair -alias stub -keyalg EC -dname CN=127.0.0.1 -ext SAN=ip:127.0.0.1 \
  -validity 3650 -storetype PKCS12 -keystore "$target/stub-server.p12" -storepass stub-server
