# Unpacks the AARs; links their res and the app's with aapt v1 into app.apk and R.
set -e; cd target; rm -rf aarx r; mkdir -p aarx r classes/com/android/tools
S=; P=
for a in aar/*.aar; do
  d=aarx/$(basename $a .aar); unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d classes; done
  # aapt v1 knows no <id>, no format on android: attrs and no forward @id references
  find $d -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
  [ -d $d/res ] || continue; S="$S -S $d/res"; mkdir -p $d/res/values
  { echo '<resources>'; grep -rhoE '@\+id/\w+' $d/res | sort -u | sed 's|@+id/\(.*\)|<item type="id" name="\1"/>|'; echo '</resources>'; } > $d/res/values/aapt1ids.xml
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J r --extra-packages ${P#:} -F app.apk
javac -nowarn -d classes $(find r -name '*.java')
printf 'android_resource_apk=%s/app.apk\nandroid_merged_manifest=%s/../src/main/AndroidManifest.xml\nandroid_custom_package=com.example.stikmap\n' $PWD $PWD > classes/com/android/tools/test_config.properties
rm -rf aar
