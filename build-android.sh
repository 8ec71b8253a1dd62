#!/usr/bin/env bash
# Runs in Maven's generate-sources phase: unpacks the AARs that Maven copied to target/aars
# (classes onto the class path, res/ kept for aapt), then has Debian's aapt make R for every
# package and the resource package that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf "$T/aar-res" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/aar-res" "$T/generated-sources/r" "$T/assets"
res_args=(-S src/main/res -S stubs/res)
packages="com.solneria.common:com.solneria.move2mform:com.solneria.infinitelist"
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-res/$name"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$T/classes" -x "META-INF/*"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes" -x "META-INF/*"; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages="$packages:$pkg"
done
cp -r src/main/assets/. "$T/assets/" 2>/dev/null || true
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -A src/main/assets "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" --extra-packages "$packages" \
  -F "$T/resources.ap_"
# The TLS key of the backend stand-in's export hosts, which the tests also trust (pom.xml).
[ -f "$T/stub-tls.p12" ] || keytool -genkeypair -keystore "$T/stub-tls.p12" -storetype PKCS12 -storepass stubpass \
  -alias export -keyalg RSA -keysize 2048 -validity 3650 -dname CN=www.backend.example \
  -ext SAN=dns:www.backend.example,dns:push.example
mkdir -p "$T/classes/com/android/tools"
cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/$T/assets
android_custom_package=com.solneria.unipass
PROPS
