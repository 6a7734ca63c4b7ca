#!/bin/sh
# Unpacks the AAR libraries (classes into target/classes, res/ for aapt) and compiles the
# resources with Debian's aapt into target/resources.ap_ and the R classes (app.R and one per
# library package) in target/generated-sources/r.
set -e
rm -rf target/src target/aar target/generated-sources/r
mkdir -p target/aar target/classes target/generated-sources/r
(cd target/monitor && unzip -q -o monitor-1.8.0.aar classes.jar)
dirs=""
packages=""
for aar in target/aars/*.aar; do
  name=$(basename "$aar" .aar)
  out=target/aar/$name
  mkdir -p "$out"
  unzip -q -o "$aar" -d "$out"
  if [ -f "$out/classes.jar" ]; then
    (cd target/classes && unzip -q -o "../aar/$name/classes.jar")
  fi
  # support-compat's res defines androidx core's font attrs again with another format; the
  # classes that material-dialogs loads from it read none of its resources.
  case $name in support-compat-*) rm -rf "$out/res" ;; esac
  if [ -d "$out/res" ] && [ -n "$(ls "$out/res")" ]; then
    python3 scripts/fix_aar_res.py "$out/res"
    dirs="$dirs -S $out/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)
    packages="$packages${packages:+:}$pkg"
  fi
done
aapt package -f -m --auto-add-overlay --custom-package app --extra-packages "$packages" \
  -J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $dirs \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
