#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes into target/classes (androidx.test's
# monitor, which Robolectric brings, into target/test-classes), zips each route folder of src/main/route into
# the assets, and has Debian's aapt make R and the resource apk that Robolectric reads.
set -euo pipefail
base=$1
target=$base/target
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res=()
rm -rf "$target/assets" && cp -r "$base/src/main/assets" "$target/assets"
for route in "$base"/src/main/route/*/; do
  (cd "$route" && jar cfM "$target/assets/$(basename "$route").zip" .)
done
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  fi
  case $name in
    androidx.test*) out=$target/test-classes ;;
    *) out=$target/classes; [ -d "$dir/res" ] && [ "$name" != com.google.maps.android.android-maps-utils ] && res+=(-S "$dir/res") ;;
  esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$out"
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" "${res[@]}" -A "$target/assets" \
  -J "$target/generated-sources/r" --custom-package com.brirolio.leduchet \
  --extra-packages com.brirolio.misclib:com.brirolio.gamelib:com.brirolio.maplib:com.brilabex.walk:androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.coordinatorlayout:androidx.fragment:pub.devrel.easypermissions \
  -F "$target/resources.ap_"
echo "android_resource_apk=$target/resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
