#!/usr/bin/env bash
# Android step of a plain Maven build (no Android Gradle plugin, no Android SDK).
# Run by exec-maven-plugin in generate-sources:  android-prepare.sh <app-package> <basedir> <build-dir>
#  1. unzips every AAR listed by dependency:build-classpath (target/aar-main.txt, target/aar-test.txt) and
#     puts its classes.jar (+ libs/*.jar) into target/classes (target/test-classes for test-only AARs);
#  2. runs Debian's aapt on the app's res/ + every AAR's res/ (overlays, in classpath order) -> R.java for the
#     app package and for every library package that has an R.txt (--extra-packages), and target/app.ap_;
#  3. writes com/android/tools/test_config.properties: Robolectric then loads target/app.ap_ (binary resources).
# Needs: apt-get install -y aapt android-framework-res unzip
set -euo pipefail

APP_PKG=$1
BASE=$2
OUT=$3
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
RES=$BASE/src/main/res
ASSETS=$BASE/src/main/assets
GEN=$OUT/generated-sources/aapt
APK=$OUT/app.ap_
STAMP=$OUT/aapt.stamp

command -v "$AAPT" >/dev/null || { echo "android-prepare: $AAPT missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-prepare: $FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }

# --- 1. AARs ----------------------------------------------------------------------------------------------
# unpack LIST CLASSES_DIR: unzips each AAR once into target/aar/<artifactId>-<version>/, prints those dirs
unpack() {
  local aar dir jar
  mkdir -p "$2"
  for aar in $(tr ':' ' ' < "$1"); do
    dir=$OUT/aar/$(basename "$aar" .aar)
    if [ ! -f "$dir/.unpacked" ] || [ "$aar" -nt "$dir/.unpacked" ]; then
      rm -rf "$dir" && mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
      done
      rm -f "$2/META-INF/MANIFEST.MF"
      # aapt (v1) knows neither <id name=".."/> nor a format= on android: attrs (both aapt2-era syntax)
      if [ -d "$dir/res" ]; then
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
          -e 's#<attr format="[^"]*" name="(android:[^"]*)"[[:space:]]*/>#<attr name="\1"/>#g' {} +
      fi
      touch "$dir/.unpacked"
    fi
    echo "$dir"
  done
}
LISTS=$(cat "$OUT/aar-main.txt" "$OUT/aar-test.txt")
if [ "$LISTS" != "$(cat "$OUT/aar/.lists" 2>/dev/null)" ]; then
  # first run, or the AAR set changed: drop what was unpacked from the previous set
  if [ -d "$OUT/aar" ]; then rm -rf "$OUT/classes" "$OUT/test-classes"; fi
  rm -rf "$OUT/aar" "$STAMP"
elif [ ! -d "$OUT/classes" ] || [ ! -d "$OUT/test-classes" ]; then
  rm -rf "$OUT/aar"
fi
mkdir -p "$OUT/aar" && printf '%s' "$LISTS" > "$OUT/aar/.lists"
MAIN_AARS=$(unpack "$OUT/aar-main.txt" "$OUT/classes")
unpack "$OUT/aar-test.txt" "$OUT/test-classes" >/dev/null

# --- 2. aapt -----------------------------------------------------------------------------------------------
INPUTS=("$MANIFEST" "$RES" "$OUT/aar-main.txt" "$0")
[ -d "$ASSETS" ] && INPUTS+=("$ASSETS")
if [ -f "$STAMP" ] && [ -f "$APK" ] && [ -z "$(find "${INPUTS[@]}" -newer "$STAMP" | head -1)" ]; then
  echo "android-prepare: resources up to date"
else
  RES_ARGS=(-S "$RES")          # first -S wins; the AARs follow as overlays (--auto-add-overlay)
  ASSET_ARGS=()
  [ -d "$ASSETS" ] && ASSET_ARGS+=(-A "$ASSETS")
  EXTRA=()
  for dir in $MAIN_AARS; do
    [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] && RES_ARGS+=(-S "$dir/res")
    [ -n "$(ls -A "$dir/assets" 2>/dev/null)" ] && ASSET_ARGS+=(-A "$dir/assets")
    if [ -s "$dir/R.txt" ]; then
      EXTRA+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
  # aapt (v1) rejects "@id/x" when x is declared ("@+id/x") later in an overlay's layout: declare all ids
  mkdir -p "$OUT/aapt-ids/values"
  {
    echo '<?xml version="1.0" encoding="utf-8"?><resources>'
    for ((i = 1; i < ${#RES_ARGS[@]}; i += 2)); do grep -rhoE '@\+id/[A-Za-z0-9_.]+' "${RES_ARGS[$i]}" || true; done \
      | sed 's#@+id/##' | sort -u | sed 's#.*#<item type="id" name="&"/>#'
    echo '</resources>'
  } > "$OUT/aapt-ids/values/ids.xml"
  RES_ARGS+=(-S "$OUT/aapt-ids")

  rm -rf "$GEN" && mkdir -p "$GEN"
  "$AAPT" package -f -m --auto-add-overlay \
    -M "$MANIFEST" "${RES_ARGS[@]}" ${ASSET_ARGS[@]+"${ASSET_ARGS[@]}"} \
    -I "$FRAMEWORK_RES" \
    -J "$GEN" --extra-packages "$(IFS=:; echo "${EXTRA[*]}")" \
    -F "$APK.tmp"
  mv "$APK.tmp" "$APK"
  touch "$STAMP"
  echo "android-prepare: $APK, R.java for $APP_PKG + ${#EXTRA[@]} library packages"
fi

# --- 3. Robolectric: read from the test classpath as com/android/tools/test_config.properties ---------------
mkdir -p "$OUT/test-classes/com/android/tools"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$APK
android_merged_manifest=$MANIFEST
android_custom_package=$APP_PKG
PROPS
