#!/usr/bin/env bash
# Build step run by Maven in generate-sources: puts the classes of the AAR dependencies on the
# class paths, links the app's and the AARs' resources with aapt into target/app.ap_, generates
# the libraries' R classes, checks that R.java's ids match aapt's, writes Robolectric's
# test_config.properties and makes the stub server's certificate and trust store.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/r-gen" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/r-gen" "$T/generated-sources/r" "$T/classes" "$T/test-classes"

res_args=() pkgs=()
for aar in "$T"/aars/test/*.aar; do
  name=$(basename "$aar" .aar)
  dest=$T/classes
  [ -f "$T/aars/main/$name.aar" ] || dest=$T/test-classes
  x=$T/aar-x/$name
  unzip -q -o "$aar" -d "$x"
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
  done
  [ "$dest" = "$T/classes" ] || continue
  if [ -d "$x/res" ]; then
    # aapt v1 takes no aapt2 shorthand <id name="x"/>
    find "$x/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$x/res")
  fi
  if [ -s "$x/R.txt" ]; then
    pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${res_args[@]}" ${extra:+--extra-packages "$extra"} \
  -m -J "$T/r-gen" -F "$T/app.ap_"

# R.java keeps its own numbers: every id it names that aapt defines must be the one aapt gave.
gen=$T/r-gen/com/rallebex/jiyun/R.java
bad=0
while read -r type name value; do
  got=$(awk -v t="$type" -v n="$name" '
    $0 ~ "class " t " " { inside = 1; next }
    inside && /^    }/ { inside = 0 }
    inside && $0 ~ "int " n "=" { sub(/.*=/, ""); sub(/;.*/, ""); print; exit }' "$gen")
  if [ -n "$got" ] && [ "$((got))" != "$value" ]; then
    echo "R.java: $type/$name is $value but aapt gave $((got))" >&2; bad=1
  fi
done < <(awk '/class [a-z_]+ \{/ { t = $5 } /public static int/ { gsub(/[=;]/, " "); print t, $4, $5 }' \
  src/main/java/com/rallebex/jiyun/R.java)
[ "$bad" = 0 ] || exit 1
rm "$gen"
cp -r "$T/r-gen/." "$T/generated-sources/r/"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T/app.ap_
android_custom_package=com.rallebex.jiyun
PROPS

# The stub server's certificate for the API host names, and the trust store the app's JVM uses.
S=$T/stub
if [ ! -f "$S/trust.p12" ]; then
  mkdir -p "$S"
  san=$(awk '{ for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' stubs/hosts)
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub-api \
    -ext "SAN=$san" -keystore "$S/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
  keytool -exportcert -alias stub -keystore "$S/server.p12" -storepass changeit -rfc -file "$S/server.crt"
  keytool -importcert -noprompt -alias stub -file "$S/server.crt" -keystore "$S/trust.p12" \
    -storetype PKCS12 -storepass changeit
  openssl pkcs12 -in "$S/server.p12" -passin pass:changeit -nodes -out "$S/server.pem"
fi
