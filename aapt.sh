#!/bin/sh
# Unpacks the classes of the aar dependencies and builds R and the resource package with Debian's aapt.
set -e
cd "$(dirname "$0")"
res="" pkgs=""
for a in target/aar/*.aar; do
  d=${a%.aar}
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
mkdir -p target/generated-sources/r target/generated-test-resources/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res $( [ -d src/main/assets ] && echo -A src/main/assets) \
  --extra-packages "${pkgs#:}" -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/resources.ap_
printf 'android_resource_apk=%s/target/resources.ap_\nandroid_merged_manifest=%s/src/main/AndroidManifest.xml\nandroid_custom_package=com.torvodor.android.reader\n' "$PWD" "$PWD" \
  > target/generated-test-resources/com/android/tools/test_config.properties
# the project keeps its own Manifest.java (the permission class aapt would write again)
rm -f target/generated-sources/r/com/torvodor/android/reader/Manifest.java
