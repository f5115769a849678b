#!/usr/bin/env bash
# Called by Maven (generate-sources) from the project's root: unzips the AARs that
# copy-dependencies left in target/aars, puts their classes.jar onto target/classes, makes R and
# target/resources.ap_ with aapt, builds the native stand-in (stubs/native) with gcc and the stand-in
# server's certificate with keytool.
set -euo pipefail
cd "$(dirname "$0")"
target=target
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/native" "$target/stub-server"
res_args=(-S src/main/res)
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$target/classes"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -I "$framework" --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"

java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$target/native/libNganjukSakti.so" stubs/native/nganjuk_sakti.c

store="$target/stub-server"
if [ ! -f "$store/truststore.p12" ]; then
    rm -f "$store/server.p12" "$store/server.crt"
    keytool -genkeypair -alias stubserver -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=m.youtube.com" -ext "SAN=dns:m.youtube.com,dns:i.ytimg.com,dns:www.yt-download.org" \
        -keystore "$store/server.p12" -storetype PKCS12 -storepass stubserver -keypass stubserver 2>/dev/null
    keytool -exportcert -alias stubserver -keystore "$store/server.p12" -storepass stubserver \
        -file "$store/server.crt" 2>/dev/null
    keytool -importcert -noprompt -alias stubserver -file "$store/server.crt" \
        -keystore "$store/truststore.p12" -storetype PKCS12 -storepass stubserver 2>/dev/null
fi
