#!/usr/bin/env bash
# The Android steps Maven has no plugin for, run by exec-maven-plugin:
#   main: copy the sources to build (src/main/java minus unbuilt-sources.txt), put the AARs' classes
#         into target/classes, link the resources with Debian's aapt2 and write the R classes, and
#         write Robolectric's test_config.properties, and make the platform stand-in's https key.
#   test: put the test-only AARs' classes into target/test-classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
A=$T/android
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

sources() {
  rm -rf $T/sources
  mkdir -p $T/sources
  cp -r src/main/java/. $T/sources/
  { grep -v '^\s*#' unbuilt-sources.txt || true; } | { grep -v '^\s*$' || true; } | while read -r f; do rm -f "$T/sources/$f"; done
}

# unzip each AAR of a class-path file once; put its classes.jar and libs/*.jar into a classes folder
unpack() {
  local list=$1 into=$2
  mkdir -p "$into" $T/aar/x
  tr ':' '\n' < "$list" | grep '\.aar$' | while read -r aar; do
    local name d
    name=$(basename "$aar" .aar)
    d=$T/aar/x/$name
    if [ ! -f "$d/.done" ]; then
      rm -rf "$d"; mkdir -p "$d"
      unzip -q -o "$aar" -d "$d"
      touch "$d/.done"
    fi
    if [ ! -f "$into/.aar-$name" ]; then
      for j in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$j" ] && { unzip -q -o "$j" -d "$into" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' || [ $? = 11 ]; }
      done
      touch "$into/.aar-$name"
    fi
  done
}

# android ids that android-all 15 has and framework-res.apk (API 29) lacks, in a package "android"
shim() {
  [ -f $A/shim.apk ] && return
  local jar s=$A/shim
  jar=$(cat $T/aar/android-all.txt)
  rm -rf $s; mkdir -p $s/res/values
  aapt2 dump resources $FRAMEWORK 2>/dev/null | awk '$1=="resource"{split($3,a,"/"); sub(/^android:/,"",a[1]); print a[1]"/"a[2]}' | sort -u > $s/have.txt
  {
    echo '<?xml version="1.0" encoding="utf-8"?><resources>'
    for type in attr color dimen; do
      javap -constants -cp "$jar" "android.R\$$type" | sed -n 's/.*public static final int \([A-Za-z0-9_]*\) = \(-\?[0-9]*\);.*/\1 \2/p' |
      while read -r name id; do
        grep -qx "$type/$name" $s/have.txt && continue
        case $type in
          attr) echo "<attr name=\"$name\" format=\"reference|string|color|dimension|boolean|integer|float|fraction\"/>";;
          color) echo "<color name=\"$name\">#ff000000</color>";;
          dimen) echo "<dimen name=\"$name\">0dp</dimen>";;
        esac
        printf '<public type="%s" name="%s" id="0x%08x"/>\n' "$type" "$name" "$id"
      done
    done
    echo '</resources>'
  } > $s/res/values/shim.xml
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $s/AndroidManifest.xml
  aapt package -f -x -M $s/AndroidManifest.xml -S $s/res -F $A/shim.apk
}

# R.java of one package from the linked R.txt, holding the names the library's own R.txt lists
library_r() {
  local pkg=$1 lib_rtxt=$2
  local out=$T/generated-sources/r/${pkg//.//}
  mkdir -p "$out"
  awk -v pkg="$pkg" '
    FNR==NR { want[$2" "$3]=1; next }
    (($2" "$3) in want) { line[$2]=line[$2] "\n" $0 }
    END {
      print "package " pkg ";\npublic final class R {"
      for (t in line) {
        print "  public static final class " t " {"
        n=split(line[t], ls, "\n")
        for (i=1;i<=n;i++) if (ls[i]!="") {
          split(ls[i], f, " ")
          if (f[1]=="int[]") { v=ls[i]; sub(/^[^{]*/, "", v); print "    public static final int[] " f[3] " = " v ";" }
          else print "    public static final int " f[3] " = " f[4] ";"
        }
        print "  }"
      }
      print "}"
    }' "$lib_rtxt" $A/R.txt > "$out/R.java"
}

resources() {
  mkdir -p $A/flat $T/generated-sources/r
  shim
  local inputs=()
  # lowest priority first: the class path reversed, the app last
  for aar in $(tr ':' '\n' < $T/aar/runtime.txt | grep '\.aar$' | tac); do
    local name d
    name=$(basename "$aar" .aar); d=$T/aar/x/$name
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
    [ -f $A/flat/$name.zip ] || aapt2 compile --dir "$d/res" -o $A/flat/$name.zip
    inputs+=(-R $A/flat/$name.zip)
  done
  rm -f $A/flat/app.zip
  aapt2 compile --dir src/main/res -o $A/flat/app.zip
  local assets=()
  [ -d src/main/assets ] && assets=(-A src/main/assets)
  rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r
  aapt2 link -o $A/resources.ap_ -I $FRAMEWORK -I $A/shim.apk --manifest src/main/AndroidManifest.xml \
    --min-sdk-version 21 --target-sdk-version 34 --auto-add-overlay "${inputs[@]}" -R $A/flat/app.zip "${assets[@]}" \
    --java $T/generated-sources/r --output-text-symbols $A/R.txt
  for aar in $(tr ':' '\n' < $T/aar/runtime.txt | grep '\.aar$'); do
    local d pkg
    d=$T/aar/x/$(basename "$aar" .aar)
    [ -s "$d/R.txt" ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && [ ! -f "$T/generated-sources/r/${pkg//.//}/R.java" ] && library_r "$pkg" "$d/R.txt"
  done
  true
}

test_config() {
  local dir=$T/test-classes/com/android/tools
  mkdir -p $dir
  cat > $dir/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$A/resources.ap_
android_custom_package=net.netzindianer.lr
EOF
}

# the platform stand-in's key for its https listener (stubs/server), and a trust store with its
# certificate for the JVM that runs the app
keys() {
  [ -f $T/stand-in-trust.jks ] && return
  rm -f $T/stand-in.jks $T/stand-in.crt
  keytool -genkeypair -keystore $T/stand-in.jks -storepass changeit -keypass changeit -alias stand-in -keyalg RSA \
    -validity 3650 -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 2>/dev/null
  keytool -exportcert -keystore $T/stand-in.jks -storepass changeit -alias stand-in -file $T/stand-in.crt 2>/dev/null
  keytool -importcert -noprompt -keystore $T/stand-in-trust.jks -storepass changeit -alias stand-in -file $T/stand-in.crt 2>/dev/null
}

case "${1:-main}" in
  main) sources; unpack $T/aar/runtime.txt $T/classes; resources; test_config; keys;;
  test)
    tr ':' '\n' < $T/aar/runtime.txt | sort > $T/aar/runtime.sorted
    tr ':' '\n' < $T/aar/test.txt | sort | comm -23 - $T/aar/runtime.sorted | paste -sd: > $T/aar/test-only.txt
    unpack $T/aar/test-only.txt $T/test-classes;;
esac
