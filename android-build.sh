#!/usr/bin/env bash
# Run by the pom: puts each AAR's classes on the class path and links all resources with aapt,
# which writes R for the app and for each library package.
set -e
cd "$(dirname "$0")"
out=target/aar/unpacked
gen=target/generated-sources/r
rm -rf "$out" && mkdir -p "$out" target/classes "$gen"
res=()
packages=()
for aar in target/aar/*.aar; do
    dir="$out/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" -F target/resources.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
