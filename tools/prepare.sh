#!/usr/bin/env bash
# Runs before Maven: installs Debian's aapt and framework-res when missing, unpacks the aars Maven can't put on a classpath
# (appcompat-v7, support-compat, androidx.test:monitor) into target/aar, and compiles the resources with aapt into the app's R
# (target/generated-sources/r) and the resource package Robolectric loads (target/res.ap_, found through target/test-config).
set -euo pipefail
cd "$(dirname "$0")/.."
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi

M2=${M2_REPO:-$HOME/.m2/repository}
AAR=target/aar
for spec in com.android.support:appcompat-v7:28.0.0 com.android.support:support-compat:28.0.0 androidx.test:monitor:1.8.0; do
    IFS=: read -r group artifact version <<< "$spec"
    file="$M2/${group//.//}/$artifact/$version/$artifact-$version.aar"
    [ -f "$file" ] || mvn -q -B dependency:get -Dartifact="$spec:aar" -Dtransitive=false
    if [ ! -f "$AAR/$artifact/classes.jar" ]; then
        mkdir -p "$AAR/$artifact"
        unzip -q -o "$file" -d "$AAR/$artifact"
    fi
done

GEN=target/generated-sources/r
rm -rf "$GEN" && mkdir -p "$GEN" target/test-config/com/android/tools
aapt package -f -m --auto-add-overlay -J "$GEN" -M src/main/AndroidManifest.xml -S src/main/res \
    -S "$AAR/appcompat-v7/res" -S "$AAR/support-compat/res" \
    --extra-packages android.support.v7.appcompat:android.support.compat \
    -I "$FRAMEWORK" -F target/res.ap_
cat > target/test-config/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/target/res.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
PROPS
