#!/bin/bash
# Compile the app's res/ together with the res/ of every unpacked AAR (target/aar/NAME) with
# Debian's aapt2 against the API 29 framework-res.apk. aapt2, not aapt v1: the numeric ids that
# the code writes put anim at type 0x01, which aapt v1 keeps for attr. Writes
#   target/generated-sources/aapt  R.java of the manifest package and of EXTRA_PACKAGES (full R),
#                                  and of every AAR package (only its R.txt symbols)
#   target/android/resources.ap_   the resource apk that Robolectric loads
#   target/android/config/com/android/tools/test_config.properties  (put on the test class path)
# usage: aapt.sh BASEDIR [EXTRA_PACKAGES colon-separated]
set -euo pipefail
BASE=$1; EXTRA_APP=${2:-}
T=$BASE/target; OUT=$T/android; B=$BASE/build; FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt2 >/dev/null || { echo "aapt2 missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install android-framework-res" >&2; exit 1; }
mkdir -p "$OUT/config/com/android/tools"
[ -s "$OUT/fw-public.txt" ] || aapt dump resources "$FW" | sed -nE 's/^ +spec resource 0x01[0-9a-f]+ android:([a-z]+\/[A-Za-z0-9_.]+): flags=0x40000000.*/\1/p' | sort -u > "$OUT/fw-public.txt"
# copy, sanitize and compile the AAR resources only when the AARs or the sanitizer changed
STAMP=$( (ls -l --time-style=+%s "$T"/aar-files; md5sum "$B/sanitize.py" "$0") | md5sum | cut -d' ' -f1)
if [ "$(cat "$OUT/aar-res.stamp" 2>/dev/null)" != "$STAMP" ]; then
  rm -rf "$OUT/aar-res" "$OUT/flats"; mkdir -p "$OUT/aar-res" "$OUT/flats"
  for d in "$T"/aar/*/; do
    n=$(basename "$d"); mkdir -p "$OUT/aar-res/$n"
    [ -d "$d/res" ] && cp -r "$d/res" "$OUT/aar-res/$n/"
    for f in R.txt AndroidManifest.xml; do [ -f "$d/$f" ] && cp "$d/$f" "$OUT/aar-res/$n/"; done
  done
  python3 "$B/sanitize.py" "$OUT/aar-res" "$OUT/fw-public.txt"
  for d in "$OUT"/aar-res/*/res; do
    [ -n "$(ls -A "$d")" ] && aapt2 compile --dir "$d" -o "$OUT/flats/$(basename "$(dirname "$d")").zip"
  done
  echo "$STAMP" > "$OUT/aar-res.stamp"
fi
rm -f "$OUT/app.zip"; aapt2 compile --dir "$BASE/src/main/res" -o "$OUT/app.zip"
# aapt2 2.19 predates <queries> (API 30); it links a copy without them, Robolectric reads the real one
python3 -c 'import re,sys; sys.stdout.write(re.sub(r"<queries>.*?</queries>", "", open(sys.argv[1]).read(), flags=re.S))' \
  "$BASE/src/main/AndroidManifest.xml" > "$OUT/AndroidManifest.xml"
R_ARGS=(); for f in "$OUT"/flats/*.zip; do R_ARGS+=(-R "$f"); done
R_ARGS+=(-R "$OUT/app.zip")   # the last -R wins: the app overrides its libraries
run_aapt() { # $1 = R.java dir, $2 = extra packages, then extra args
  local gen=$1 extra=$2; shift 2
  aapt2 link -o "$OUT/resources.ap_" --manifest "$OUT/AndroidManifest.xml" -I "$FW" \
    --auto-add-overlay --no-version-vectors "$@" "${R_ARGS[@]}" \
    --java "$gen" ${extra:+--extra-packages "$extra"}
}
# pass 1: find the R.txt symbols the merged resources lack, and stub them
rm -rf "$OUT/gen1" "$OUT/stubs"; mkdir -p "$OUT/gen1" "$OUT/stubs/res/values"
run_aapt "$OUT/gen1" ""
python3 "$B/rstubs.py" "$OUT/aar-res" "$OUT/gen1" > "$OUT/stubs/res/values/stubs.xml"
aapt2 compile -o "$OUT/stubs" "$OUT/stubs/res/values/stubs.xml"
# pass 2: the real thing
GEN=$T/generated-sources/aapt; rm -rf "$GEN"; mkdir -p "$GEN"
run_aapt "$GEN" "$EXTRA_APP" -R "$OUT/stubs/values_stubs.arsc.flat"
APP_PKG=$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
python3 "$B/librjava.py" "$OUT/aar-res" "$GEN/${APP_PKG//.//}/R.java" "$GEN" "$APP_PKG:$EXTRA_APP"
cat > "$OUT/config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
PROPS
echo "aapt: $(find "$GEN" -name R.java | wc -l) R.java files, $(stat -c %s "$OUT/resources.ap_") byte resource apk"
