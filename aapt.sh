#!/bin/bash
# Unpacked AARs -> classes into target/(test-)classes, res linked by aapt v1, R.java for app + every library package.
set -euo pipefail
B=${1:?basedir}; T="$B/target"
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"
# 0. unzip each AAR copied by maven-dependency-plugin:copy-dependencies
rm -rf "$T/aar" "$T/aar-test"
for kind in main test; do
  out="$T/aar"; [ $kind = test ] && out="$T/aar-test"
  mkdir -p "$out"
  for a in "$T/aar-files/$kind"/*.aar; do [ -f "$a" ] || continue; n=$(basename "$a" .aar); unzip -qo "$a" -d "$out/$n"; done
done
# 1. library classes (classes.jar + libs/*.jar) -> output dirs
for d in "$T"/aar/*/; do
  for j in "$d"classes.jar "$d"libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
done
for d in "$T"/aar-test/*/; do
  [ -d "$d" ] || continue
  for j in "$d"classes.jar "$d"libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/test-classes"; done
done
rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"
# 1b. make aapt2-era values readable by aapt v1
for f in "$T"/aar/*/res/values*/*.xml; do
  [ -f "$f" ] || continue
  sed -i -E -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
            -e '/<attr [^>]*name="android:/ s# format="[^"]*"##' "$f"
done
# 1c. styleable entries naming android: attrs that the framework-res.apk (API 29) lacks (android:lStar, API 31)
#     become library-local attrs "android_X": the R.styleable field name (Styleable_android_X) stays the same.
aapt dump resources "$FW" 2>/dev/null | sed -n 's/.*spec resource 0x[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$T/fw-attrs.txt"
for f in "$T"/aar/*/res/values*/*.xml; do
  [ -f "$f" ] || continue
  for a in $(grep -o '<attr name="android:[A-Za-z0-9_]*"' "$f" | sed 's/.*android://; s/"//' | sort -u); do
    grep -qx "$a" "$T/fw-attrs.txt" && continue
    echo "aapt.sh: $f: android:$a not in framework-res -> local attr android_$a" >&2
    sed -i -E "s#<attr name=\"android:$a\"\s*/>#<attr name=\"android_$a\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>#g" "$f"
  done
done
# 2. aapt: app res first (highest priority), then every library res dir
sargs=(-S "$B/src/main/res"); pkgs=()
for d in "$T"/aar/*/; do
  m="$d"AndroidManifest.xml; [ -f "$m" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
  [ -d "$d"res ] && [ -n "$(ls -A "$d"res)" ] && sargs+=(-S "${d}res")
done
extra=$(IFS=:; echo "${pkgs[*]}")
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  ${extra:+--extra-packages "$extra"} \
  -M "$B/src/main/AndroidManifest.xml" "${sargs[@]}" \
  -I "$FW" -J "$T/generated-sources/r" -F "$T/resources.ap_"
