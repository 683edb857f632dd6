#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by exec-maven-plugin at generate-sources:
# unpacks the AARs that dependency:copy-dependencies put in target/aars and target/test-aars,
# puts their classes on the class paths (unzipped into target/classes and target/test-classes),
# links src/main/res with the AARs' resources through Debian's aapt into R sources and a
# resources apk, and tells Robolectric where the manifest and that apk are.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$(pwd)
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/generated-sources/r $t/classes $t/test-classes/com/android/tools

unpack() { # aar, classes folder
    local d=$t/aar/$(basename "$1" .aar)
    unzip -qo "$1" -d "$d"
    rm -rf "$d/jni"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
}

res=()
packages=()
for aar in $t/aars/*.aar; do
    unpack "$aar" $t/classes
    d=$t/aar/$(basename "$aar" .aar)
    if [ -d "$d/res" ]; then
        # aapt 1 refuses three things in these resources: rewrite them in the unpacked copy.
        find "$d/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*"[[:space:]]+(name="android:)#<attr \1#g' {} +
        find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#="@id/#="@+id/#g' {} +
        res+=(-S "$d/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in $t/test-aars/*.aar; do
    unpack "$aar" $t/test-classes
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J $t/generated-sources/r -F $t/resources.ap_

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/$t/resources.ap_
android_custom_package=com.galnolix.asoka.srs.android
PROPS
