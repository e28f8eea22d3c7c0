#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path
# (target/classes), generates R for the app and every library package with Debian's aapt, writes
# the resource apk and the config that Robolectric reads, and makes the stub server's certificate.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
aar=$target/aar
mkdir -p "$aar" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
packages=()
res=()
for file in "$target"/aars/*.aar; do
    name=$(basename "$file" .aar)
    dir=$aar/$name
    if [ ! -d "$dir" ]; then
        unzip -q -o "$file" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA'
        done
        # aapt v1 rejects <id name="x"/> and the undeclared android:lStar attribute.
        if [ -d "$dir/res" ]; then
            find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
                -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
        fi
    fi
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages+=("$package")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay --no-version-vectors \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$root/src/main/res" "${res[@]}" \
    -M "$root/src/main/AndroidManifest.xml" -m -J "$target/generated-sources/r" \
    --extra-packages "$extra" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=ru.calmedor.recorder
PROPS

# The stub server's certificate for the vendor's host names, trusted by the test JVM.
stub=$target/stub
if [ ! -f "$stub/trust.p12" ]; then
    mkdir -p "$stub"
    names=$(awk '{ printf "%sdns:%s", (NR > 1 ? "," : ""), $2 }' "$root/stubs/hosts")
    keytool -genkeypair -keystore "$stub/server.p12" -storetype PKCS12 -storepass changeit -alias stub \
        -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub -ext "SAN=$names" >/dev/null 2>&1
    keytool -exportcert -keystore "$stub/server.p12" -storepass changeit -alias stub -file "$stub/stub.crt" >/dev/null 2>&1
    keytool -importcert -noprompt -keystore "$stub/trust.p12" -storetype PKCS12 -storepass changeit \
        -alias stub -file "$stub/stub.crt" >/dev/null 2>&1
fi
