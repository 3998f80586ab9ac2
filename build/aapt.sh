#!/usr/bin/env bash
# Packages the app's resources with Debian's aapt together with the AARs' resources:
#   $1 = src/main (AndroidManifest.xml, res/, assets/), $2 = unpacked AARs, $3 = app/target, $4 = framework-res.apk.
# Writes $3/resources.ap_, the libraries' R.java into $3/src-main (the app's own R.java stays the first
# commit's, pinned by res/values/public.xml), and Robolectric's test_config.properties.
set -euo pipefail
main=$1; aars=$2; target=$3; framework=$4
gen="$target/r-gen"
rm -rf "$gen" && mkdir -p "$gen" "$target/test-classes/com/android/tools"
python3 "$(dirname "$0")/public_ids.py" "$main/java/id/landefen/free/R.java" "$main/res" "$target/res-public"
args=(-S "$target/res-public" -S "$main/res"); pkgs=()
[ -d "$main/assets" ] && args+=(-A "$main/assets")
for dir in "$aars"/*/; do
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ -d "$dir/res" ] && pkgs+=("$pkg")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f --auto-add-overlay --no-version-vectors -M "$main/AndroidManifest.xml" "${args[@]}" \
  -I "$framework" -F "$target/resources.ap_" -m -J "$gen" --extra-packages "$extra"
rm -f "$gen/id/landefen/free/R.java"
cp -r "$gen"/. "$target/src-main/"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$main/assets
android_custom_package=id.landefen.free
PROPS
