#!/bin/sh
# Unpacks the AARs that copy-dependencies left in target/aar-main and target/aar-test into the class
# folders, compiles the manifest and resources with theirs through Debian's aapt, and tells Robolectric
# where the result is. The checked-in R.java stays the app's R; aapt's copy of it is dropped.
set -e
t=target
recursos=""
pacotes=""
for a in $t/aar-main/*.aar $t/aar-test/*.aar; do
    d=${a%.aar}
    rm -rf "$d"
    unzip -qo "$a" -d "$d"
    case $a in */aar-main/*) out=$t/classes ;; *) out=$t/test-classes ;; esac
    mkdir -p $out
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d $out
    done
    if [ -d "$d/res" ]; then
        # aapt v1 reads ids declared as <item type="id">, not as the newer <id> tag
        find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
        recursos="$recursos -S $d/res"
    fi
    pacotes="$pacotes:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $recursos \
    -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ \
    -J $t/generated-sources/r --extra-packages "${pacotes#:}"
rm -f $t/generated-sources/r/br/com/midalix/jcameraapp/R.java
config=$t/test-classes/com/android/tools
mkdir -p $config
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=br.com.midalix.jcameraapp\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $config/test_config.properties
