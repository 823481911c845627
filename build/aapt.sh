#!/bin/bash
# Unpacks the AARs that Maven copied to target/ and makes R and the resource apk with Debian's aapt.
# Usage: bash build/aapt.sh <framework-res.apk>
set -e
T=target
if [ -f $T/resources.ap_ ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml pom.xml -newer $T/resources.ap_)" ]; then
    exit 0
fi
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
res=()
pkgs=()
for a in $T/aars/*.aar $T/test-aars/*.aar; do
    d=$T/aar/$(basename $a .aar)
    mkdir -p $d
    unzip -qo $a -d $d
    out=$T/classes
    case $a in $T/test-aars/*) out=$T/test-classes ;; esac
    for j in $d/classes.jar $d/libs/*.jar; do
        if [ -f $j ]; then unzip -qo $j -d $out -x 'META-INF/*'; fi
    done
    if [ $out = $T/classes ]; then
        if [ -d $d/res ]; then res+=(-S $d/res); fi
        pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
    fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -M src/main/AndroidManifest.xml -I "$1" -J $T/generated-sources/r -F $T/resources.ap_ \
    -S src/main/res "${res[@]}"
