#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class path (target/classes)
# and links the app's resources with theirs through Debian's aapt: R.java with final ids, target/resources.ap_.
set -eu
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar-unpacked" "$T/aar-classes" "$T/generated-sources/r"
mkdir -p "$T/aar-unpacked" "$T/aar-classes" "$T/classes" "$T/generated-sources/r"
res=() pkgs=()
for a in "$T"/aar/*.aar; do
  n=$(basename "$a" .aar)
  unzip -qo "$a" -d "$T/aar-unpacked/$n"
  [ -f "$T/aar-unpacked/$n/classes.jar" ] && unzip -qo "$T/aar-unpacked/$n/classes.jar" -d "$T/aar-classes"
  [ -d "$T/aar-unpacked/$n/res" ] && res+=(-S "$T/aar-unpacked/$n/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$T/aar-unpacked/$n/AndroidManifest.xml" | head -1)
  # androidx.cardview's R is the project's own file (src/main/java/androidx/cardview/R.java)
  [ -n "$p" ] && [ "$p" != androidx.cardview ] && pkgs+=("$p")
done
cp -r "$T/aar-classes/." "$T/classes/"
extra=$(IFS=:; echo "${pkgs[*]}")
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"
