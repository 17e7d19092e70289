#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to $1/aars: their classes (classes.jar and
# libs/*.jar) go to $1/classes, their res/ stay under $1/aar/NAME for aapt, and $1/aar-packages.txt
# lists the packages whose R class aapt must generate.
set -euo pipefail
target=$1
mkdir -p "$target/classes/META-INF/services" "$target/aar"
: > "$target/aar-packages.txt"
: > "$target/aar-res.txt"
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    tmp=$(mktemp -d)
    unzip -qq -o "$jar" -d "$tmp" -x "META-INF/MANIFEST.MF" 2>/dev/null || true
    if [ -d "$tmp/META-INF/services" ]; then
      for s in "$tmp"/META-INF/services/*; do cat "$s" >> "$target/classes/META-INF/services/$(basename "$s")"; done
      rm -rf "$tmp/META-INF/services"
    fi
    cp -r "$tmp"/. "$target/classes/"
    rm -rf "$tmp"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    echo "$dir/res" >> "$target/aar-res.txt"
  fi
  if [ -s "$dir/R.txt" ] || [ -d "$dir/res" ]; then
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1 >> "$target/aar-packages.txt"
  fi
done
