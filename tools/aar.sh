#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml): unpacks each AAR listed in target/aars.txt, puts its
# classes where kotlinc, javac and surefire see them (target/classes), and makes R and the resource
# APK with Debian's aapt from the app's res/ and every AAR's res/.
set -euo pipefail
target=$1
aars=$target/aar
rm -rf "$aars"
mkdir -p "$aars" "$target/classes" "$target/generated-sources/r"
res=()
packages=()
IFS=: read -ra files < "$target/aars.txt" || true
for aar in "${files[@]}"; do
    dir=$aars/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null; fi
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        # What Debian's aapt rejects in newer values files: the <id name=".."/> shorthand and a
        # format on an android: attr inside a styleable.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#\(<attr name="android:[^"]*"\) format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*" \(name="android:[^"]*"\)#<attr \1#g' {} +
        res+=(-S "$dir/res")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
    --custom-package jp.co.zendevan.forest --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$target/resources.ap_"
