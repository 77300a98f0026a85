#!/usr/bin/env bash
# Android build steps Maven has no plugin for here: puts the unpacked AARs' classes on the class path,
# links the app's resources with theirs through Debian's aapt (R.java and the resource APK Robolectric
# reads), and makes the stub server's self-signed certificate (stubs/).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
# The app's own classes are built anew: Kotlin would read stale copies from the class path folders.
rm -rf $t/classes/com/fentezo $t/test-classes/com/fentezo $t/test-classes/stubs
mkdir -p $t/no-sources $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
for aar in $t/aar/*.aar $t/aar-test/*.aar; do [ -d "${aar%.aar}" ] || unzip -qo "$aar" -d "${aar%.aar}"; done
for jar in $t/aar/*/classes.jar $t/aar/*/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes; done
for jar in $t/aar-test/*/classes.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $t/test-classes; done
res=(); pkgs=()
for dir in $t/aar/*/; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  if [ ! -d "$dir/res-aapt" ]; then  # aapt 10 reads <id name=".."/> only in its older form
    cp -r "$dir/res" "$dir/res-aapt"
    find "$dir/res-aapt" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"[ ]*/>#<item type="id" name="\1"/>#g' {} +
    # API 29's framework has no lStar (core 1.7 names it for newer systems, which read it themselves).
    find "$dir/res-aapt" -path '*/values*/*.xml' -exec sed -i '/<attr name="android:lStar"\/>/d' {} +
  fi
  res+=(-S "$dir/res-aapt")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$extra"
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.fentezo
PROPS
# kapt reads the sources without the first commit's AppDatabase_Impl.java, the one Room would write again.
rm -rf $t/kapt-src && cp -r src/main/java $t/kapt-src && rm $t/kapt-src/com/fentezo/app/data/database/AppDatabase_Impl.java
if [ ! -f $t/stub-trust.jks ]; then
  names=$(grep -v '^#' stubs/hosts | awk '{print "dns:" $2}' | paste -sd, -)
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub -ext "SAN=$names,ip:127.0.0.1" \
    -keystore $t/stub-keys.jks -storepass changeit -keypass changeit >/dev/null 2>&1
  keytool -exportcert -alias stub -keystore $t/stub-keys.jks -storepass changeit -file $t/stub.cer >/dev/null 2>&1
  keytool -importcert -noprompt -alias stub -file $t/stub.cer -keystore $t/stub-trust.jks -storepass changeit >/dev/null 2>&1
fi
