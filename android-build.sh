#!/usr/bin/env bash
# The Android build steps that Maven has no plugin for; pom.xml runs this in generate-sources, after
# maven-dependency-plugin has copied the AARs to target/aars/<scope>. It unpacks the AARs' classes
# onto the class paths and their res/ beside ours, makes the resource table and every library's R
# with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/test-classes/com/android/tools" "$t/addon/res/values"
libs=() packages=()
for aar in "$t"/aars/*/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  case $aar in */test/*) classes=$t/test-classes ;; *) classes=$t/classes ;; esac
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do unzip -qo "$jar" -d "$classes"; done
  [ -d "$d/res" ] || continue
  # aapt knows the platform up to API 29: newer folders are left out.
  rm -rf "$d"/res/*-v[3-9][0-9]
  libs+=(-S "$d/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
find "$t/classes" "$t/test-classes" -name module-info.class -delete

# Newer syntax that aapt does not read, written the old way.
find "$t/aar" -path '*/res/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
  -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' -e 's/<attr format="[^"]*" \(name="android:\)/<attr \1/g' \
  -e 's/<dimen \(name="[^"]*"\)>\([0-9.]*%\)<\/dimen>/<item type="dimen" format="fraction" \1>\2<\/item>/g' {} +
find "$t/aar" -path '*/res/*' ! -path '*/res/values*' -name '*.xml' -exec sed -i 's#@id/#@+id/#g' {} +
material=$t/aar/material-1.12.0/res
perl -0 -i -pe 'BEGIN { local $/; open my $f, "<", shift; %m = <$f> =~ /<macro name="([^"]+)">([^<]*)</g }
  s/\@macro\/(\w+)/$m{$1}/g; s/\s*<macro [^>]*>[^<]*<\/macro>//g' \
  "$material/values/values.xml" $(grep -rl '@macro/\|<macro' "$material")

# The platform attributes newer than framework-res.apk that the resources use, at their real ids.
echo '<manifest package="android"/>' > "$t/addon/AndroidManifest.xml"
cat > "$t/addon/res/values/public.xml" <<'XML'
<resources>
  <attr name="dataExtractionRules" format="reference"/>
  <attr name="lStar" format="float"/>
  <public type="attr" name="dataExtractionRules" id="0x0101063e"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$t/addon/AndroidManifest.xml" -S "$t/addon/res" -F "$t/addon.apk"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -I "$t/addon.apk" \
  -S src/main/res "${libs[@]}" -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R.java is committed, with its ids pinned in res/values/public.xml.
rm "$t/generated-sources/r/com/talbeto/app/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.talbeto.app
PROPS
