#!/usr/bin/env bash
# Android build steps Maven has no plugin for (called by maven-antrun-plugin in generate-sources):
#  1. unpack each AAR copied by maven-dependency-plugin into target/aar/<name>/
#  2. put every AAR's classes.jar (and libs/*.jar) into target/classes (main) or target/test-classes (test)
#  3. aapt (aapt1; AAPT=aapt2 for aapt2): app res + every AAR's res -> target/resources.ap_, R.java for each library package
#  4. check the hand-written app R.java against aapt's, then drop aapt's app R.java
#  5. write com/android/tools/test_config.properties for Robolectric
# env: BASEDIR TARGET CLASSES TEST_CLASSES FRAMEWORK_RES APP_PACKAGE [AAPT=aapt|aapt2]
set -euo pipefail
: "${BASEDIR:?}" "${TARGET:?}" "${CLASSES:?}" "${TEST_CLASSES:?}" "${FRAMEWORK_RES:?}" "${APP_PACKAGE:?}"

extract() { # zip dest
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"
  else (cd "$2" && jar xf "$1"); fi
}

# 1 + 2
for scope in main test; do
  dest=$CLASSES; [ $scope = test ] && dest=$TEST_CLASSES
  for aar in "$TARGET"/aar-files/$scope/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir="$TARGET/aar/$scope/$name"
    rm -rf "$dir"; extract "$aar" "$dir"
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$j" ] && extract "$j" "$dest"
    done
  done
  rm -f "$dest/META-INF/MANIFEST.MF"
done

# aapt1 predates some values syntax that aapt2-era AARs use: rewrite it
#  <id name="x"/>  ->  <item type="id" name="x"/>   (aapt1: "Found tag id where item is expected")
for f in "$TARGET"/aar/main/*/res/values*/*.xml; do
  [ -f "$f" ] || continue
  sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)"[[:space:]]*></id>#<item type="id" name="\1"/>#g' "$f"
done

# 3
gen="$TARGET/generated-sources/aapt"
apk="$TARGET/resources.ap_"
libres=()
pkgs=()
for d in "$TARGET"/aar/main/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then libres+=("$d/res"); fi
  if [ -s "$d/R.txt" ]; then          # the library refers to its own R class
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
assets=(); [ -d "$BASEDIR/assets" ] && assets=(-A "$BASEDIR/assets")
rm -rf "$gen"; mkdir -p "$gen"
if [ "${AAPT:-aapt}" = aapt2 ]; then
  # aapt2 (also in Debian's aapt package): compile each res dir, link the app over the libraries
  flat="$TARGET/aapt2"; rm -rf "$flat"; mkdir -p "$flat"
  overlays=(); i=0
  for r in "${libres[@]}"; do
    i=$((i+1)); aapt2 compile --dir "$r" -o "$flat/lib$i.zip"; overlays+=(-R "$flat/lib$i.zip")
  done
  aapt2 compile --dir "$BASEDIR/res" -o "$flat/app.zip"
  aapt2 link --auto-add-overlay --manifest "$BASEDIR/AndroidManifest.xml" -I "$FRAMEWORK_RES" \
    --java "$gen" --extra-packages "$extra" "${assets[@]}" -o "$apk" "${overlays[@]}" -R "$flat/app.zip"
  ndirs=$(( ${#libres[@]} + 1 ))
else
  resargs=(-S "$BASEDIR/res")        # the first -S wins over the later ones
  for r in "${libres[@]}"; do resargs+=(-S "$r"); done
  aapt package -f -m --auto-add-overlay \
    -M "$BASEDIR/AndroidManifest.xml" "${resargs[@]}" "${assets[@]}" \
    -I "$FRAMEWORK_RES" -J "$gen" --extra-packages "$extra" -F "$apk"
  ndirs=$(( ${#resargs[@]} / 2 ))
fi

# 4
gen_r="$gen/${APP_PACKAGE//.//}/R.java"
hand_r="$BASEDIR/src/main/java/${APP_PACKAGE//.//}/R.java"
if [ -f "$hand_r" ]; then
  bad=0 cls=""
  while IFS= read -r line; do
    if [[ $line =~ class[[:space:]]+([A-Za-z_]+)[[:space:]]*\{ ]]; then cls=${BASH_REMATCH[1]}; fi
    if [[ $line =~ int[[:space:]]+([A-Za-z0-9_]+)[[:space:]]*=[[:space:]]*(0x[0-9a-fA-F]+) ]]; then
      name=${BASH_REMATCH[1]} want=${BASH_REMATCH[2],,}
      got=$(awk -v c="$cls" -v n="$name" '
        $0 ~ "class " c " *\\{" {inc=1; next}
        inc && $0 ~ /^    }/ {inc=0}
        inc && $0 ~ "int " n "=" {sub(/.*=/,""); sub(/;.*/,""); print tolower($0); exit}' "$gen_r")
      # a name that no resource defines (nothing uses it) is not linked: skip it
      if [ -n "$got" ] && [ "$got" != "$want" ]; then
        echo "R mismatch: R.$cls.$name is $want in $hand_r, aapt assigned $got" >&2
        bad=1
      fi
    fi
  done < "$hand_r"
  [ $bad = 0 ] || { echo "fix res/values/public.xml" >&2; exit 1; }
  rm -f "$gen_r"
fi

# 5  (Robolectric 4.18.1 reads android_merged_manifest, android_resource_apk, android_custom_package;
#     binary resources need android_resource_apk; assets travel inside the apk (aapt -A))
mkdir -p "$TEST_CLASSES/com/android/tools"
cat > "$TEST_CLASSES/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASEDIR/AndroidManifest.xml
android_resource_apk=$apk
android_custom_package=$APP_PACKAGE
PROPS
echo "android-prepare: ${AAPT:-aapt}: $ndirs res dirs linked; library R classes: $extra"
