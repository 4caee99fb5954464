#!/bin/bash
# Builds as Android's Gradle would, then runs Maven: ./android.sh test
set -e
mvn -q dependency:copy-dependencies -DincludeTypes=aar -DoutputDirectory=target/aar
cd target
[ -d package ] || tar xzf $(npm pack -q @capacitor/android@7.6.10)
c=package/capacitor/src/main
res="-S ../src/main/res -S $c/res"
for a in aar/*.aar; do
  d=${a%.aar}
  unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d classes
  [ -d $d/res ] && res="$res -S $d/res"
done
sed -i 's/<id name=/<item type="id" name=/' aar/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml $res -A ../src/main/assets -A $c/assets \
  -J $c/java -F app.apk -I /usr/share/android-framework-res/framework-res.apk --custom-package com.getcapacitor.android \
  --extra-packages $(sed -n 's/.*package="\([^"]*\)".*/\1/p' aar/*/AndroidManifest.xml | paste -sd:)
cd ..
mvn "$@"
