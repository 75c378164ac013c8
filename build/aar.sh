#!/usr/bin/env bash
# Déballe les AAR copiés dans target/aar (classes dans target/classes), puis aapt fabrique
# target/dalnorel.apk (ressources + assets, lu par Robolectric) et les R des bibliothèques.
set -euo pipefail
t=target; res=() pkgs=()
mkdir -p $t/classes $t/gen
for aar in $t/aar/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $t/classes
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
  -F $t/dalnorel.apk -J $t/gen --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm -rf $t/gen/com/dalnorel
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
