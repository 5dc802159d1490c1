#!/usr/bin/env bash
# What Maven can't do for an Android app: fetches Capacitor's Android library from npm, unpacks
# the AARs that pom.xml copied, links every resource with Debian's aapt and tells Robolectric
# where the linked package is. Maven runs it before compiling.
set -euo pipefail
t=$PWD/target
cap=$t/capacitor
if [ ! -d "$cap" ]; then
  mkdir -p "$cap"
  (cd "$t" && npm pack --silent @capacitor/android@7.6.10 >/dev/null)
  tar xzf "$t/capacitor-android-7.6.10.tgz" -C "$cap" --strip-components=4 package/capacitor/src/main
fi

res=(-S src/main/res -S "$cap/res")
packages=()
mkdir -p "$t/classes" "$t/test-classes"
for aar in "$t"/libs/*.aar; do
  dir=${aar%.aar}
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
  done
  [ -d "$dir/res" ] || continue
  # aapt v1 knows neither aapt2's <id name=""/> nor API 31's android:lStar.
  find "$dir/res" -name '*.xml' -exec sed -i -E \
    's#<id name="([^"]*)"/>#<item name="\1" type="id"/>#g; s#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#; s#android:lStar#android_lStar#g' {} +
  res+=(-S "$dir/res")
  [ -s "$dir/R.txt" ] && packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done
for jar in "$t"/libs/*.jar; do unzip -qo "$jar" -d "$t/classes"; done
for aar in "$t"/test-libs/*.aar; do unzip -qo "$aar" classes.jar -d "${aar%.aar}" && unzip -qo "${aar%.aar}/classes.jar" -d "$t/test-classes"; done

rm -rf "$t/assets" && mkdir -p "$t/assets" "$t/generated-sources/aapt"
cp -r "$cap/assets/." src/main/assets/. "$t/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$t/assets" \
  -F "$t/app.ap_" -J "$t/generated-sources/aapt" --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# Folder entries, which aapt leaves out: without them Robolectric lists a sub-folder of the assets
# by its files' whole paths.
(cd "$t" && jar uf app.ap_ assets)

mkdir -p "$t/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
  "$t/app.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
