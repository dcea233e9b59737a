#!/usr/bin/env bash
# Run by Maven at generate-sources (pom.xml, exec-maven-plugin). Android's build tools are not in
# Maven, so this does their part:
#  1. copies src/main/java into target/src, less the files named in build/left-out.txt;
#  2. unpacks the classes of every AAR (target/aars, put there by maven-dependency-plugin) into
#     target/classes, and those of the test AARs into target/test-classes;
#  3. links src/main/res with each library's res by Debian's aapt into target/resources.ap_,
#     moves the arrays to R.java's type id (build/restype.py) and checks every id against R.java;
#  4. writes each library's R class into target/src, and the file that tells Robolectric where
#     the linked resources and the manifest are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# 1. sources
rm -rf $T/src && mkdir -p $T/src
sed 's/#.*//; s/[[:space:]]*$//; /^$/d' build/left-out.txt | sort -u > $T/left-out.sorted
(cd src/main/java && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's|^\./||' | sort) \
  | comm -23 - $T/left-out.sorted > $T/compiled.txt
tar -C src/main/java -cf - -T $T/compiled.txt | tar -C $T/src -xf -

# 2. AAR classes; each kotlin_module under its artifact's name, services files joined
unpack() { # aar, classes dir
  local aar=$1 out=$2 name dir
  name=$(basename "$aar" .aar); dir=$T/aar/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qq -o "$aar" -d "$dir" -x 'jni/*'
    touch "$dir/.done"
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qq -o "$jar" -d "$out" -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]  # 11: nothing but META-INF
    local meta; meta=$(mktemp -d)
    unzip -q -o "$jar" 'META-INF/*' -d "$meta" 2>/dev/null || true
    for m in "$meta"/META-INF/*.kotlin_module; do
      [ -f "$m" ] && mkdir -p "$out/META-INF" && cp "$m" "$out/META-INF/$name-$(basename "$m")"
    done
    if [ -d "$meta/META-INF/services" ]; then
      mkdir -p "$out/META-INF/services"
      for s in "$meta"/META-INF/services/*; do cat "$s" >> "$out/META-INF/services/$(basename "$s")"; echo >> "$out/META-INF/services/$(basename "$s")"; done
    fi
    rm -rf "$meta"
  done
}
rm -rf $T/classes/META-INF $T/test-classes/META-INF
mkdir -p $T/classes $T/test-classes
main_aars=$(ls $T/aars/main/*.aar)
for aar in $main_aars; do unpack "$aar" $T/classes; done
for aar in $T/aars/test/*.aar; do
  [ -f "$T/aars/main/$(basename "$aar")" ] || unpack "$aar" $T/test-classes
done

# 3. resources: the app's first, each library's as overlay
res_args=(-S src/main/res)
for aar in $main_aars; do
  dir=$T/aar/$(basename "$aar" .aar)
  [ -d "$dir/res" ] || continue
  if [ ! -f "$dir/.res-fixed" ]; then
    # aapt 1 doesn't know the <id name=".."/> shorthand.
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's/<id name="([^"]*)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' \
      {} +
    touch "$dir/.res-fixed"
  fi
  res_args+=(-S "$dir/res")
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
cp src/main/AndroidManifest.xml $T/AndroidManifest.xml
# Nor does it know the knownSigner protection flag (API 31): the copy it reads keeps signature alone.
sed -i 's/|knownSigner"/"/' $T/AndroidManifest.xml
for try in 1 2 3 4 5 6 7 8; do
  rm -rf $T/rtxt && mkdir -p $T/rtxt
  if aapt package -f --auto-add-overlay --no-crunch --no-version-vectors -M $T/AndroidManifest.xml \
      "${res_args[@]}" "${assets[@]}" -I $FRAMEWORK -F $T/resources.ap_ -J $T/rtxt --output-text-symbols $T/rtxt \
      2> $T/aapt.log; then break; fi
  # An attribute that framework-res (API 29) lacks is left out of the copies aapt reads, then again.
  newer=$(sed -nE -e "s/.*No resource identifier found for attribute '([^']*)' in package 'android'.*/\1/p" \
    -e 's/.*unable to find attribute android:([A-Za-z]+).*/\1/p' $T/aapt.log | sort -u)
  if [ -z "$newer" ] || [ $try = 8 ]; then cat $T/aapt.log >&2; exit 1; fi
  for attr in $newer; do
    grep -rlE "android:$attr\b" $T/AndroidManifest.xml $T/aar/*/res | xargs -r sed -i -E \
      -e "s/[[:space:]]*android:$attr=\"[^\"]*\"//g" -e "s/<attr name=\"android:$attr\"[^>]*\/>//g" \
      -e "s/<item name=\"android:$attr\">[^<]*<\/item>//g"
  done
done
python3 build/restype.py $T/resources.ap_ $T/rtxt/R.txt 0x1f 0x01
python3 build/rclasses.py $T/rtxt/R.txt $T/src $T/aar $main_aars

# 4. where Robolectric finds them
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=dev.localtype.launcher
PROPS
