#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: unpacks the AARs' classes onto the class
# paths, links the app's resources with the AARs' resources through aapt, checks the numbers of
# the app's R.java against aapt's table, and writes Robolectric's test_config.properties.
set -euo pipefail
base=$1
out=$2
fw=/usr/share/android-framework-res/framework-res.apk
manifest=$base/src/main/AndroidManifest.xml

# Unpacks each AAR of $1 into $out/aar/NAME and its jars into the class folder $2.
unpack() {
    for aar in "$out/aars/$1"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir=$out/aar/$name
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            unzip -q -o "$aar" -d "$dir"
            # framework-res.apk is API 29: aapt2's forms become aapt's.
            if [ -d "$dir/res" ]; then
                find "$dir/res" -name '*.xml' -exec sed -i \
                    -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
                    -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
            fi
        fi
        mkdir -p "$2"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
        done
    done
}

test_only() {
    mkdir -p "$out/aars/test-only"
    for aar in "$out/aars/test"/*.aar; do
        if [ ! -e "$out/aars/main/$(basename "$aar")" ]; then cp -u "$aar" "$out/aars/test-only/"; fi
    done
}

unpack main "$out/classes"
if [ -d "$out/aars/test" ]; then
    test_only
    unpack test-only "$out/test-classes"
fi

[ -f "$manifest" ] || { echo "android.sh: no $manifest yet, resources not linked"; exit 0; }

gen=$out/generated-sources/aapt
rm -rf "$gen"
mkdir -p "$gen"
res_args=(-S "$base/src/main/res")
packages=()
for aar in "$out/aars/main"/*.aar; do
    dir=$out/aar/$(basename "$aar" .aar)
    if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
# framework-res.apk is API 29: the API 31 attribute dataExtractionRules stays out of aapt's copy.
sed '/android:dataExtractionRules=/d' "$manifest" > "$out/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$out/AndroidManifest.xml" -I "$fw" "${res_args[@]}" \
    -A "$base/src/main/assets" -J "$gen" --extra-packages "$extra" -F "$out/resources.ap_"

# The app's R.java is the first commit's: every number in it must be aapt's too.
python3 - "$base/src/main/java/app/obsalin/android/R.java" "$gen/app/obsalin/android/R.java" <<'PY'
import re, sys
def table(path):
    rows, kind = {}, None
    for line in open(path):
        m = re.search(r'class (\w+)', line)
        if m: kind = m.group(1)
        m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);', line)
        if m: rows[(kind, m.group(1))] = int(m.group(2), 0)
    return rows
ours, theirs = table(sys.argv[1]), table(sys.argv[2])
bad = [f'R.{k}.{n}: {v:#x} vs {theirs.get((k, n), 0):#x}' for (k, n), v in ours.items() if theirs.get((k, n)) != v]
if bad:
    sys.exit('R.java disagrees with the resources:\n  ' + '\n  '.join(bad[:20]) + f'\n  ({len(bad)} in all)')
PY
rm "$gen/app/obsalin/android/R.java"

mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$manifest
android_merged_assets=$base/src/main/assets
android_custom_package=app.obsalin.android
PROPS
