#!/usr/bin/env bash
# Makes the R classes (the app's and every library's, all the same merged R) and
# target/resources.ap_ with aapt, unpacks each AAR's classes into target/classes, and points Robolectric
# at the resource APK. Maven runs it in generate-sources, after the AARs are copied to target/aars.
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
target=$PWD/target
res=(-S src/main/res)
packages=
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
for file in "$target"/aars/*.aar; do
  aar=${file%.aar}
  rm -rf "$aar" && mkdir "$aar" && (cd "$aar" && jar xf "$file")
  if [ -f "$aar/classes.jar" ]; then
    (cd "$target/classes" && jar xf "$aar/classes.jar")
  fi
  if [ -d "$aar/res" ]; then
    # This aapt rejects <id name="x"/> elements in values files.
    { grep -rl '<id name=' "$aar/res" || true; } | xargs -r sed -i 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g'
    res+=(-S "$aar/res")
  fi
  package=$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  packages="${packages:+$packages:}$package"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$framework" \
  --extra-packages "$packages" -J "$target/generated-sources/r" -F "$target/resources.ap_"
printf 'android_resource_apk=%s\nandroid_custom_package=com.learn.excel.macros\n' "$target/resources.ap_" \
  > "$target/test-classes/com/android/tools/test_config.properties"
