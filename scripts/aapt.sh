#!/bin/sh
# Unpacks the AARs' classes into the class output and runs Debian's aapt over the app's
# resources and the AARs' own, generating R for every package that uses them.
# usage: aapt.sh <aar dir> <classes dir> <generated sources dir> <resources.ap_> <framework-res.apk>
set -e
aars=$1; classes=$2; gen=$3; apk=$4; framework=$5
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$classes" "$gen"
extra=quarirel.commons
overlay=""
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$aars/$name"
    rm -rf "$dir"
    mkdir -p "$dir"
    (cd "$dir" && unzip -qo "$aar")
    [ -f "$dir/classes.jar" ] && (cd "$classes" && unzip -qo "$dir/classes.jar" -x 'META-INF/*')
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$classes" && unzip -qo "$jar" -x 'META-INF/*')
    done
    if [ -d "$dir/res" ] && [ -n "$(ls "$dir/res")" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        overlay="$overlay -S $dir/res"
        extra="$extra:$pkg"
    fi
done
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" $overlay -A "$base/src/main/assets" \
    -I "$framework" --extra-packages "$extra" -F "$apk"
