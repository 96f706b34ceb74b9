#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar (classes into target/classes),
# then runs Debian's aapt: R for the app and for each AAR's package, and target/resources.ap_ for Robolectric.
set -e
cd "$(dirname "$0")"
FRAMEWORK_RES="$1"
mkdir -p target/classes target/generated-sources/r target/aar-unpacked
RES_ARGS=()
PACKAGES=()
for aar in target/aar/*.aar; do
  dir=target/aar-unpacked/$(basename "$aar" .aar)
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/classes -x 'META-INF/*'
  [ -d "$dir/res" ] && RES_ARGS+=(-S "$dir/res")
  PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
# test-only AARs (Robolectric's androidx.test): classes only, for the tests
mkdir -p target/test-classes
for aar in target/aar-test/*.aar; do
  [ -f "$aar" ] || continue
  unzip -q -o -p "$aar" classes.jar > target/aar-test/classes.jar
  unzip -q -o target/aar-test/classes.jar -d target/test-classes -x 'META-INF/*'
done
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
  -A src/main/assets --extra-packages "$EXTRA" -I "$FRAMEWORK_RES" \
  -J target/generated-sources/r -F target/resources.ap_
# Manifest.java is the project's own; aapt's would be a second one
find target/generated-sources/r -name Manifest.java -delete
