#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar: their classes go into target/classes (on both
# class paths), their resources with the app's manifest through Debian's aapt into R classes
# (target/generated-sources/r) and the resource apk that Robolectric reads (target/resources.apk).
set -e
cd target
[ resources.apk -nt ../src/main/AndroidManifest.xml ] && [ resources.apk -nt aar ] && exit 0
rm -rf res generated-sources/r && mkdir -p classes res generated-sources/r
packages= ; resdirs=
for aar in aar/*.aar; do
  name=$(basename "$aar" .aar)
  mkdir -p "res/$name" && (cd "res/$name" && jar xf "../../$aar")
  (cd classes && jar xf "../res/$name/classes.jar" && for lib in "../res/$name"/libs/*.jar; do
    [ ! -f "$lib" ] || jar xf "$lib"; done)
  [ -s "res/$name/R.txt" ] && packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "res/$name/AndroidManifest.xml")
  [ -d "res/$name/res" ] || continue
  # aapt v1 knows neither aapt2's <id name=".."/> nor the API 31 attribute android:lStar.
  find "res/$name/res" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' \
    -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|' -e 's| android:lStar="[^"]*"||' {} +
  resdirs="$resdirs -S res/$name/res"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -J generated-sources/r -F resources.apk \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${packages#:}" $resdirs
