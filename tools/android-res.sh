#!/usr/bin/env bash
# Run by Maven at generate-sources (pom.xml): unpacks the AARs that copy-dependencies put in
# target/libs (classes into target/classes, test AARs into target/test-classes), compiles the
# app's and the AARs' resources with Debian's aapt into R and target/resources.ap_, and writes
# the test_config.properties through which Robolectric finds them.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/aar $T/generated-sources/r

unpack() { # unpack DIR-OF-AARS CLASSES-DIR
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        d=$T/aar/$(basename "$aar" .aar)
        [ -d "$d" ] && continue
        unzip -qo "$aar" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -e "$j" ]; then unzip -qo "$j" -d "$2"; fi
        done
        if [ -d "$d/res" ]; then
            # aapt v1 does not read these two forms
            find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"[^>]*>/<item type="id" name="\1"\/>/g' \
                -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
        fi
    done
}
unpack $T/libs $T/classes
unpack $T/test-libs $T/test-classes

args=() packages=()
for aar in $T/libs/*.aar; do
    d=$T/aar/$(basename "$aar" .aar)
    [ -d "$d/res" ] && args+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J $T/generated-sources/r -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=jp.zallalix.android.ideamemo
PROPS
