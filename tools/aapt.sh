#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes in the class output folder and runs
# Debian's aapt over the app's and the AARs' res: R.java for every package and the resource APK.
# Usage: aapt.sh AAR_DIR CLASSES_DIR R_DIR APK FRAMEWORK_RES
set -e
aars=$1 classes=$2 rdir=$3 apk=$4 framework=$5
res=() pkgs=()
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d "$classes"
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
mkdir -p "$rdir"
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I "$framework" -J "$rdir" -F "$apk"
