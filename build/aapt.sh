#!/usr/bin/env bash
# Unpacks the support library AARs that Maven copied to target/aars: their classes go into
# target/classes (so compile, tests and runs see them), their res joins the app's res. Debian's
# aapt then makes one R.java per package (the app's, com.lorriza's, each AAR's) and target/wds.ap_,
# the resource package that Robolectric loads.
set -euo pipefail
framework_res=$1
out=target
gen=$out/generated-sources/r
mkdir -p "$out/classes" "$gen"
res_args=()
packages=com.lorriza
for aar in "$out"/aars/*.aar; do
    dir=$out/aar/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$out/classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    fi
done
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" --extra-packages "$packages" \
    -I "$framework_res" -F "$out/wds.ap_"
