#!/bin/bash
# Unpacks the AAR dependencies that maven-dependency-plugin copied to target/aar, compiles the
# app's resources with theirs through Debian's aapt, and points Robolectric at the result.
set -e
cd "$(dirname "$0")/.."
T="$PWD/target"
rm -rf "$T/aar-x" && mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
RES=() PKGS=()
for scope in main test; do
    [ "$scope" = main ] && out="$T/classes" || out="$T/test-classes"
    for aar in "$T/aar/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        [ -d "$T/aar-x/$name" ] && continue
        unzip -q -o "$aar" -d "$T/aar-x/$name"
        for jar in "$T/aar-x/$name/classes.jar" "$T/aar-x/$name"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
        done
        if [ "$scope" = main ] && [ -n "$(ls -A "$T/aar-x/$name/res" 2>/dev/null)" ]; then
            RES+=(-S "$T/aar-x/$name/res")
        fi
        if [ "$scope" = main ] && [ -s "$T/aar-x/$name/R.txt" ]; then
            PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$T/aar-x/$name/AndroidManifest.xml" | head -1)")
        fi
    done
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${RES[@]}" \
    -J "$T/generated-sources/r" ${EXTRA:+--extra-packages "$EXTRA"} -F "$T/resources.ap_"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=io.tempage.dorycert
PROPS
