#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml): unpacks the .aar dependencies that Maven copied to
# target/aar/main and target/aar/test, puts their classes into target/classes and
# target/test-classes, makes R.java and the resource apk with Debian's aapt, and writes the
# test_config.properties through which Robolectric finds the manifest and the resources.
# Arguments: the framework-res.apk to link against, the R.java folder, the folder for
# com/android/tools/test_config.properties.
set -euo pipefail
framework=$1 rdir=$2 configdir=$3
aars=target/aar out=target/robolectric
mkdir -p target/classes target/test-classes target/assets "$rdir" "$configdir/com/android/tools" "$out"

# explode SCOPE CLASSES: each aar into its own folder; its jars into CLASSES.
explode() {
  local a d j
  for a in "$aars/$1"/*.aar; do
    d=$aars/x/$(basename "$a" .aar)
    # test scope lists the main aars too: those are on the classpath already
    [ "$1" = test ] && [ -f "$aars/main/$(basename "$a")" ] && continue
    mkdir -p "$d"
    (cd "$d" && jar xf "$OLDPWD/$a")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && (cd "$2" && jar xf "$OLDPWD/$j")
    done
  done
  rm -rf "$2/META-INF"
}
explode main target/classes
explode test target/test-classes

res=() packages=com.kakao.adfit.ads
for a in "$aars"/main/*.aar; do
  d=$aars/x/$(basename "$a" .aar)
  [ -d "$d/res" ] && res+=(-S "$d/res")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I "$framework" -S src/main/res "${res[@]}" -A target/assets -J "$rdir" \
  --extra-packages "$packages" -F "$out/resources.ap_"

cat > "$configdir/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/target/assets
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=view.Ddaycounter.SangGeon.Cauly
PROPS
