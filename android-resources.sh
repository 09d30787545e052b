#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpack each copied AAR's classes into target/classes, run
# Debian's aapt over src/main/res and the AARs' res to make R.java and the resources apk, and tell
# Robolectric where they are. Called by the build (pom.xml) from target/ with the project folder.
set -e
base=$1
res=(-S "$base/src/main/res"); pkgs=()
mkdir -p classes generated-sources/r test-classes/com/android/tools
for aar in aars/*.aar; do
    d=aar/$(basename "$aar" .aar)
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
    if [ -d "$d/res" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.apk \
    --extra-packages "$extra"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.fenrivik.ng.news\n' \
    "$base/src/main/AndroidManifest.xml" "$PWD/resources.apk" > test-classes/com/android/tools/test_config.properties
