#!/usr/bin/env bash
# Android build step, run by Maven in generate-sources (pom.xml). Maven puts no AAR on a class
# path, so this unpacks the AARs that maven-dependency-plugin copied to target/aar: their classes go
# to target/classes (main) or target/test-classes (test only). Debian's aapt then compiles the app's
# resources with the main AARs' resources into R (target/generated-sources/r) and a resource
# package, and Robolectric is told where the manifest and that package are.
set -euo pipefail
cd "$(dirname "$0")/../.."
framework=/usr/share/android-framework-res/framework-res.apk
[ -f "$framework" ] || { echo "missing $framework: apt-get install aapt android-framework-res" >&2; exit 1; }
rm -rf target/aar/unpacked target/generated-sources/r
mkdir -p target/aar/unpacked target/classes target/test-classes/com/android/tools target/generated-sources/r

res_dirs=()
packages=()
for scope in main test; do
  classes=target/classes
  [ "$scope" = test ] && classes=target/test-classes
  for aar in target/aar/"$scope"/*.aar; do
    [ -e "$aar" ] || continue
    # The test scope's AARs include the main ones; only Robolectric's own are test-only.
    [ "$scope" = test ] && [ -e target/aar/main/"$(basename "$aar")" ] && continue
    dir=target/aar/unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      # Exit status 11: the jar holds nothing but META-INF.
      [ -f "$jar" ] && { unzip -qo "$jar" -d "$classes" -x 'META-INF/*' || [ $? -eq 11 ]; }
    done
    if [ "$scope" = main ]; then
      [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
      packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
  done
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

# The app's res comes first; the libraries' res directories are overlays.
aapt package -f -m --auto-add-overlay -J target/generated-sources/r --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" -I "$framework" \
  -F target/resources.ap_

cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.norvetix.android.qrad
PROPS
