#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied (classes into target/classes or
# target/test-classes) and runs Debian's aapt to make R for the app and each library package.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p "$T/classes" "$T/test-classes" "$T/aar-exploded" "$T/r-scratch" "$T/generated-sources/r"

explode() { # aar, classes dir
  local aar=$1 dest=$2 dir="$T/aar-exploded/$(basename "$2")/$(basename "$1" .aar)"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$dest"
    for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$dest"; done
  fi
  return 0
}

res_args=(); pkgs=()
for aar in "$T"/aars/*.aar; do
  explode "$aar" "$T/classes"
  dir="$T/aar-exploded/classes/$(basename "$aar" .aar)"
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [[ " ${pkgs[*]:-} " == *" $pkg "* ]] || pkgs+=("$pkg")
  fi
done
# the test AARs that Robolectric brings, and not the app's own again
for aar in "$T"/test-aars/*.aar; do
  [ -f "$aar" ] && [ ! -f "$T/aars/$(basename "$aar")" ] && explode "$aar" "$T/test-classes"
done

assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$T/r-scratch" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.ap_"

# copy only changed R files so that rebuilds stay incremental
(cd "$T/r-scratch" && find . -name R.java) | while read -r f; do
  mkdir -p "$(dirname "$T/generated-sources/r/$f")"
  cmp -s "$T/r-scratch/$f" "$T/generated-sources/r/$f" || cp "$T/r-scratch/$f" "$T/generated-sources/r/$f"
done
