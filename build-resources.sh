#!/usr/bin/env bash
# What the Android Gradle plugin would do before compiling, run by Maven at generate-sources: puts
# each AAR's classes in target/classes, and has Debian's aapt make R for the app, for the second R
# package that AppStoreUtils.kt and FeaturesUtils.kt name, and for every AAR, all with the same ids,
# compiled into target/classes.
set -euo pipefail
out=target/aar
rm -rf "$out" target/generated-sources/r
mkdir -p "$out" target/classes target/generated-sources/r
res=()
pkgs=de.soft24hours.handbuch.arbeitsrecht.app
for aar in $(tr ':' ' ' < target/aars.txt); do
    d=$out/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
    done
    if [ -d "$d/res" ]; then
        # Debian's aapt 1 knows neither <id name=...> nor android:lStar.
        find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
        res+=(-S "$d/res")
    fi
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" \
    -J target/generated-sources/r -F target/resources.ap_
javac -nowarn -d target/classes $(find target/generated-sources/r -name R.java)
