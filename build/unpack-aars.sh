#!/usr/bin/env bash
# Unpacks every AAR that maven-dependency-plugin copied into <module>/target/aar (one folder per artifact):
# its classes.jar and libs/*.jar go into <module>/target/classes, so that a module depending on this one
# gets the AAR classes on its class path; its res/ and AndroidManifest.xml stay in target/aar-unpacked/<artifact>
# for aapt, with the three aapt2-only forms rewritten that Debian's aapt v1 rejects.
set -euo pipefail
target=$1
out=$target/aar-unpacked
rm -rf "$out" "$target/classes"; mkdir -p "$out" "$target/classes"
for aar in "$target"/aar/*/*.aar; do
  name=$(basename "$(dirname "$aar")")
  dir=$out/$name
  mkdir -p "$dir"
  unzip -qq -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$target/classes" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true
  done
  if [ -d "$dir/res" ]; then
    # <id name="x"/> -> <item type="id" name="x"/>
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    # format="..." on <attr name="android:..."> (constraintlayout)
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#(<attr name="android:[^"]+")\s+format="[^"]*"#\1#g' -e 's#<attr format="[^"]*" (name="android:[^"]+")#<attr \1#g' {} +
    # "@id/ -> "@+id/ in layouts (material)
    find "$dir/res" -name '*.xml' -path '*layout*' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
  fi
done
# the resource packages aapt must also write R classes for, colon-separated
for m in "$out"/*/AndroidManifest.xml; do
  sed -n -E 's/.*package="([^"]+)".*/\1/p' "$m" | head -1
done | sort -u | paste -sd: > "$target/aar-packages.txt"
