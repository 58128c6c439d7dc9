#!/usr/bin/env bash
# Maven's generate-sources step (see pom.xml): puts the AndroidX AARs' classes on the class path,
# compiles the app's and the libraries' resources with Debian's aapt into target/resources.ap_ for
# Robolectric, and compiles the libraries' R classes. The app's own R.java stays as committed.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$framework" ]; then
  sudo=""; [ "$(id -u)" = 0 ] || sudo=sudo
  $sudo apt-get update -qq
  DEBIAN_FRONTEND=noninteractive $sudo apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi

work=$target/aapt
rm -rf "$work"; mkdir -p "$work/aar" "$work/gen" "$target/classes" "$target/test-classes"

# Unpacks each AAR; its classes go to the output folder of its scope.
resources=(); packages=()
for scope in compile test; do
  out=$target/classes; [ "$scope" = test ] && out=$target/test-classes
  for aar in "$target/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$work/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    [ "$scope" = compile ] || continue
    if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
      # aapt1 (Android 10) reads neither <id/> items nor the API 31 attribute android:lStar.
      find "$dir/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' \
        -e 's#android:lStar#android_lStar#g' {} +
      resources+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done

# aapt1 rejects attributes newer than API 29; Robolectric reads activities, providers and the
# theme from this copy. Test libraries' activities (ui-test-manifest's ComponentActivity) join it.
activities=$(cat "$work"/aar/ui-test-manifest-*/AndroidManifest.xml 2>/dev/null | tr '\n' ' ' |
  grep -o '<activity[^>]*/>' || true)
sed -e 's/ android:dataExtractionRules="[^"]*"//' src/main/AndroidManifest.xml |
  awk -v extra="$activities" '/<\/application>/ { print "        " extra } { print }' > "$work/AndroidManifest.xml"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -I "$framework" \
  -M "$work/AndroidManifest.xml" -S src/main/res "${resources[@]}" \
  --extra-packages "$extra" -J "$work/gen" -F "$target/resources.ap_"

# The libraries read their own R classes at run time; the app's generated R.java is dropped.
rm -f "$work/gen/cn/minezo/qinghe/timer/R.java"
find "$work/gen" -name R.java > "$work/r-sources.txt"
javac -nowarn -d "$target/classes" @"$work/r-sources.txt"
