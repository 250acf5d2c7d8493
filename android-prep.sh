#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources). Makes the AARs that maven-dependency-plugin
# copied into target/aar/ (and target/aar-test/) usable without an Android SDK:
#  1. unzips each AAR into target/android/aar/<name>/ and its classes.jar (+ libs/*.jar) into
#     target/classes (target/test-classes for target/aar-test/), i.e. onto javac's and surefire's classpath;
#  2. runs aapt2 (Debian package aapt; android-framework-res = API 29) on src/main/res plus every AAR's res/:
#     target/android/resources.ap_, and R.java for so.plotline.insights and for each AAR package
#     in target/generated-sources/r;
#  3. points Robolectric at them: target/test-classes/com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
t=${1:-target}   # the build directory
framework=/usr/share/android-framework-res/framework-res.apk
out=$t/android
props=$t/test-classes/com/android/tools/test_config.properties
stamp=$t/classes/.android-prep   # gone whenever $t/classes is

# Skip when the AARs (by content), the manifest, src/main/res and this script are unchanged.
fingerprint=$(cat $t/aar/*.aar $t/aar-test/*.aar | md5sum)
if [ -f "$props" ] && [ "$(cat "$stamp" 2>/dev/null)" = "$fingerprint" ] &&
   [ -z "$(find "$0" src/main/AndroidManifest.xml src/main/res -newer "$stamp" -print -quit)" ]; then
  exit 0
fi
command -v aapt2 >/dev/null && [ -f "$framework" ] ||
  { echo "android-prep.sh: needs the Debian packages aapt and android-framework-res" >&2; exit 1; }

# Start over (javac recompiles whatever is gone), so no class or resource of an old AAR survives.
rm -rf "$out" $t/generated-sources/r $t/classes $t/test-classes
mkdir -p "$out/aar" $t/generated-sources/r $t/classes "$(dirname "$props")"
res=()
pkgs=()
for aar in $t/aar/*.aar $t/aar-test/*.aar; do
  dir=$out/aar/$(basename "$aar" .aar)
  classes=$t/classes
  [[ $aar == $t/aar-test/* ]] && classes=$t/test-classes
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
  done
  if [ -n "$(find "$dir/res" -type f -print -quit 2>/dev/null)" ]; then
    aapt2 compile --dir "$dir/res" -o "$dir.flata"
    res+=(-R "$dir.flata")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt2 compile --dir src/main/res -o "$out/app.flata"

# Later -R overlays win: the library's own resources go last.
aapt2 link --auto-add-overlay -I "$framework" --manifest src/main/AndroidManifest.xml \
  "${res[@]}" -R "$out/app.flata" \
  --java $t/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -o "$out/resources.ap_"

cat > "$props" <<PROPS
android_resource_apk=$(cd "$out" && pwd)/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=so.plotline.insights
PROPS
echo "$fingerprint" > "$stamp"
