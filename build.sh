#!/usr/bin/env bash
# Run by Maven in generate-sources. Maven puts no AAR on a class path: this unpacks the classes of
# the AARs copied to target/aar (main) and target/aar-test (test only), and links src/main/res with
# the main AARs' resources into the R classes and target/resources.ap_, which Robolectric loads.
set -e
cd "$(dirname "$0")"
mkdir -p target/classes target/test-classes target/generated-sources/r
unpack() { # unpack AAR INTO
  local d="${1%.aar}"
  rm -rf "$d" && unzip -q -o "$1" -d "$d"
  # unzip exits 11 for a classes.jar with nothing to unpack (support-v4 only gathers others).
  if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$2" -x 'META-INF/*' || [ $? = 11 ]; fi
}
res=() pkgs=()
for aar in target/aar/*.aar; do
  unpack "$aar" target/classes
  d="${aar%.aar}"
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
for aar in target/aar-test/*.aar; do
  [ -e "target/aar/$(basename "$aar")" ] || unpack "$aar" target/test-classes
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F target/resources.ap_
