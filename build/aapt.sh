#!/usr/bin/env bash
# Runs Debian's aapt (v1) over the app's manifest and resources and every AAR's resources: it writes R.java for the
# app and for each library package into <target>/generated-sources/r and the resource package that Robolectric
# loads into <target>/resources.ap_.
#   aapt.sh <src/main> <aars module target> <app target>
set -euo pipefail
main=$1; aars=$2; target=$3
gen=$target/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen"
args=(-S "$main/res")
for res in "$aars"/aar-unpacked/*/res; do
  [ -d "$res" ] && args+=(-S "$res")
done
# The app's assets and each AAR's (threetenabp's time-zone data, libphonenumber's metadata ...), merged into one
# folder as no manifest merger runs here
merged=$target/merged-assets
rm -rf "$merged"; mkdir -p "$merged"
for dir in "$aars"/aar-unpacked/*/assets "$main/assets"; do
  [ -d "$dir" ] && cp -R "$dir"/. "$merged"/
done
assets=(-A "$merged")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -J "$gen" -M "$main/AndroidManifest.xml" "${args[@]}" "${assets[@]}" \
  --extra-packages "$(cat "$aars/aar-packages.txt")" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/resources.ap_" 2>&1 | sed '/nothing matches overlay file/d' 
