#!/usr/bin/env bash
# The Android Gradle plugin's part of the build, for Maven: puts the AAR libraries' classes on the
# class path, makes R and the resource table from src/main/res and the AARs' resources with
# Debian's aapt2, and builds the NFC JNI library from src/main/cpp with gcc.
# Usage: scripts/android-build.sh <project dir>   (Maven runs it in generate-sources)
set -euo pipefail
base=$(cd "$1" && pwd); out=$base/target
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out/aar" "$out/res" "$out/classes" "$out/generated-sources/r" "$out/native"
mkdir -p "$out/aar" "$out/res" "$out/classes" "$out/generated-sources/r" "$out/native"

links=(); pkgs=()
for f in "$out"/aars/*.aar; do
  n=$(basename "$f" .aar); d=$out/aar/$n
  unzip -q -o "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$out/classes"
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    for r in "$d"/res/*-v*; do
      v=${r##*-v}
      if [[ $v =~ ^[0-9]+$ ]] && [ "$v" -gt 29 ]; then rm -rf "$r"; fi
    done
    aapt2 compile --dir "$d/res" -o "$out/res/$n.zip"
    links+=(-R "$out/res/$n.zip")
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ "$p" != androidx.cardview ] && pkgs+=("$p")
  fi
done

aapt2 compile --dir "$base/src/main/res" -o "$out/res/app.zip"
aapt2 link -o "$out/resources.apk" -I "$fw" --manifest "$base/src/main/AndroidManifest.xml" \
  --auto-add-overlay "${links[@]}" -R "$out/res/app.zip" --java "$out/generated-sources/r" \
  --custom-package com.solrelia.laundrycat --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
  -o "$out/native/liblaundroworks-nfc-lib.so" "$base"/src/main/cpp/*.c
