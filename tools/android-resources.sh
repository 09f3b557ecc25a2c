#!/bin/sh
# Maven puts no AAR on a class path: this unpacks the classes of the main AARs
# into target/classes and of the test AARs into target/test-classes, then aapt makes R for the app's
# package and for each main AAR's package, and the resource table that Robolectric reads.
# Arguments: the framework-res.apk to link against, and the folder for the generated R sources.
set -e
t=target; mkdir -p $t/aar $t/classes $t/test-classes "$2"; pkgs=''; res=''
for a in $t/aars/main/*.aar $t/aars/test/*.aar; do
  d=$t/aar/$(basename $a .aar); out=$t/classes
  case $a in */test/*) out=$t/test-classes;; esac
  rm -rf $d; unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $out -x 'META-INF/*'; done
  [ $out = $t/classes ] || continue
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  if [ -d $d/res ]; then
    # aapt v1 takes no <id name=...> in values
    find $d/res -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res="$res -S $d/res"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$1" -S src/main/res $res \
  --extra-packages ${pkgs#:} -J "$2" -F $t/resources.ap_
