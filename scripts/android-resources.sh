#!/usr/bin/env bash
# Called by the build (pom.xml, generate-sources) with the target folder and the AARs that Maven
# resolved, ':'-separated. It unpacks each AAR, gathers their classes into target/aar-classes, has
# Debian's aapt make R for the app and for every AAR with resources, and the compiled resources
# (target/resources.ap_) that Robolectric reads through test_config.properties.
set -euo pipefail
out=$1
base=$(cd "$(dirname "$0")/.." && pwd)
rm -rf "$out/aars" "$out/aar-classes" "$out/generated-sources/r"
mkdir -p "$out/aars" "$out/aar-classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
res=() packages=()
IFS=: read -ra aars <<< "$2"
for aar in "${aars[@]}"; do
    dir="$out/aars/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    if [ -f "$dir/classes.jar" ]; then
        (cd "$out/aar-classes" && jar xf "$dir/classes.jar")
    fi
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.renriria.dancemusicss
PROPERTIES
