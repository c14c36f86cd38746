#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class path, and runs
# aapt once: R.java for the app and every AAR package, and target/resources.ap_ for Robolectric.
set -e
cd "$(dirname "$0")/.."
for a in target/aar/*.aar; do
  d=${a%.aar}
  mkdir -p "$d" && unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes
done
S=''; P=''
for d in target/aar/*/; do
  [ -d "${d}res" ] && S="$S -S ${d}res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -1)"
done
A=''; [ -d src/main/assets ] && A='-A src/main/assets'
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S $A \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  --extra-packages "${P#:}" -F target/resources.ap_
# A skin for the tests: an apk holding only resources, as SkinManager loads them.
aapt package -f -M src/test/skin/AndroidManifest.xml -S src/test/skin/res \
  -I /usr/share/android-framework-res/framework-res.apk -F target/test-skin.apk
