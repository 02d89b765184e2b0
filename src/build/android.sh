#!/usr/bin/env bash
# Runs in generate-sources. Does by hand what the Android Gradle plugin does for unit tests:
#  1. unpack each AAR listed in target/aars-all.txt; put its classes.jar (and libs/*.jar) onto the
#     class path by extracting them into target/classes (test-only AARs into target/test-classes);
#  2. compile src/main/res with every AAR's and npm library's res/ into one resource apk with aapt,
#     and write R.java (constant ids) for the app and each library package whose R is not committed.
# args: BUILD_DIR AARS_DIR OUT_DIR FRAMEWORK_RES_APK MANIFEST APP_RES NODE_MODULES
set -euo pipefail
BUILD=$1; AARS=$2; OUT=$3; FW=$4; MANIFEST=$5; APPRES=$6; NPM=$7
rm -rf "$AARS" "$OUT"; mkdir -p "$AARS" "$OUT/libres" "$OUT/gen" "$BUILD/classes" "$BUILD/test-classes"
S=(); P=()
# Library R classes the first commit holds stay; aapt makes none for their packages.
COMMITTED=" androidx.coordinatorlayout androidx.recyclerview im.shimo.react.prompt com.fendenex.shortcuts com.brinevan.downloadmanager "
# aars-main.txt: compile+runtime scope AARs; aars-all.txt: also test scope (test-only = not in main)
mapfile -t ALL < <(tr : "\n" < "$BUILD/aars-all.txt")
MAIN=":$(cat "$BUILD/aars-main.txt"):"
for aar in "${ALL[@]}"; do
  n=$(basename "$aar" .aar); d="$AARS/$n"; mkdir -p "$d"
  unzip -q -o "$aar" -x 'jni/*' 'prefab/*' -d "$d"
  testonly=true; [[ "$MAIN" == *":$aar:"* ]] && testonly=false
  dest="$BUILD/classes"; $testonly && dest="$BUILD/test-classes"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -x 'META-INF/*' -d "$dest"
  done
  $testonly && continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -s "$d/R.txt" ] && [[ "$COMMITTED" != *" $pkg "* ]]; then P+=("$pkg"); fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then cp -r "$d/res" "$OUT/libres/$n"; S+=(-S "$OUT/libres/$n"); fi
done
# npm libraries compiled from source: their res and R
for lib in react-native-webview react-native-bootsplash react-native-pip-android; do
  a="$NPM/$lib/android/src/main"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$a/AndroidManifest.xml" | head -1); P+=("$pkg")
  # the BuildConfig Gradle generates for a library (old architecture, release)
  mkdir -p "$OUT/gen/${pkg//.//}"
  printf 'package %s;\n\npublic final class BuildConfig {\n  public static final boolean DEBUG = false;\n  public static final String LIBRARY_PACKAGE_NAME = "%s";\n  public static final String BUILD_TYPE = "release";\n  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;\n}\n' "$pkg" "$pkg" > "$OUT/gen/${pkg//.//}/BuildConfig.java"
  if [ -d "$a/res" ]; then cp -r "$a/res" "$OUT/libres/$lib"; S+=(-S "$OUT/libres/$lib"); fi
  # their sources, old architecture (compiled from a copy: see the webview mend below)
  mkdir -p "$OUT/src/$lib"; cp -r "$a/java/." "$OUT/src/$lib/"
  [ -d "$a/../oldarch" ] && cp -r "$a/../oldarch/." "$OUT/src/$lib/"
done
# android-all holds WebChromeClient's hidden public openFileChooser, which the SDK's stubs do not:
# the webview's protected method of that name must be public to compile against it.
sed -i 's/protected void openFileChooser(/public void openFileChooser(/' "$OUT/src/react-native-webview/com/reactnativecommunity/webview/RNCWebChromeClient.java"
# a library's public.xml (aapt2's, without ids) only marks its API; aapt v1 would read it as pins
rm -f "$OUT"/libres/*/values/public.xml
# framework-res.apk (API 29) lacks the API 30/31 attributes and values of bootsplash's values-v30/v31
rm -rf "$OUT"/libres/react-native-bootsplash/values-v3[01]
# aapt (v1) does not know aapt2's <id name="x"/> shorthand
grep -rlZ '<id ' "$OUT/libres" | xargs -0 -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g'
# Debian's framework-res.apk is API 29 and lacks android:lStar (API 31), used by androidx.core's
# ColorStateListItem; a local attr keeps the R field name ColorStateListItem_android_lStar.
find "$OUT/libres" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i 's#<attr name="android:lStar"/>#<attr format="float" name="android_lStar"/>#'
EXTRA=$(IFS=:; echo "${P[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FW" -S "$APPRES" -A "$APPRES/../assets" "${S[@]}" \
  --extra-packages "$EXTRA" -J "$OUT/gen" -F "$OUT/resources.ap_"
echo "android.sh: $(ls "$AARS" | wc -l) AARs, $(ls "$OUT/libres" | wc -l) res dirs, R classes for: $EXTRA"
