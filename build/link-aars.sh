#!/bin/bash
# Puts the AAR dependencies on the class path and links resources into R (see README):
# unzips every AAR that maven-dependency-plugin copied to target/aar, merges their classes
# into one jar for javac (-extdirs) and surefire, runs aapt over src/main/res and the AARs'
# res/ folders, writes Robolectric's test_config.properties, and makes the stub back end's
# hosts file and TLS certificate.
set -euo pipefail
base="$1"; target="$2"; ip="${3:-127.0.0.1}"
aars="$target/aar"; x="$target/aar-x"; jar_dir="$target/aar-classes"; merged="$target/aar-merged"
gen="$target/generated-sources/r"; tres="$target/generated-test-resources"; stub="$target/stub"
rm -rf "$x" "$merged" "$gen"; mkdir -p "$x" "$jar_dir" "$merged" "$gen" "$tres/com/android/tools" "$stub"
res_args=(); pkgs=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar); d="$x/$name"
  unzip -q -o "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$merged" && unzip -q -o "$j")
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && [[ "$pkg" != androidx.* ]]; then
    res_args+=(-S "$d/res")
  fi
done
rm -rf "$merged/META-INF" "$jar_dir/aar-classes.jar"
(cd "$merged" && jar cf "$jar_dir/aar-classes.jar" .)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res_args[@]}" --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$target/resources.ap_"
cat > "$tres/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.welmetix.welmetix
PROPS
hosts="push.welmetix.com mobile.welmetix.com analytics.welmetix.com livechat.welmetix.com \
mobile.pushsettings.example analytics.engagehub.example analytics.vendor.example push.vendor.example \
push.engagehub.example push.service.example mobile.survey-host.example app.example"
: > "$stub/hosts"
for h in $hosts; do echo "$ip $h" >> "$stub/hosts"; done
if [ ! -f "$stub/stub.jks" ]; then
  san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done)
  keytool -genkeypair -keystore "$stub/stub.jks" -storepass changeit -keypass changeit -alias stub \
    -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=push.welmetix.com" -ext "san=${san%,}" >/dev/null 2>&1
fi
