#!/usr/bin/env bash
# Run by Maven: unpacks the AARs, compiles the resources with aapt at the ids of R.java, and points
# Robolectric at them.
set -eu
t=$PWD/target
rm -rf "$t/gen" "$t/pub" && mkdir -p "$t/gen" "$t/pub/values" "$t/classes" "$t/test-classes/com/android/tools"
res=() pkgs=()
for a in "$t"/aar/*/*.aar; do
  d=${a%.aar} && rm -rf "$d" && mkdir "$d" && (cd "$d" && jar xf "$a")
  c=$t/classes && [[ $a == */test/* ]] && c=$t/test-classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$c" && jar xf "$j"); done
  if [ -d "$d/res" ] && [ "$c" = "$t/classes" ]; then
    sed -i 's/<id name=/<item type="id" name=/' "$d"/res/values*/*.xml 2>/dev/null || true
    res+=(-S "$d/res") pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
awk '/class/ { type = $5 } /static int/ { sub(/;/, "", $6); name = $4
  if (type == "style") gsub(/_/, ".", name)
  if (type == "id") print "<item type=\"id\" name=\"" name "\"/>"
  print "<public type=\"" type "\" name=\"" name "\" id=\"" $6 "\"/>" }' src/main/java/dev/gold/pocketssh/R.java |
  { echo '<resources>'; cat; echo '</resources>'; } > "$t/pub/values/public.xml"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res \
  -S "$t/pub" "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$t/gen" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/app.ap_"
rm "$t/gen/dev/gold/pocketssh/R.java"
javac -nowarn -d "$t/classes" $(find "$t/gen" -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=dev.gold.pocketssh\n' \
  "$t/app.ap_" "$PWD/src/main/AndroidManifest.xml" > "$t/test-classes/com/android/tools/test_config.properties"
