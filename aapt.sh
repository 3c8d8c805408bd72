#!/usr/bin/env bash
# Build step (pom.xml, generate-sources): unpacks the AARs that Maven copied to $1/aar, puts their
# classes in the classes folder, and merges their res with the app's through Debian's aapt into the
# R classes (the app's and each library's) and the resource apk that Robolectric reads.
set -euo pipefail
build=$1 framework=$2
app=$(cd "$(dirname "$0")" && pwd)/src/main
mkdir -p "$build/classes" "$build/generated-sources/r" "$build/test-classes/com/android/tools"
res_args=() packages=()
for aar in "$build"/aar/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$build/classes"
    # aapt v1 reads no aapt2 short form <id name="x"/>.
    [ -d "$dir/res" ] && grep -rlZ '<id name=' "$dir/res" | xargs -0r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' || true
    touch "$dir"
  fi
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$app/AndroidManifest.xml" -S "$app/res" "${res_args[@]}" -A "$app/assets" \
  -I "$framework" -J "$build/generated-sources/r" -F "$build/resources.apk" \
  --custom-package com.melsanor.piappleeng ${extra:+--extra-packages "$extra"}
cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$app/AndroidManifest.xml
android_merged_assets=$app/assets
android_resource_apk=$build/resources.apk
android_custom_package=com.melsanor.piappleeng
PROPS
