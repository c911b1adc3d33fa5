#!/usr/bin/env bash
# Android step of the Maven build, run by exec-maven-plugin in generate-sources, after
# maven-dependency-plugin wrote the AARs' paths (class-path order) to target/aar/{main,test}.classpath.
#  1. unzips every AAR and puts its classes.jar (and libs/*.jar) into target/classes (main AARs)
#     or target/test-classes (test-only AARs), so javac, surefire and exec see them;
#  2. runs aapt (v1) over src/main/res and every AAR's res/ (in class-path order, app first),
#     writing R.java for the app package, the extra app packages and each AAR package that
#     has resources, and target/app-resources.ap_ (compiled resources + manifest) for Robolectric;
#  3. writes target/test-classes/com/android/tools/test_config.properties, which tells
#     Robolectric where the manifest and the resources apk are.
# Needs: aapt and framework-res.apk (apt-get install aapt android-framework-res), unzip or a JDK's jar.
set -euo pipefail

target=$1              # ${project.build.directory}
manifest=$2            # the app's AndroidManifest.xml
app_res=$3             # the app's res/ folder
assets=$4              # the app's assets/ folder (need not exist)
extra_app_packages=$5  # more R packages the app's own code imports, ':'-separated (may be empty)

framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
gen=$target/generated-sources/r
apk=$target/app-resources.ap_

app_package=$(sed -n 's/\(^\|.*[[:space:]]\)package="\([^"]*\)".*/\2/p' "$manifest" | head -n1)
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework not found: apt-get install android-framework-res" >&2; exit 1; }

unzip_to() {  # <zip> <dir>
    mkdir -p "$2"
    if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
    chmod -R u+rwX "$2"   # some jars store their entries as mode 000: readable then by root alone
}

# 1. unzip the AARs listed in <scope>.classpath to target/aar/<scope>/NN-name, classes to <classes>
unpack() {  # <scope> <classes-dir>
    local list=$target/aar/$1.classpath dir=$target/aar/$1 n=0 aar d j
    rm -rf "$dir" && mkdir -p "$dir" "$2"
    [ -s "$list" ] || return 0
    IFS=: read -r -a aars < "$list" || true   # one line, no newline at its end
    for aar in "${aars[@]}"; do
        n=$((n + 1))
        d=$dir/$(printf %02d $n)-$(basename "$aar" .aar)
        unzip_to "$aar" "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$j" ] && unzip_to "$j" "$2"
        done
    done
    rm -f "$2/META-INF/MANIFEST.MF"
}
unpack main "$target/classes"
unpack test "$target/test-classes"

# 2. aapt: app res first (highest priority), then each AAR's res as an overlay
res_args=(-S "$app_res")
packages=$extra_app_packages
for d in "$target"/aar/main/*/; do
    [ -d "$d/res" ] && res_args+=(-S "$d/res")
    # a library needs its own R class if it has or references resources (non-empty R.txt)
    if [ -s "$d/R.txt" ]; then
        pkg=$(sed -n 's/\(^\|.*[[:space:]]\)package="\([^"]*\)".*/\2/p' "$d/AndroidManifest.xml" | head -n1)
        [ -n "$pkg" ] && [ "$pkg" != "$app_package" ] && packages=${packages:+$packages:}$pkg
    fi
done
asset_args=()
[ -d "$assets" ] && asset_args=(-A "$assets")

package_args=()
[ -n "$packages" ] && package_args=(--extra-packages "$packages")

rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
    -M "$manifest" \
    -I "$framework" \
    "${res_args[@]}" "${asset_args[@]}" \
    -J "$gen" \
    "${package_args[@]}" \
    -F "$apk"

# 3. Robolectric's build-system properties (the file the Android Gradle plugin writes)
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$apk
android_custom_package=$app_package
PROPS
echo "aapt: R.java for $app_package:$packages; resources in $apk"
