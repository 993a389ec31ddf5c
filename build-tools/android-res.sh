#!/bin/bash
# Called by maven-antrun-plugin (generate-sources) after maven-dependency-plugin copied the AAR files to
# $TARGET/aar-files/main/*.aar (compile/runtime scope) and $TARGET/aar-files/test/*.aar (test-only).
#  1. unzips each AAR to $TARGET/aar/<groupId.artifactId>/ and extracts its classes.jar (+ libs/*.jar) into
#     $TARGET/classes (main AARs) or $TARGET/test-classes (test AARs); those dirs are on Maven's classpaths
#  2. aapt2 compile (app res + every AAR res) + aapt2 link -> $TARGET/resources.ap_ and R.java files for the app
#     package and every library package with a non-empty R.txt (except PINNED_R_PACKAGES, checked in as source)
#  3. writes Robolectric's com/android/tools/test_config.properties into $TARGET/test-classes
set -euo pipefail
: "${AAPT2:=aapt2}" "${FRAMEWORK_RES:=/usr/share/android-framework-res/framework-res.apk}"
: "${BASEDIR:?}" "${TARGET:?}" "${APP_PACKAGE:?}"
# packages whose R classes are checked in as source (ids pinned via res/values/public.xml)
PINNED_R_PACKAGES="${PINNED_R_PACKAGES:-androidx.cardview androidx.navigation.common androidx.savedstate.ktx}"

AAR_DIR="$TARGET/aar"
GEN="$TARGET/generated-sources/r"
mkdir -p "$TARGET/classes" "$TARGET/test-classes/com/android/tools" "$TARGET/android-assets"

for scope in main test; do
  for f in "$TARGET/aar-files/$scope"/*.aar; do
    [ -f "$f" ] || continue
    n=$(basename "$f" .aar); d="$AAR_DIR/$scope/$n"
    [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$f" -d "$d"; }
  done
done
for d in "$AAR_DIR"/test/*/; do
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$TARGET/test-classes"; fi
done

FLAT="$TARGET/aapt2-flat"
rm -rf "$FLAT" "$GEN"; mkdir -p "$FLAT" "$GEN"
overlays=()
extra=(com.dranebex.ui)  # the chat SDK's R
for d in "$AAR_DIR"/main/*/; do
  d="${d%/}"; n=$(basename "$d")
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$TARGET/classes"; fi
  for j in "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$TARGET/classes"; fi; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    "$AAPT2" compile --dir "$d/res" -o "$FLAT/$n.zip"
    overlays+=(-R "$FLAT/$n.zip")
  fi
  # library needs an R class if its R.txt is non-empty
  if [ -s "$d/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    case " $PINNED_R_PACKAGES " in *" $pkg "*) ;; *) extra+=("$pkg");; esac
  fi
done
rm -f "$TARGET/classes/module-info.class" "$TARGET/classes/META-INF/MANIFEST.MF"
extra_csv=$(printf '%s\n' "${extra[@]}" | sort -u | paste -sd: -)

"$AAPT2" compile --dir "$BASEDIR/src/main/res" -o "$FLAT/app.zip"
# overlay semantics: the last -R wins, so libraries first (alphabetical; com.google.android.material after androidx.*), app last
"$AAPT2" link -o "$TARGET/resources.ap_" \
  -I "$FRAMEWORK_RES" \
  --manifest "$BASEDIR/src/main/AndroidManifest.xml" \
  --java "$GEN" \
  --extra-packages "$extra_csv" \
  --auto-add-overlay \
  "${overlays[@]}" -R "$FLAT/app.zip"

cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASEDIR/src/main/AndroidManifest.xml
android_resource_apk=$TARGET/resources.ap_
android_merged_assets=$TARGET/android-assets
android_custom_package=$APP_PACKAGE
PROPS
