#!/bin/bash
# Links the app's resources with those of the AARs that android-libs unpacked, through Debian's aapt: R.java for the
# app and for each library package, the resource package (.ap_), and the config through which Robolectric finds them.
set -e
cd "$(dirname "$0")"
libs=(); packages=()
for d in ../android-libs/target/aar/*/; do
    [ -d "$d/res" ] || continue
    libs+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
mkdir -p target/generated-sources/r target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${libs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F target/resources.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > target/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.bravelix.android
PROPERTIES
