# Unpacks the AARs, makes R and the resource APK with Debian's aapt, writes Robolectric's test config
# and builds the native stand-in library. Run by the build (exec-maven-plugin, generate-sources).
set -e
JDK=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
T=target
mkdir -p $T/generated-sources/r $T/classes $T/test-classes/com/android/tools $T/native
res=""; pk=""
for a in $T/aar/*.aar $T/aar-test/*.aar; do [ -f "$a" ] || continue; d=${a%.aar}; [ -d $d ] || unzip -qo $a -d $d; done
for d in $T/aar/*/; do
  [ -f $d/classes.jar ] && (cd $T/classes && unzip -qo ../../$d/classes.jar)
  [ -d $d/res ] && res="$res -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1); [ -n "$p" ] && [ -d $d/res ] && pk="$pk:$p"
done
for d in $T/aar-test/*/; do
  [ -f $d/classes.jar ] && (cd $T/test-classes && unzip -qo ../../$d/classes.jar)
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $res $([ -d src/main/assets ] && echo -A src/main/assets) \
  ${pk:+--extra-packages ${pk#:}} -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=cn.com.fennetec.smartplus
P
for c in stubs/native/*.c; do [ -f "$c" ] || continue
  n=$(basename "$c" .c); gcc -shared -fPIC -I"$JDK/include" -I"$JDK/include/linux" -o $T/native/lib$n.so "$c"; done
