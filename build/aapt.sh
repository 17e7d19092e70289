#!/usr/bin/env bash
# Links the app's resources with those of its Android libraries using Debian's aapt (against the
# framework-res.apk of android-framework-res): writes the resource apk Robolectric reads, the R
# classes of the app and of every library package, the manifest Robolectric parses (the app's, plus
# ui-test-manifest's ComponentActivity for Compose UI tests) and test_config.properties.
# Usage: aapt.sh SRC_MAIN LIBS_TARGET TEST_LIBS_TARGET OUT_TARGET
set -euo pipefail
main=$1 libs=$2 testlibs=$3 out=$4
framework=/usr/share/android-framework-res/framework-res.apk
gen="$out/generated-sources/r"
work="$out/aapt"
rm -rf "$gen" "$work" && mkdir -p "$gen" "$work/res"

# Library res, made readable for aapt 1: it predates android:lStar (API 31), <macro> and <id>.
args=()
n=0
for res in $(cat "$libs/aar-res.txt" "$testlibs/aar-res.txt"); do
  n=$((n + 1))
  copy="$work/res/$n"
  cp -r "$res" "$copy"
  grep -rlE 'lStar|<macro|<id ' "$copy" | xargs -r sed -i -E '/<attr name="android:lStar"/d; s/ (android|app):lStar="[^"]*"//g; /<macro /d; s/<id name="([^"]*)" *\/>/<item name="\1" type="id"\/>/g' || true
  args+=(-S "$copy")
done
packages=$(cat "$libs/aar-packages.txt" "$testlibs/aar-packages.txt" | sort -u | paste -sd: -)

mkdir -p "$out/robolectric/assets" "$out/test-classes/com/android/tools"
sed 's|</application>|    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>|' \
  "$main/AndroidManifest.xml" > "$out/robolectric/AndroidManifest.xml"

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$out/robolectric/AndroidManifest.xml" -S "$main/res" "${args[@]}" \
  -I "$framework" -J "$gen" --extra-packages "$packages" \
  -F "$out/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$out/robolectric/AndroidManifest.xml
android_merged_resources=$main/res
android_merged_assets=$out/robolectric/assets
android_resource_apk=$out/resources.ap_
android_custom_package=com.lanvavia.jinmangxingqiu
PROPS
