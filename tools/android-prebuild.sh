#!/usr/bin/env bash
# Runs in generate-sources (via exec-maven-plugin) after dependency:copy-dependencies put every
# AAR in target/aar-files/. Unzips them to target/aars/<artifactId>-<version>/ and does what AGP would:
#  1. merges every AAR's classes.jar (+ libs/*.jar) into target/aar-classes (put on kotlinc/surefire classpaths)
#  2. runs Debian's aapt (1:10.0.0+r36) once over app res + every AAR's res: R.java for the app package and
#     (--extra-packages) for every library package, and a resources APK for Robolectric
#  3. writes target/test-classes/com/android/tools/test_config.properties for Robolectric
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; AARS=$T/aars; FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-classes $T/generated-sources/r $T/android; mkdir -p $T/aar-classes $T/generated-sources/r $T/android/libres
rm -rf $AARS; mkdir -p $AARS
for f in $T/aar-files/*.aar; do
  unzip -qo "$f" -d $AARS/$(basename "$f" .aar) -x 'jni/*' 'proguard.txt' 'lint.jar' 'public.txt' 'annotations.zip' 'META-INF/*' 2>/dev/null || true
done
pkgs=(); resargs=()
for d in $AARS/*/; do
  n=$(basename $d)
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/aar-classes -x 'META-INF/MANIFEST.MF' 'module-info.class' 2>/dev/null || true
  for j in $d/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/aar-classes -x 'META-INF/MANIFEST.MF' 2>/dev/null || true; done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then
    # aapt 10 knows framework attrs only up to API 29: drop references to newer android: attrs
    cp -r $d/res $T/android/libres/$n
    grep -rlE 'android:(lStar|[a-zA-Z]+)' $T/android/libres/$n >/dev/null 2>&1 || true
    find $T/android/libres/$n -name '*.xml' -exec sed -i -E '/<attr name="android:lStar"\s*\/>/d; /<item name="android:lStar">/d; s@<id name="([^"]+)"\s*/>@<item type="id" name="\1"/>@g' {} +
    resargs+=(-S $T/android/libres/$n)
  fi
  [ -s $d/R.txt ] && [ -n "$pkg" ] && pkgs+=("$pkg")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx com.obvivo.app | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${resargs[@]}" \
  -I $FW -J $T/generated-sources/r --extra-packages "$extra" \
  -F $T/android/resources.ap_
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/android/resources.ap_
android_custom_package=com.obvivo.app
P
echo "android-prebuild: $(ls $AARS | wc -l) AARs, $(echo "$extra" | tr ':' '\n' | wc -l) library R packages"
