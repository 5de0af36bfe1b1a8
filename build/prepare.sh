#!/usr/bin/env bash
# Build step (generate-sources): aapt makes R.java and the resource APK (with the assets) that
# Robolectric reads; the classes of each Android library (.aar) are unpacked into target/classes.
set -euo pipefail
target=$1
gen=$target/generated-sources/aapt
mkdir -p "$gen" "$target/classes" "$target/aars"
aapt package -f -m -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
for aar in "$target"/aars/*.aar; do
  [ -e "$aar" ] || continue
  tmp=$(mktemp -d)
  unzip -q -o "$aar" classes.jar -d "$tmp" 2>/dev/null || { rm -rf "$tmp"; continue; }
  unzip -q -o "$tmp/classes.jar" -d "$target/classes"
  rm -rf "$tmp"
done
