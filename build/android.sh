#!/usr/bin/env bash
# Puts the classes of the app's .aar libraries on the classpath (test-only ones in test-classes), then
# has Debian's aapt make R for the app and each library package, and the resource apk Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/../target"
mkdir -p classes test-classes generated-sources/r aar/unpacked
res=(-S ../src/main/res)
packages=()
for aar in aar/main/*.aar aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  out=classes
  if [[ $aar == aar/test/* ]]; then
    [ -f "aar/main/$name.aar" ] && continue
    out=test-classes
  fi
  dir=aar/unpacked/$name
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  [ $out = classes ] || continue
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
  --extra-packages "$extra" -F resources.ap_
