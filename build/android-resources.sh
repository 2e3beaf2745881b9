#!/bin/bash
# Build step run by Maven in generate-sources (pom.xml): unpacks the AndroidX AARs onto the class
# paths, packs Debian's liblouis tables into res/raw/translationtables, and has Debian's aapt make
# R.java for abk.keyboard and the AARs, and the resources APK that Robolectric reads.
set -euo pipefail
target="$1"
framework_res="$2"
base="$(cd "$(dirname "$0")/.." && pwd)"

mkdir -p "$target/classes" "$target/test-classes" "$target/aar" "$target/generated-res/raw" \
         "$target/generated-sources/r" "$target/no-system-tables" "$target/native"

res_args=()
packages=()
unpack() { # unpack <aar dir> <class output dir>
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$target/aar/$(basename "$aar" .aar)"
        rm -rf "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d "$2"
        done
        if [ "$2" = "$target/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
}
unpack "$target/aars/main" "$target/classes"
unpack "$target/aars/test" "$target/test-classes"

# aapt v1 rejects two aapt2-only forms in the AARs' values
for f in "$target"/aar/*/res/values*/*.xml; do
    sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
           -e 's|\(<attr name="android:[^"]*"\) format="[^"]*"|\1|g' \
           -e 's|<attr format="[^"]*" \(name="android:[^"]*"\)|<attr \1|g' "$f"
done

# The translation tables: a zip holding liblouis/tables/<every table of liblouis-data>
rm -rf "$target/louis" && mkdir -p "$target/louis/liblouis"
cp -r /usr/share/liblouis/tables "$target/louis/liblouis/tables"
rm -f "$target/generated-res/raw/translationtables.zip"
(cd "$target/louis" && zip -q -r "$target/generated-res/raw/translationtables.zip" liblouis)

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" -S "$target/generated-res" "${res_args[@]}" \
    -A "$base/src/main/assets" \
    -I "$framework_res" \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"

# The asset folders get entries of their own in the APK, so that listing a folder under
# Robolectric names its subfolders
(cd "$base/src/main" && find assets -type d | zip -q "$target/resources.ap_" -@)
