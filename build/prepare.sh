#!/bin/bash
# Unpacks the AARs' classes onto the class paths, makes R and the resource APK with Debian's aapt,
# the stand-in server's TLS keys, and Robolectric's test_config.properties. Argument: build dir.
set -euo pipefail
B=$1; ROOT=$(pwd); W=$B/aars/work
mkdir -p "$B/classes" "$B/test-classes/com/android/tools" "$B/generated-sources/r" "$B/stand-in" "$W"
RES=(); PACKAGES=()
for AAR in "$B"/aars/all/*.aar; do
  NAME=$(basename "$AAR" .aar); OUT=$B/classes
  [ -e "$B/aars/main/$NAME.aar" ] || OUT=$B/test-classes
  rm -rf "$W/$NAME"; mkdir -p "$W/$NAME"
  unzip -qo "$AAR" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$W/$NAME" 2>/dev/null || true
  for JAR in "$W/$NAME"/classes.jar "$W/$NAME"/libs/*.jar; do
    [ -f "$JAR" ] && unzip -qqo "$JAR" -x 'META-INF/MANIFEST.MF' -d "$OUT"
  done
  [ "$OUT" = "$B/classes" ] || continue
  PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$W/$NAME/AndroidManifest.xml" | head -1)")
  if [ -d "$W/$NAME/res" ]; then
    # aapt 1 reads neither <id name="x"/> in values nor API 31's android:lStar.
    find "$W/$NAME/res" -name '*.xml' -path '*values*' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' -e '/android:lStar/d' {} +
    RES+=(-S "$W/$NAME/res")
  fi
done
# aapt 1 knows manifest attributes up to API 29 only; the copy drops newer ones.
sed -e '/android:dataExtractionRules/d' src/main/AndroidManifest.xml > "$W/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$W/AndroidManifest.xml" --rename-manifest-package com.evtarix.app \
  -S src/main/res "${RES[@]}" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$B/generated-sources/r" --extra-packages "$(IFS=:; echo "${PACKAGES[*]}")" -F "$B/resources.ap_"
# The hand-written R (ids pinned by res/values/public.xml) stays the app's R.
rm -f "$B/generated-sources/r/dev/evtarix/nativeapp/R.java"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$B/resources.ap_
android_custom_package=dev.evtarix.nativeapp
PROPS
if [ ! -f "$B/stand-in/trust.p12" ]; then
  keytool -genkeypair -keystore "$B/stand-in/server.p12" -storetype PKCS12 -storepass standin -keypass standin \
    -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=app.mealtracker.example \
    -ext SAN=DNS:app.mealtracker.example,DNS:localhost,IP:127.0.0.1 >/dev/null 2>&1
  keytool -exportcert -keystore "$B/stand-in/server.p12" -storepass standin -alias standin -file "$B/stand-in/server.cer" >/dev/null 2>&1
  keytool -importcert -noprompt -keystore "$B/stand-in/trust.p12" -storetype PKCS12 -storepass standin \
    -alias standin -file "$B/stand-in/server.cer" >/dev/null 2>&1
fi
