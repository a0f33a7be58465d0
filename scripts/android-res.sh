#!/usr/bin/env bash
# Build step run by exec-maven-plugin at generate-sources (see pom.xml).
#   $1 = ${project.basedir}   $2 = framework-res.apk (aapt -I)
# Expects maven-dependency-plugin (copy-dependencies) to have copied every AAR to
#   target/aar/main/*.aar   (compile+runtime scope)
#   target/aar/test/*.aar   (test-only scope)
# Does:
#   0. unzip each AAR to target/aar-unpacked/{main,test}/<artifactId-version>/
#   1. unzip each AAR's classes.jar (+ libs/*.jar) into target/classes or target/test-classes
#   2. copy each AAR's res/ to target/aar-res/<name>/ (patched for aapt v1, see fix_res)
#   3. aapt v1: R.java for com.briderio.blurimagevideo + every AAR package (--extra-packages),
#      and a resources apk target/resources.ap_ (compiled manifest + resources.arsc + res/)
#   4. write target/test-classes/com/android/tools/test_config.properties for Robolectric
set -euo pipefail
BASE=${1:?basedir}
FW=${2:-/usr/share/android-framework-res/framework-res.apk}
T=$BASE/target
GEN=$T/generated-sources/r
MANIFEST=$BASE/src/main/AndroidManifest.xml

command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "framework-res.apk missing ($FW): apt-get install -y android-framework-res" >&2; exit 1; }

rm -rf "$T/aar-unpacked"
for a in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
  [ -f "$a" ] || continue
  scope=$(basename "$(dirname "$a")"); d=$T/aar-unpacked/$scope/$(basename "$a" .aar); mkdir -p "$d"
  rc=0; unzip -qo "$a" classes.jar 'libs/*' 'res/*' AndroidManifest.xml R.txt -d "$d" 2>/dev/null || rc=$?
  [ $rc -eq 0 ] || [ $rc -eq 11 ] || { echo "unzip $a failed ($rc)" >&2; exit 1; }  # 11 = some pattern matched nothing
done

unpack_classes() { # $1 = dir with unpacked AARs, $2 = destination class dir
  mkdir -p "$2"
  [ -d "$1" ] || return 0
  for d in "$1"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$2"
    done
  done
  return 0
}
unpack_classes "$T/aar-unpacked/main" "$T/classes"
unpack_classes "$T/aar-unpacked/test" "$T/test-classes"

# aapt v1 + Debian's framework-res.apk (API 29) cannot compile some newer library resources.
fix_res() { # $1 = res dir (a copy)
  # android:lStar (API 31) is unknown to API-29 framework-res. androidx.core >= 1.7 declares it in
  # declare-styleable ColorStateListItem and its code reads R.styleable.ColorStateListItem_android_lStar,
  # so deleting it gives NoSuchFieldError at run time. A local attr named android_lStar yields a field
  # with exactly that name (its value is just never set). Usages android:lStar="..." are dropped.
  { grep -rl 'android:lStar' "$1" || true; } | xargs -r sed -i \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#' -e '/android:lStar=/d'
  # <id name="x"/> shorthand (lifecycle/savedstate/activity) is aapt2-only -> <item type="id" .../>
  { grep -rl '<id name=' "$1" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
}

rm -rf "$T/aar-res" "$GEN"
mkdir -p "$T/aar-res" "$GEN"
RES=(-S "$BASE/src/main/res")
PKGS=()
for d in "$T"/aar-unpacked/main/*/; do
  name=$(basename "$d")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$T/aar-res/$name"
    fix_res "$T/aar-res/$name"
    RES+=(-S "$T/aar-res/$name")
  fi
  # every library whose R.txt is non-empty has code that uses <its package>.R
  if [ -n "$pkg" ] && [ -s "$d/R.txt" ]; then PKGS+=("$pkg"); fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")

aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" "${RES[@]}" \
  -I "$FW" \
  -J "$GEN" --extra-packages "$EXTRA" \
  -F "$T/resources.ap_"

CFG=$T/test-classes/com/android/tools
mkdir -p "$CFG"
cat > "$CFG/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
android_custom_package=com.briderio.blurimagevideo
PROPS
echo "android-res: R.java for com.briderio.blurimagevideo + ${#PKGS[@]} library packages, $(( ${#RES[@]} / 2 )) res dirs -> $T/resources.ap_"
