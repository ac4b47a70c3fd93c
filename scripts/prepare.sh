#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that the dependency plugin copied to target/aars,
# links all resources with aapt (R classes + target/resources.ap_ for Robolectric) and builds the JNI stand-in
# libsl.so from stubs/native/sl.c. Usage: prepare.sh [JAVA_HOME]
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/r $T/test-extra
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-extra/monitor-classes $T/native

jx() { # unzip jar $1 into folder $2; tolerates exit 11 (nothing to extract)
    unzip -qo "$1" -d "$2" || [ $? -eq 11 ]
}

res=() pkgs=()
for a in $T/aars/*.aar; do
    n=$(basename "$a" .aar); d=$T/aar/$n
    unzip -qo "$a" -d "$d"
    case "$n" in androidx.test.*) # Robolectric's own test AARs: classes only, for surefire
        if [ -f "$d/classes.jar" ]; then jx "$d/classes.jar" $T/test-extra/monitor-classes; fi
        continue ;;
    esac
    for j in "$d/classes.jar" "$d"/libs/*.jar; do if [ -f "$j" ]; then jx "$j" $T/classes; fi; done
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    if [ -f "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I $FW -J $T/generated-sources/r ${extra:+--extra-packages "$extra"} -F $T/resources.ap_

# JNI headers: from the given java.home, else from the JDK of javac
jh=${1:-${JAVA_HOME:-}}
[ -f "$jh/include/jni.h" ] || jh=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -o $T/native/libsl.so stubs/native/sl.c -lm
