# Unpacks each AAR given into its own folder and its classes into target/classes, then has aapt
# make R and the resources apk from the app's res and each AAR's res.
set -e
n=0
for aar; do
  n=$((n + 1))
  mkdir -p target/aar/$n target/classes
  unzip -qo "$aar" -d target/aar/$n
  if [ -f target/aar/$n/classes.jar ]; then unzip -qo target/aar/$n/classes.jar -d target/classes; fi
done
mkdir -p target/gen
aapt package -f -m -J target/gen -M src/main/AndroidManifest.xml -S src/main/res \
  $(for res in target/aar/*/res; do echo "-S $res"; done) --auto-add-overlay \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
