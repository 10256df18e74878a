#!/bin/bash
# Unpacks the AARs copied by maven-dependency-plugin (classes into target/classes, res beside them),
# makes R for the app and every AAR package with Debian's aapt, and writes Robolectric's test config.
# Usage: prepare.sh [BUILD_DIR] (default target)
set -e
cd "$(dirname "$0")/.."
t=$(readlink -f "${1:-target}")
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/aar"
res=() pkgs=()
for f in "$t"/aar-files/*.aar; do
  n=$(basename "$f" .aar); d=$t/aar/$n
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -x 'META-INF/*' -d "$t/classes"
  fi
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
tmp=$(mktemp -d "$t/r.XXXX")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -J "$tmp" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$tmp/resources.ap_" || { rm -rf "$tmp"; exit 1; }
mv "$tmp/resources.ap_" "$t/resources.ap_"
rm -rf "$t/generated-sources/r.old"; mv "$t/generated-sources/r" "$t/generated-sources/r.old" 2>/dev/null || true
mv "$tmp" "$t/generated-sources/r"; rm -rf "$t/generated-sources/r.old"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.pelreren.musictageditor
P
