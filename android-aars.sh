#!/bin/bash
# Called by Maven (pom.xml, generate-sources): unpacks the AARs, puts their classes on the class
# paths, and has aapt build the resource APK and the R classes of every AAR package.
# Arguments: target dir, framework-res.apk, main AARs, test AARs (space-separated paths).
set -e
target=$1 framework=$2 aars=$3 testaars=$4
root=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$target/aars" "$target/classes" "$target/test-classes/com/android/tools" "$target/r"

unpack() { # aar, classes dir: prints the unpacked folder
    local dir="$target/aars/$(basename "$1" .aar)"
    rm -rf "$dir" && unzip -qo "$1" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$2"
    done
    echo "$dir"
}

resdirs=() packages=()
for aar in $aars; do
    dir=$(unpack "$aar" "$target/classes")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    if [ -d "$dir/res" ]; then
        # aapt 29 knows neither <id name=> nor android:lStar
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
            -e 's/<id name=/<item type="id" name=/g' \
            -e 's/"android:lStar"\/>/"android_lStar" format="float"\/>/g' {} +
        resdirs+=(-S "$dir/res")
    fi
done
for aar in $testaars; do
    unpack "$aar" "$target/test-classes" > /dev/null
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" \
    "${resdirs[@]}" -A "$root/src/main/assets" -I "$framework" --extra-packages "$extra" \
    -J "$target/r" -F "$target/resources.ap_"
# the project's own at.solmelin.mft.libmft.R is hand-written
find "$target/r" -name R.java ! -path '*/at/solmelin/mft/libmft/*' > "$target/r-files"
javac -nowarn -d "$target/classes" @"$target/r-files"

echo "android_resource_apk=$target/resources.ap_" \
    > "$target/test-classes/com/android/tools/test_config.properties"
