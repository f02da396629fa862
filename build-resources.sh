#!/usr/bin/env bash
# Unpacks the AARs onto the class path, links the resources with aapt v1 and writes Robolectric's test_config.properties.
set -euo pipefail
base=$1; fwres=$2; target=${3:-$base/target}
mkdir -p "$target/classes/com/android/tools" "$target/generated-sources/r" "$target/aar-res"
extra=(); packages=""
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar); dir=$target/aar-res/$name
  rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir/x"
  [ -f "$dir/x/classes.jar" ] && unzip -qo "$dir/x/classes.jar" -d "$target/classes"
  if [ -d "$dir/x/res" ] && [ -n "$(ls -A "$dir/x/res")" ]; then
    cp -r "$dir/x/res" "$dir/res"
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)">\s*</id>#<item type="id" name="\1"/>#g' {} +
    extra+=(-S "$dir/res")
    pkg=$(grep -o 'package="[^"]*"' "$dir/x/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    packages="${packages:+$packages:}$pkg"
  fi
done
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${extra[@]}" -I "$fwres" --extra-packages "$packages" -F "$target/resources.ap_"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=valnovex.personalaccounting
PROPS
