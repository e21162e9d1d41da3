#!/usr/bin/env bash
# The resource step of the Maven build (phase generate-sources), run after the dependency plugin
# has copied the AARs into target/aar (and Robolectric's test AARs into target/aar-test).
# Unpacks each AAR and puts its classes.jar on the class path, links the app's res with the res
# of every library through Debian's aapt into target/resources.ap_, writes R for the app and for
# each library package, and tells Robolectric where the manifest, resources and assets are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
res=(-S src/main/res)
packages=()
for aar in $t/aar/*.aar $t/aar-test/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    case $aar in $t/aar-test/*) classes=$t/test-classes ;; *) classes=$t/classes ;; esac
    mkdir -p $classes && unzip -q -o "$dir/classes.jar" -d $classes
    if [ -d "$dir/res" ]; then
        # aapt v1 rejects <id name="x"/>; the unpacked copy gets the form it reads
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
mkdir -p $t/generated-sources/r
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
    -F $t/resources.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
mkdir -p $t/classes/com/android/tools
cat > $t/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.xiao.hardware.a30
PROPS
