#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars: their classes into target/classes, their res
# into target/aar/<name>/res. Then packages the app's and the libraries' resources with Debian's
# aapt into target/resources.ap_ (read by Robolectric) and compiles the libraries' R classes.
set -euo pipefail
T=target
stamp=$T/android-res.stamp
if [ -f "$stamp" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml -newer "$stamp")" ]; then exit 0; fi
rm -rf $T/aar $T/gen && mkdir -p $T/aar $T/gen $T/classes
resdirs=(); packages=()
for aar in $T/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes -x 'META-INF/MANIFEST.MF'
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $T/classes -x 'META-INF/MANIFEST.MF'; done
  if [ -d "$d/res" ]; then
    # aapt v1 knows neither the <id name="x"/> shorthand nor android:lStar (API 31).
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#[[:space:]]android:lStar="[^"]*"##g' -e '/<attr name="android:lStar"/d' {} +
    resdirs+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay --no-version-vectors -m -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${resdirs[@]}" \
  --extra-packages "$extra" -J $T/gen -F $T/resources.ap_
# The app's own R class is src/main/java/.../R.java; public.xml keeps the ids it names.
rm -f $T/gen/com/zalvorix/englishassistant/R.java
# androidx.core reads this styleable index under its android: name.
sed -i -E 's/^(\s*public static final int ColorStateListItem_)lStar=([0-9]+);/&\n\1android_lStar=\2;/' \
  $T/gen/androidx/core/R.java
find $T/gen -name R.java > $T/gen/sources.txt
javac -nowarn -d $T/classes @$T/gen/sources.txt
touch "$stamp"
