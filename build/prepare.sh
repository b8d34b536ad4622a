#!/usr/bin/env bash
# Run by Maven in generate-sources (see pom.xml): puts the classes of the AndroidX AARs on the class
# paths, links the resources with Debian's aapt (R classes and target/resources.ap_) and copies the
# sources that compile (src/main/java less build/left-out.txt) to target/kept-src.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
APP_PACKAGE=com.pelberio.mika
APPLICATION_ID=$(sed -n 's/.*APPLICATION_ID = "\(.*\)";/\1/p' src/main/java/com/pelberio/mika/BuildConfig.java)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf "$T/aar-x" "$T/generated-sources/aapt" "$T/manifest"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes" "$T/generated-sources/aapt" "$T/manifest"

# 1. AAR classes: compile/provided scope into target/classes, test scope into target/test-classes.
res_dirs=(); packages=(); test_activities=""
for scope_dir in "$T"/aar/*; do
  scope=$(basename "$scope_dir")
  dest="$T/classes"; [ "$scope" = test ] && dest="$T/test-classes"
  for aar in "$scope_dir"/*.aar; do
    name=$(basename "$aar" .aar); x="$T/aar-x/$name"
    mkdir -p "$x"; unzip -qo "$aar" -d "$x"
    [ -f "$x/classes.jar" ] && unzip -qo "$x/classes.jar" -d "$dest"
    for jar in "$x"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"; done
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
    if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
      # aapt v1 reads neither aapt2's <id name="x"/> in values files nor android:lStar (newer than its framework).
      find "$x/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
      { grep -rl 'android:lStar' "$x/res" || true; } | xargs -r sed -i -E '/android:lStar/d'
      res_dirs+=(-S "$x/res")
    fi
    [ -n "$pkg" ] && packages+=("$pkg")
    if [ "$scope" = test ]; then
      test_activities+=$(python3 - "$x/AndroidManifest.xml" <<'PY'
import re, sys
text = open(sys.argv[1]).read()
for m in re.finditer(r'<activity\b[^>]*/>|<activity\b[^>]*[^/]>.*?</activity>', text, re.S):
    print(m.group(0))
PY
)
    fi
  done
done

# 2. The manifest aapt and Robolectric read: applicationId as the package, class names made absolute,
#    the test AARs' activities added (there is no manifest merger). The API 29 framework that aapt v1
#    links against has no specialUse service type (API 34): it is left out of the linked copy only.
python3 - src/main/AndroidManifest.xml "$T/manifest/AndroidManifest.xml" "$APP_PACKAGE" "$APPLICATION_ID" <<PY
import sys
src, dst, pkg, app_id = sys.argv[1:5]
text = open(src).read()
text = text.replace('package="%s"' % pkg, 'package="%s"' % app_id).replace('\${applicationId}', app_id)
text = text.replace('android:name=".', 'android:name="%s.' % pkg)
text = text.replace('android:foregroundServiceType="specialUse"', '')
extra = """$test_activities"""
text = text.replace('</application>', extra + '\n</application>')
open(dst, "w").write(text)
PY

# 3. R classes (app and every library package) and the resource table.
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$T/manifest/AndroidManifest.xml" -S src/main/res "${res_dirs[@]}" \
  $( [ -d src/main/assets ] && echo "-A src/main/assets" ) -I "$FRAMEWORK" \
  --custom-package "$APP_PACKAGE" --extra-packages "$extra" \
  -J "$T/generated-sources/aapt" -F "$T/resources.ap_"

# 4. Robolectric's test config.
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/$T/manifest/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS

# 5. The sources that compile.
rm -rf "$T/kept-src"; mkdir -p "$T/kept-src"
(cd src/main/java && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's#^\./##' | sort) > "$T/all-sources.txt"
{ grep -v -E '^[[:space:]]*(#|$)' build/left-out.txt || true; } | sed -E 's/[[:space:]]+#.*$//; s/[[:space:]]+$//' | sort -u > "$T/left-out.sorted"
comm -23 "$T/all-sources.txt" "$T/left-out.sorted" > "$T/kept-sources.txt"
tar -C src/main/java -cf - -T "$T/kept-sources.txt" | tar -C "$T/kept-src" -xf -
