#!/usr/bin/env bash
# Build step (run by Maven at generate-sources): unpacks the AAR dependencies that
# maven-dependency-plugin copied to target/aar, puts their classes on the class path
# (main ones in target/classes, test-only ones in target/test-classes), then compiles
# the app's resources with theirs by Debian's aapt: R for the app and for each library
# package, and target/resources.ap_ that Robolectric reads.
set -e
T=$1
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=()
pkgs=()
for aar in $(cd "$T/aar/test" && find . -name '*.aar' | sort); do
    d="$T/aar-x/${aar%.aar}"
    mkdir -p "$d"
    unzip -qo "$T/aar/test/$aar" -d "$d"
    out="$T/test-classes"
    [ -f "$T/aar/main/$aar" ] && out="$T/classes"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qqo "$j" -d "$out"
    done
    [ "$out" = "$T/classes" ] || continue
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    # support and androidx resources clash in aapt: androidx R comes from the support ones
    case "$aar" in ./androidx/*) ;; *) [ -d "$d/res" ] && res+=(-S "$d/res") ;; esac
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FW" \
    -S src/main/res "${res[@]}" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
    --extra-packages "$extra"
# the app keeps its own Manifest.java
rm -f "$T/generated-sources/r/id/ac/garviria/m_repositorynuri/Manifest.java"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
    > "$T/test-classes/com/android/tools/test_config.properties"
