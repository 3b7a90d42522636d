#!/usr/bin/env bash
# Maven puts no AAR on a class path and has no Android resource step. This unpacks each AAR's
# classes into target/classes (the test-only ones into target/test-classes) and runs Debian's aapt
# over the app's resources and the AARs', writing R.java for every package and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/generated-sources/r" "$t/classes" "$t/test-classes"
res=()
pkgs=()
for scope in main test; do
    out="$t/classes"
    [ "$scope" = test ] && out="$t/test-classes"
    for aar in "$t/aars/$scope"/*.aar; do
        # The test folder holds every AAR; the main ones are done already.
        [ "$scope" = test ] && [ -f "$t/aars/main/$(basename "$aar")" ] && continue
        d="$t/aar-x/$(basename "$aar" .aar)"
        unzip -q -o "$aar" -d "$d"
        for jar in "$d/classes.jar" "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
        done
        if [ -d "$d/res" ]; then
            # aapt 1 knows neither aapt2's <id name="x"/> shorthand nor android:lStar (API 31;
            # the framework here is API 29).
            find "$d/res" -name '*.xml' -exec sed -i \
                -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
                -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
            res+=(-S "$d/res")
        fi
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    done
done
[ -d src/main/res ] && res=(-S src/main/res "${res[@]}")
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^$' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
    --extra-packages "$extra" -F "$t/resources.ap_"
# The styleable index that the dropped android:lStar had, for the code that still names it.
grep -rl 'ColorStateListItem_lStar' "$t/generated-sources/r" | xargs -r sed -i \
    's/\( *\)public static final int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/'
