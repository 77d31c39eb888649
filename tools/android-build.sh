#!/usr/bin/env bash
# Android build steps Maven cannot do by itself. Run by exec-maven-plugin in generate-sources,
# after maven-dependency-plugin copied the AARs to target/aar/main and target/aar/test.
#  1. unzip every AAR to target/aar/unpacked/{main,test}/<name>/
#  2. extract each AAR's classes.jar (and libs/*.jar) into target/classes (main) or
#     target/test-classes (test-only AARs), so compile, Kotlin and Surefire class paths see them
#  3. aapt (v1) package: app res + every AAR's res -> target/resources.ap_ and R.java for the
#     app packages and for every library package (AARs ship no R class); the R sources are
#     compiled here once into target/classes, and again only when the resources change
#  4. copy the manifest to target/AndroidManifest.xml for Robolectric
# Usage: android-build.sh <basedir> <build-dir> <extra-app-packages colon-separated>
set -euo pipefail

BASEDIR=$1
TARGET=$2
APP_EXTRA_PACKAGES=${3:-}
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_RES=$BASEDIR/src/main/res
APP_ASSETS=$BASEDIR/src/main/assets

if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK_RES" ]; then
  echo "android-build.sh: needs Debian's aapt and framework-res.apk:" >&2
  echo "  apt-get update && apt-get install -y aapt android-framework-res" >&2
  exit 1
fi

# Nothing to do when the AARs, the resources, the assets and the manifest are as last time
STAMP=$TARGET/android-build.stamp
HASH=$( (ls "$TARGET"/aar/main "$TARGET"/aar/test 2>/dev/null; cat "$0" "$BASEDIR/tools/aapt1-compat.py";
         find "$APP_RES" "$APP_ASSETS" "$MANIFEST" -type f 2>/dev/null | sort | xargs cat; true) | sha1sum | cut -d' ' -f1)
if [ -f "$STAMP" ] && [ "$(cat "$STAMP")" = "$HASH" ] && [ -f "$TARGET/resources.ap_" ] && [ -d "$TARGET/classes/androidx" ]; then
  echo "android-build.sh: resources unchanged"
  exit 0
fi

UNPACKED=$TARGET/aar/unpacked
rm -rf "$UNPACKED"
for scope in main test; do
  mkdir -p "$UNPACKED/$scope"
  [ -d "$TARGET/aar/$scope" ] || continue
  for aar in "$TARGET/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$UNPACKED/$scope/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
  done
done

# 2. classes
extract_classes() { # <unpacked-scope-dir> <dest>
  mkdir -p "$2"
  for jar in "$1"/*/classes.jar "$1"/*/libs/*.jar; do
    [ -e "$jar" ] || continue
    unzip -q -o "$jar" -d "$2" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*' 2>/dev/null || {
      rc=$?; [ $rc -eq 11 ] || { echo "unzip $jar failed ($rc)" >&2; exit 1; }; } # 11: nothing matched (empty jar)
  done
}
extract_classes "$UNPACKED/main" "$TARGET/classes"
extract_classes "$UNPACKED/test" "$TARGET/test-classes"

# 3. resources
RES_ARGS=(-S "$APP_RES")
ASSET_ARGS=()
[ -d "$APP_ASSETS" ] && ASSET_ARGS+=(-A "$APP_ASSETS")
PACKAGES=()
for dir in "$UNPACKED"/main/*/; do
  dir=${dir%/}
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES_ARGS+=(-S "$dir/res")
  fi
  [ -d "$dir/assets" ] && ASSET_ARGS+=(-A "$dir/assets")
  # every library package gets an R class, even without resources of its own
  pkg=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PACKAGES+=("$pkg")
done
EXTRA=$(printf '%s\n' "${PACKAGES[@]}" ${APP_EXTRA_PACKAGES//:/ } | sort -u | paste -sd: -)

# AARs built for aapt2 use syntax aapt v1 rejects: rewrite it (in the unpacked copy)
python3 "$BASEDIR/tools/aapt1-compat.py" "$UNPACKED"/main/*/res

GEN=$TARGET/generated-sources/r
rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m \
  --auto-add-overlay \
  --no-version-vectors \
  -M "$MANIFEST" \
  -I "$FRAMEWORK_RES" \
  "${RES_ARGS[@]}" \
  "${ASSET_ARGS[@]}" \
  -J "$GEN" \
  --extra-packages "$EXTRA" \
  --output-text-symbols "$TARGET" \
  -F "$TARGET/resources.ap_"

# R ids are constants that javac inlines: compile R here, and have Maven compile the own code anew
find "$GEN" -name '*.java' > "$TARGET/r-sources.txt"
javac -J-Xmx3g -nowarn -encoding UTF-8 --release 17 -d "$TARGET/classes" @"$TARGET/r-sources.txt"
rm -rf "$TARGET/maven-status" "$TARGET/kotlin-ic"

cp "$MANIFEST" "$TARGET/AndroidManifest.xml"
echo "$HASH" > "$STAMP"
echo "android-build.sh: $(ls "$UNPACKED/main" | wc -l) main AARs, $(ls "$UNPACKED/test" | wc -l) test AARs, R for $(echo "$EXTRA" | tr ':' '\n' | wc -l) extra packages"
