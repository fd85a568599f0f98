#!/usr/bin/env bash
# Unpacks the support library's AARs (classes onto the class path, res for aapt) and runs Debian's aapt,
# which makes R.java for the app and each library and the binary resources apk that Robolectric reads.
set -euo pipefail
out=$1; framework=$2
aars=$out/aars; ex=$out/aar-exploded; gen=$out/generated-sources/r; tmp=$out/r-new
mkdir -p "$out/classes" "$out/test-classes" "$ex" "$gen"
res_args=(); pkgs=()
for scope in compile runtime provided test; do
  [ -d "$aars/$scope" ] || continue
  dest=$out/classes; [ "$scope" = test ] && dest=$out/test-classes
  for aar in "$aars/$scope"/*.aar; do
    name=$(basename "$aar" .aar); dir=$ex/$name
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$dest" -x 'META-INF/*'; done
      touch "$dir"
    fi
    [ "$scope" = test ] && continue
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
rm -rf "$tmp"; mkdir -p "$tmp"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res_args[@]}" --extra-packages "$extra" -A src/main/assets -J "$tmp" -F "$out/resources.ap_"
# Copy only the R.java files that changed, so that incremental builds stay incremental.
(cd "$tmp" && find . -name R.java) | while read -r f; do
  if ! cmp -s "$tmp/$f" "$gen/$f"; then mkdir -p "$(dirname "$gen/$f")"; cp "$tmp/$f" "$gen/$f"; fi
done
