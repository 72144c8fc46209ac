#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the classes of the aars on the build's class path and makes R
# from src/main/res with aapt (Debian's aapt and android-framework-res, which .ci/run installs).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/generated-sources/r $t/aars/x
for aar in $t/aars/*.aar; do
  name=$(basename "$aar" .aar)
  rm -rf "$t/aars/x/$name" && mkdir -p "$t/aars/x/$name"
  (cd "$t/aars/x/$name" && jar xf "../../$name.aar")
done
# main code: the support library and PhotoView go into target/classes
for jar in $t/aars/x/support-v4-*/classes.jar $t/aars/x/support-v4-*/libs/*.jar $t/aars/x/library-*/classes.jar; do
  (cd $t/classes && jar xf "../../$jar")
done
rm -rf $t/classes/META-INF
# tests only: androidx.test monitor, on surefire's additional class path
cp $t/aars/x/monitor-*/classes.jar $t/aars/monitor-classes.jar
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
# the workspace viewer build (mvn -Pworkspace) lays its resources over src/main/res: the first -S wins
overlay=()
[ -n "${RES_OVERLAY:-}" ] && overlay=(-S "$RES_OVERLAY")
aapt package -f -m -J $t/generated-sources/r -M src/main/AndroidManifest.xml "${overlay[@]}" -S src/main/res "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ --custom-package com.garlalix.android.lib
# R.java of src/main/java is a reference copy kept out of the build (pom excludes); the generated R is
# compiled here, so that the compiler finds it in target/classes.
javac -nowarn -d $t/classes $t/generated-sources/r/com/garlalix/android/lib/R.java
