#!/usr/bin/env bash
# Resource step of the build: Debian's aapt compiles the manifest and res/ with the AARs' resources
# into target/resources.ap_ (read by Robolectric) and generates R for the app and each library;
# the AARs' classes are unpacked where Maven's class path finds them.
set -euo pipefail
cd "$(dirname "$0")/target"
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf aar generated-sources/r
mkdir -p aar generated-sources/r classes test-classes
args=() packages=()
for f in aars/test/*.aar; do
    name=$(basename "$f" .aar)
    dir=aar/$name
    unzip -qo "$f" -d "$dir"
    if [ -e "aars/main/$name.aar" ]; then classes=classes; else classes=test-classes; fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt1 does not know aapt2's <id name="x"/>
        sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' "$dir"/res/values*/*.xml 2>/dev/null || true
        args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I "$framework" \
    -S ../src/main/res "${args[@]}" --extra-packages "$extra" -J generated-sources/r -F resources.ap_
