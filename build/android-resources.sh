#!/usr/bin/env bash
# Puts the classes of the AAR dependencies on the class path (target/classes) and compiles the
# app's, Capacitor's and the AARs' resources with aapt into target/resources.ap_ and R classes.
set -euo pipefail
capacitor=$1
target=target
rm -rf "$target/aar" "$target/generated-sources/aapt"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/aapt"
res=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aars/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$(realpath "$OLDPWD/$aar")")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$target/classes" && jar xf "$(realpath "$OLDPWD/$jar")")
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 takes ids only as items, and API 29's framework has no android:lStar.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"\/>/d' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    fi
done
rm -rf "$target/classes/META-INF"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$capacitor/assets" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_" \
    -J "$target/generated-sources/aapt" --custom-package online.syterix.mobile.generated \
    --extra-packages "$packages"
# androidx.core reads ColorStateListItem_android_lStar; without the attribute it reads lStar.
find "$target/generated-sources/aapt" -name R.java -exec sed -i \
    's|^\(\s*public static \(final \)\?int ColorStateListItem_\)lStar\( = [0-9]*;\)|&\n\1android_lStar\3|' {} +
