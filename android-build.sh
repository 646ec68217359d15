#!/usr/bin/env bash
# Turns the AARs that Maven resolved into what javac, surefire and Robolectric need.
# Run by exec-maven-plugin (generate-sources) from the project directory:  bash android-build.sh <app.package> [build dir]
# Needs: aapt, android-framework-res, unzip (Debian packages), awk, sed.
#  (target/ below: the build directory, the second argument, target/ by default)
#  in : target/aar/main.list, target/aar/test.list  AAR paths, written by dependency:build-classpath (initialize)
#  out: target/classes       classes.jar (+ libs/*.jar) of every main AAR
#       target/test-classes  the same for test-only AARs (androidx.test:monitor from Robolectric)
#       target/generated-sources/r  R.java of the app (aapt) and of every library package (from its R.txt)
#       target/resources.ap_ compiled resources + manifest, read by Robolectric (binary resources mode)
#       target/test-classes/com/android/tools/test_config.properties  tells Robolectric where they are
set -euo pipefail
PKG="$1"
T="${2:-$PWD/target}"
FRAMEWORK_RES="${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
AAPT="${AAPT:-aapt}"
MANIFEST="$PWD/src/main/AndroidManifest.xml"
RES="$PWD/src/main/res"
ASSETS="$PWD/src/main/assets"
EXP="$T/aar/exploded"
GEN="$T/generated-sources/r"

# A new machine lacks Debian's aapt: install it when running as root (CI does), else say what is missing.
if ! command -v "$AAPT" >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FRAMEWORK_RES" ]; then
  if [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null; then
    echo "android-build.sh: installing aapt android-framework-res unzip"
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip >/dev/null
  fi
fi
for tool in "$AAPT" unzip awk; do
  command -v "$tool" >/dev/null || { echo "android-build.sh: $tool not found (apt-get install aapt android-framework-res unzip)" >&2; exit 1; }
done
[ -f "$FRAMEWORK_RES" ] || { echo "android-build.sh: $FRAMEWORK_RES missing (apt-get install android-framework-res)" >&2; exit 1; }

split() { tr ':' '\n' < "$1" | sed '/^$/d'; }
mapfile -t MAIN_AARS < <(split "$T/aar/main.list")
mapfile -t ALL_AARS < <(split "$T/aar/test.list")

# Nothing changed since the last run: do nothing (keeps javac's incremental build incremental).
STAMP="$T/aar/stamp"
KEY="$(cat "$T/aar/main.list" "$T/aar/test.list" "$0"; echo "$PKG $FRAMEWORK_RES")"
if [ -f "$STAMP" ] && [ "$(cat "$STAMP")" = "$KEY" ] && [ -f "$T/resources.ap_" ] \
   && [ -z "$(find "$MANIFEST" "$RES" $( [ -d "$ASSETS" ] && echo "$ASSETS") -newer "$STAMP" -print -quit)" ]; then
  echo "android-build.sh: up to date"; exit 0
fi

# Another set of AARs than last time: drop what the old set left in the class folders.
if [ -f "$T/aar/deps" ] && ! cmp -s "$T/aar/deps" <(cat "$T/aar/main.list" "$T/aar/test.list"); then
  echo "android-build.sh: dependencies changed, clearing target/classes and target/test-classes"
  rm -rf "$T/classes" "$T/test-classes" "$T/maven-status" "$GEN"
fi
cat "$T/aar/main.list" "$T/aar/test.list" > "$T/aar/deps"

rm -rf "$EXP" "$T/aar/rtxt"; mkdir -p "$EXP" "$T/aar/rtxt" "$T/classes" "$T/test-classes/com/android/tools"

# Resource XML that AGP/aapt2 writes into AARs but aapt 1 rejects, rewritten to the same resources:
#  values: <id name="x"/>                              -> <item type="id" name="x"/>
#  values: <attr format="float" name="android:alpha"/> -> <attr name="android:alpha"/> (a framework attr keeps the framework's format)
#  others: "@id/x" -> "@+id/x"  (aapt 1 rejects a reference to an id declared further down the file)
fix_res() {
  [ -d "$1/res" ] || return 0
  find "$1/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i \
    -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="android:\([^"]*\)"[[:space:]]*/>#<attr name="android:\1"/>#g' \
    -e 's#<attr name="android:\([^"]*\)" format="[^"]*"[[:space:]]*/>#<attr name="android:\1"/>#g'
  find "$1/res" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
}

unjar() { unzip -q -o "$1" -d "$2" || [ $? -eq 1 ]; }  # 1 = warning only (e.g. an empty classes.jar)

# target/aar/exploded/<last group segment>-<artifact>-<version>, e.g. fresco-soloader-2.6.0
xdir() { echo "$EXP/$(basename "$(dirname "$(dirname "$(dirname "$1")")")")-$(basename "$1" .aar)"; }

unpack() { # $1 = aar, $2 = where its classes go
  local aar="$1" dest="$2" dir j
  dir="$(xdir "$aar")"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  fix_res "$dir"
  if [ -f "$dir/classes.jar" ]; then unjar "$dir/classes.jar" "$dest"; fi
  for j in "$dir"/libs/*.jar; do if [ -f "$j" ]; then unjar "$j" "$dest"; fi; done
}

# Main AARs in Maven's order (a library before its dependencies): the app's res/ first, so that the
# app overrides libraries and a library overrides what it depends on (aapt: first -S wins).
RES_ARGS=(-S "$RES")
for aar in "${MAIN_AARS[@]}"; do
  unpack "$aar" "$T/classes"
  dir="$(xdir "$aar")"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then RES_ARGS+=(-S "$dir/res"); fi
  libpkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  # AARs carry no R class: collect the symbols each library package uses (its R.txt)
  if [ -n "$libpkg" ] && [ "$libpkg" != "$PKG" ] && [ -s "$dir/R.txt" ]; then cat "$dir/R.txt" >> "$T/aar/rtxt/$libpkg"; fi
done
for aar in "${ALL_AARS[@]}"; do
  printf '%s\n' "${MAIN_AARS[@]}" | grep -qxF "$aar" || unpack "$aar" "$T/test-classes"
done

ASSET_ARGS=(); if [ -d "$ASSETS" ]; then ASSET_ARGS=(-A "$ASSETS"); fi
rm -rf "$GEN.tmp"; mkdir -p "$GEN.tmp"
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN.tmp" --output-text-symbols "$T/aar" -F "$T/resources.ap_"

# One R class per library package with the app's final ids for the names in the library's R.txt
# (what AGP does; copying the app's whole R into every package, aapt --extra-packages, works too
# but gives javac ~40x more to compile).
for f in "$T/aar/rtxt"/*; do
  [ -e "$f" ] || continue
  lib="$(basename "$f")"
  mkdir -p "$GEN.tmp/${lib//.//}"
  awk -v pkg="$lib" '
    FNR == NR { k = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[k] = v; next }
    {
      k = $2 " " $3
      if (seen[k]++) next
      if (!(k in val)) next   # e.g. constraintlayout lists appcompat 1.2 symbols that 1.3 dropped
      if (!($2 in body)) order[++n] = $2
      body[$2] = body[$2] "    public static final " $1 " " $3 " = " val[k] ";\n"
    }
    END {
      print "/* generated by android-build.sh from R.txt */"
      print "package " pkg ";"
      print "public final class R {"
      for (i = 1; i <= n; i++) printf "  public static final class %s {\n%s  }\n", order[i], body[order[i]]
      print "}"
    }' "$T/aar/R.txt" "$f" > "$GEN.tmp/${lib//.//}/R.java"
done

# replace R.java files only when they changed, so javac is not made to recompile everything
mkdir -p "$GEN"
(cd "$GEN.tmp" && find . -name R.java) | while read -r f; do
  if ! cmp -s "$GEN.tmp/$f" "$GEN/$f"; then mkdir -p "$(dirname "$GEN/$f")"; cp "$GEN.tmp/$f" "$GEN/$f"; fi
done
(cd "$GEN" && find . -name R.java) | while read -r f; do [ -f "$GEN.tmp/$f" ] || rm -f "$GEN/$f"; done
rm -rf "$GEN.tmp"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
PROPS
echo "$KEY" > "$STAMP"
echo "android-build.sh: ${#MAIN_AARS[@]} AARs; R for $PKG and $(ls "$T/aar/rtxt" | wc -l) library packages"
