#!/usr/bin/env bash
# Does for Maven what the Android Gradle plugin would: puts each AAR's classes on the class path
# (unpacked into target/classes) and has Debian's aapt make R for the app and every AAR package,
# and the resource APK that Robolectric loads (named in com/android/tools/test_config.properties).
set -euo pipefail
base=$1
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
resources=(-S "$base/src/main/res")
packages=()
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
for aar in "$target"/aar/*.aar; do
  unpacked=$target/aar-unpacked/$(basename "$aar" .aar)
  rm -rf "$unpacked" && mkdir -p "$unpacked"
  unzip -q -o "$aar" -d "$unpacked"
  for jar in "$unpacked"/classes.jar "$unpacked"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$target/classes"
  done
  [ -d "$unpacked/res" ] && resources+=(-S "$unpacked/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$unpacked/AndroidManifest.xml" | head -n 1)")
done
# Their module descriptors and manifests would make javac read the app as a module.
rm -rf "$target/classes/META-INF"
find "$target/classes" -name module-info.class -delete
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${resources[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.pririvia.zsibugay.atlas
PROPERTIES
