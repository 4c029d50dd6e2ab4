#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes on the
# class path (target/classes) and runs aapt once over the app's and the AARs' resources: it makes
# R for the app and for each AAR's package, and packs resources and assets for Robolectric.
set -e
cd "$(dirname "$0")"
TARGET=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $TARGET/classes $TARGET/generated-sources/r $TARGET/test-classes/com/android/tools
RES="-S src/main/res"
PACKAGES=""
for aar in $TARGET/aars/*.aar; do
    dir=$TARGET/aars/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $TARGET/classes
    [ -d "$dir/res" ] && RES="$RES -S $dir/res"
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    PACKAGES="$PACKAGES${PACKAGES:+:}$package"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES -A src/main/assets \
    -I $FRAMEWORK -J $TARGET/generated-sources/r -F $TARGET/resources.ap_ \
    --custom-package com.briravex.setNotificationPolicy --extra-packages "$PACKAGES"
cat > $TARGET/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/$TARGET/resources.ap_
android_custom_package=com.briravex.setNotificationPolicy
PROPERTIES
