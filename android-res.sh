#!/usr/bin/env bash
# Unpacks the AARs that dependency:copy-dependencies left in target/aar: their classes go to
# target/classes, their res (rewritten for aapt v1) and packages feed aapt, which writes the
# resource table for Robolectric and the R classes of the library packages.
set -euo pipefail
t=target
rm -rf $t/classes $t/aarx $t/r
mkdir -p $t/classes $t/r $t/aarx
res=() pkgs=()
for a in $t/aar/*.aar; do
  d=$t/aarx/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $t/classes
  done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] && res+=(-S "$d/res")
done
rm -rf $t/classes/META-INF/versions $t/classes/module-info.class $t/aarx/*/res/*-v3[0-9]*
find $t/aarx -path '*/res/*' -name '*.xml' -exec perl -pi -e '
  s/<attr name="android:lStar"\s*\/>/<attr name="android_lStar" format="float"\/>/g;
  s/<id name=/<item type="id" name=/g;
  s/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="$1"/g;
  s/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="$1"/g;
  s/<dimen name="([^"]*)">([^<]*%)<\/dimen>/<item type="dimen" format="fraction" name="$1">$2<\/item>/g;
  s/"\@id\//"\@+id\//g' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ -J $t/r \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
rm $t/r/my/com/cyvaria/picker/R.java
