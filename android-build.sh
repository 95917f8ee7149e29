#!/bin/bash
# Android part of the Maven build: unpacks the AAR dependencies, puts their classes on the class
# path, links the app's and the libraries' resources with aapt2 into R classes and a resources
# apk for Robolectric, and makes the TLS key and trust stores of the server stand-in.
# Arguments: the build directory, Debian's framework-res.apk.
set -euo pipefail
out=$1
framework=$2
base=$(cd "$(dirname "$0")" && pwd)
aar=$out/aar
flat=$out/flat
if [ -f "$out/resources.ap_" ] && [ -z "$(find "$base/src/main/res" "$base/src/main/AndroidManifest.xml" "$base/pom.xml" -newer "$out/resources.ap_")" ]; then
    exit 0
fi
rm -rf "$aar" "$flat" "$out/generated-sources/r"
mkdir -p "$aar" "$flat" "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"

packages=()
libs=()
for file in $(find "$out/aars" -name '*.aar' | sort); do
    name=$(basename "$file" .aar)
    mkdir -p "$aar/$name"
    (cd "$aar/$name" && jar xf "$file")
    for jar in "$aar/$name/classes.jar" "$aar/$name"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$out/classes" && jar xf "$jar" && rm -rf META-INF)
    done
    if [ -s "$aar/$name/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/$name/AndroidManifest.xml" | head -1)")
    fi
    if [ -d "$aar/$name/res" ] && [ -n "$(ls -A "$aar/$name/res")" ]; then
        aapt2 compile --dir "$aar/$name/res" -o "$flat/$name.flata"
        libs+=(-R "$flat/$name.flata")
    fi
done

aapt2 compile --dir "$base/src/main/res" -o "$flat/app.flata"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I "$framework" --manifest "$base/src/main/AndroidManifest.xml" --auto-add-overlay \
    --java "$out/generated-sources/r" --custom-package kr.telsaro.school --extra-packages "$extra" \
    --output-text-symbols "$out/R.txt" -o "$out/resources.ap_" "${libs[@]}" -R "$flat/app.flata"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=kr.telsaro.school
END

tls=$out/tls
if [ ! -f "$tls/trust.jks" ]; then
    mkdir -p "$tls"
    san=$(awk '/^127/ {for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}' "$base/stubs/server/hosts")
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
        -ext "SAN=$san" -keystore "$tls/server.jks" -storepass changeit -keypass changeit
    keytool -exportcert -alias stub -keystore "$tls/server.jks" -storepass changeit -file "$tls/stub.cer"
    keytool -importcert -noprompt -alias stub -file "$tls/stub.cer" -keystore "$tls/trust.jks" -storepass changeit
fi
