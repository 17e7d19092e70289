#!/usr/bin/env bash
# Copies src/main/java to the folder the app module compiles, less the files listed in
# build/excluded-sources.txt (paths under src/main/java; # starts a comment): those that still fail
# to compile for gaps that open issues name. The list shrinks as those issues land.
# Usage: stage-sources.sh SRC_JAVA EXCLUDED_LIST OUT
set -euo pipefail
src=$1 list=$2 out=$3
rm -rf "$out" && mkdir -p "$out" && cp -r "$src"/. "$out"/
sed 's/#.*//' "$list" | while read -r path; do
  [ -n "$path" ] && rm -f "$out/$path"
done
