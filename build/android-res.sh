#!/usr/bin/env bash
# Android side of the Maven build: unpacks the aar libraries that Maven fetched, puts their classes
# on the class path, runs Debian's aapt on the app's, the stubs' and the libraries' resources
# (writing R for the app and for each library package) and writes the test_config.properties
# through which Robolectric finds the resources apk, the manifest and the assets.
# Usage: android-res.sh <build dir> <framework-res.apk>
set -euo pipefail
BUILD=$(realpath -m "$1")
FRAMEWORK=$2
BASE=$(cd "$(dirname "$0")/.." && pwd)

unpack() { # <folder of .aar files> <folder to unpack them in> <classes folder>
    mkdir -p "$2" "$3"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$2/$(basename "$aar" .aar)"
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            (cd "$dir" && jar xf "$aar")
            # aapt 10 with the API 29 framework does not know android:lStar, nor aapt2's <id> tag
            find "$dir" -path '*/res/values*' -name '*.xml' -exec sed -i -e '/android:lStar/d' \
                -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
        fi
        if [ -f "$dir/classes.jar" ]; then
            (cd "$3" && jar xf "$dir/classes.jar" && rm -rf META-INF)
        fi
    done
}
unpack "$BUILD/aar-files" "$BUILD/aars" "$BUILD/classes"
unpack "$BUILD/test-aar-files" "$BUILD/test-aars" "$BUILD/test-classes"

res=(-S "$BASE/src/main/res" -S "$BASE/stubs/res")
packages=()
for dir in "$BUILD"/aars/*/; do
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -n "$package" ]; then
        packages+=("$package")
    fi
done

mkdir -p "$BUILD/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M "$BASE/src/main/AndroidManifest.xml" -I "$FRAMEWORK" "${res[@]}" \
    -A "$BASE/src/main/assets" -J "$BUILD/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$BUILD/resources.ap_"

mkdir -p "$BUILD/test-classes/com/android/tools"
cat > "$BUILD/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$BASE/src/main/assets
android_resource_apk=$BUILD/resources.ap_
android_custom_package=com.jalrilio.neon3d.neon
PROPS
