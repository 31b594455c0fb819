#!/bin/bash
# Run by Maven at initialize: puts the flat Android dependency closure (libs.txt, test-libs.txt)
# on the class paths, makes R for the libraries with aapt and tells Robolectric where the app is.
set -e
cd "$(dirname "$0")"
T=$PWD/target
fetch() { # list file, classes dir
  d=$T/deps/${1%.txt}
  mkdir -p $d/aar $2
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
    while IFS=: read g a v t; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done < $1
    echo '</dependencies></project>'; } > $d/pom.xml
  mvn -B -q -f $d/pom.xml dependency:copy-dependencies -DoutputDirectory=$d/lib
  for f in $d/lib/*; do
    j=$f
    if [[ $f == *.aar ]]; then x=$d/aar/$(basename $f .aar); unzip -qo $f -d $x; j="$x/classes.jar $(echo $x/libs/*.jar)"; fi
    for k in $j; do [ ! -f $k ] || unzip -qo $k -x module-info.class 'META-INF/versions/*' -d $2 2>/dev/null || [ $? = 11 ]; done
  done
}
if [ ! -f $T/deps/ok ]; then
  fetch libs.txt $T/classes
  fetch test-libs.txt $T/test-classes
  touch $T/deps/ok
fi
S= P=
for x in $T/deps/libs/aar/*; do
  P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $x/AndroidManifest.xml)
  [ -d $x/res ] || continue
  S="$S -S $x/res"
  sed -i -e 's/<id name=/<item type="id" name=/' -e '/"android:lStar"/d' $x/res/values/values.xml 2>/dev/null || true
done
rm -rf $T/gen && mkdir -p $T/gen
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${P#:} -J $T/gen -F $T/resources.ap_
rm $T/gen/com/raldevex/vpn/R.java
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
c=$T/test-classes/com/android/tools
mkdir -p $c
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.raldevex.vpn\n' \
  $PWD/src/main/AndroidManifest.xml $T/resources.ap_ > $c/test_config.properties
