#!/usr/bin/env bash
# The Android part of the Maven build (generate-sources): unpacks the AARs that Maven copied into
# target/aars (their classes onto the class path, target/test-aars onto the test class path), then
# Debian's aapt makes R for the app and each library from their res, and the resource package that
# Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$framework" ]; then
    echo "aapt and $framework are needed: apt-get install aapt android-framework-res unzip" >&2
    exit 1
fi
out=target
res=(-S src/main/res)
packages=()
for aar in "$out"/aars/*.aar; do
    dir="$out/aar/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$out/classes"; fi
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
mkdir -p "$out/test-classes/com/android/tools" "$out/generated-sources/r"
for aar in "$out"/test-aars/*.aar; do
    unzip -p "$aar" classes.jar > "$out/test-aar-classes.jar"
    unzip -q -o "$out/test-aar-classes.jar" -d "$out/test-classes"
done
rm -rf "$out/classes/META-INF" "$out/test-classes/META-INF"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$framework" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$out/generated-sources/r" -F "$out/resources.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$out/resources.ap_" \
    "$PWD/src/main/AndroidManifest.xml" > "$out/test-classes/com/android/tools/test_config.properties"
