#!/bin/sh
# Called by the build (generate-sources): unpacks each AAR into target/aar/<group.artifact.version>/,
# puts their classes.jar contents into target/classes, and has Debian's aapt make R and the resource apk.
# Arguments: the local Maven repository, then the AAR files.
set -e
repo=$1; shift
out=target
rm -rf "$out/aar"
mkdir -p "$out/aar" "$out/classes" "$out/generated-sources/r" "$out/assets"
for f in "$@"; do
    name=$(dirname "${f#$repo/}" | tr / .)
    unzip -qo "$f" -d "$out/aar/$name"
    [ ! -f "$out/aar/$name/classes.jar" ] || unzip -qo "$out/aar/$name/classes.jar" -d "$out/classes"
done
res=""
packages=""
for d in "$out"/aar/*/; do
    [ -d "$d/res" ] || continue
    res="$res -S $d/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res -A "$out/assets" \
    --extra-packages "${packages#:}" -J "$out/generated-sources/r" -F "$out/resources.ap_"
