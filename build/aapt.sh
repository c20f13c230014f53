#!/usr/bin/env bash
# aapt.sh <basedir> <target>: unpack AARs; aapt -> R.java (app + AAR packages) + resource APK
set -euo pipefail
BASEDIR=$1; TARGET=$2
AAPT=${AAPT:-aapt}; JAR=${JAR:-jar}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
GEN=$TARGET/generated-sources/aapt; APK=$TARGET/app-resources.apk; MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
command -v "$AAPT" >/dev/null && [ -f "$FRAMEWORK_RES" ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }

for kind in main test; do
  rm -rf "$TARGET/aar/$kind-unpacked"; mkdir -p "$TARGET/aar/$kind-unpacked"
  for aar in "$TARGET/aar/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    d=$TARGET/aar/$kind-unpacked/$(basename "$aar" .aar); mkdir -p "$d"; (cd "$d" && "$JAR" xf "$aar")
  done
done

pkg_of() { tr '\n' ' ' < "$1" | sed -n 's/.*<manifest[^>]*[[:space:]]package="\([^"]*\)".*/\1/p'; }
app_pkg=$(pkg_of "$MANIFEST")
args=(-S "$BASEDIR/src/main/res"); pkgs=()          # app res first: first -S wins on conflicts
[ -d "$BASEDIR/src/main/assets" ] && args+=(-A "$BASEDIR/src/main/assets")
for d in "$TARGET"/aar/main-unpacked/*/; do
  d=${d%/}
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && args+=(-S "$d/res")
  [ -d "$d/assets" ] && [ -n "$(ls -A "$d/assets")" ] && args+=(-A "$d/assets")
  if [ -f "$d/AndroidManifest.xml" ]; then p=$(pkg_of "$d/AndroidManifest.xml"); [ -n "$p" ] && [ "$p" != "$app_pkg" ] && pkgs+=("$p"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

rm -rf "$GEN"; mkdir -p "$GEN"; rm -f "$APK"
"$AAPT" package -f -m --auto-add-overlay -M "$MANIFEST" -I "$FRAMEWORK_RES" "${args[@]}" \
  --extra-packages "$extra" -J "$GEN" -F "$APK"
echo "aapt: R for $app_pkg + $(echo "$extra" | tr ':' '\n' | wc -l) library packages; $APK"
