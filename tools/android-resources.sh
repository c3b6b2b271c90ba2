#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes into target/classes, res/ for aapt), links the app's
# resources and assets (with the web libraries taken from npm) with Debian's aapt, pins every
# resource to the id that the committed R.java gives it, and writes Robolectric's
# test_config.properties. Run by Maven in generate-sources.
set -euo pipefail
FRAMEWORK_RES=${1:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p "${2:-target}"
T=$(realpath "${2:-target}")
APP=com.fenrevel.hello
rm -rf "$T/aar" "$T/res-app" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

res_args=() packages=()
for aar in "$T"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  [ -f "$dir/classes.jar" ] && (cd "$T/classes" && jar xf "$dir/classes.jar")
  rm -rf "$T/classes/META-INF"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 knows neither <id name=".."/> nor android:lStar (API 31): mend the copies.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
# A class in stubs/ takes the place of the AAR's class of the same name.
if [ -d stubs ]; then
  (cd stubs && find . -name '*.java') | while read -r f; do
    c="$T/classes/${f%.java}"
    rm -f "$c.class" "$c"\$*.class
  done
fi
extra=$(IFS=:; echo "${packages[*]}")

# The app's own resources, plus a public.xml that gives each one R.java's id.
cp -r src/main/res "$T/res-app"
mkdir -p "$T/res-app/values"
# The assets: the app's own, plus the web libraries that the mini-app screen serves, taken from
# npm by name and version (kept in target/npm between builds).
rm -rf "$T/assets"
cp -r src/main/assets "$T/assets"
npm_asset() {  # <package>@<version> <file in the package> <path under assets/www>
  local dir="$T/npm/${1//\//-}"
  if [ ! -f "$dir/package/$2" ]; then
    mkdir -p "$dir"
    (cd "$dir" && tar xzf "$(npm pack -q "$1")" "package/$2")
  fi
  mkdir -p "$(dirname "$T/assets/www/$3")"
  cp "$dir/package/$2" "$T/assets/www/$3"
}
npm_asset weui@2.6.26 dist/style/weui.min.css css/weui.css
npm_asset weui.js@1.2.28 dist/weui.min.js js/weui.min.js
npm_asset @zxing/library@0.23.0 umd/index.min.js js/zxing-library.min.js
assets=(-A "$T/assets")
# aapt 1 knows API 29's foreground service types only; camera and microphone came in API 30.
sed -e 's/android:foregroundServiceType="microphone|camera"//' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
link() {
  aapt package -f -m --auto-add-overlay -M "$T/AndroidManifest.xml" -S "$T/res-app" "${res_args[@]}" \
    -I "$FRAMEWORK_RES" "${assets[@]}" --extra-packages "$extra" "$@"
}
python3 - src/main/res src/main/java/com/fenrevel/hello/R.java "$T/res-app/values/public.xml" <<'EOF'
import os, re, sys
import xml.etree.ElementTree as ET
defined, layout_ids = set(), set()
for d in os.listdir(sys.argv[1]):
    kind = d.split('-')[0]
    for f in os.listdir(os.path.join(sys.argv[1], d)):
        path = os.path.join(sys.argv[1], d, f)
        if f.endswith('.xml'):
            layout_ids.update(re.findall(r'@\+id/(\w+)', open(path, encoding='utf-8').read()))
        if kind != 'values':
            defined.add((kind, f.split('.')[0]))
            continue
        for e in ET.parse(path).getroot():
            tag = e.get('type') if e.tag == 'item' else 'array' if e.tag.endswith('array') else e.tag
            if tag != 'declare-styleable':
                defined.add((tag, e.get('name').replace('.', '_')))
# aapt reads public.xml before the layouts, so ids made with @+id are declared here too.
out = ['    <item type="id" name="%s"/>' % n for n in sorted(layout_ids) if ('id', n) not in defined]
defined.update(('id', n) for n in layout_ids)
kind = None
for line in open(sys.argv[2]):
    m = re.match(r'\s*public static final class (\w+)', line)
    if m:
        kind = m.group(1)
        continue
    m = re.match(r'\s*public static (?:final )?int (\w+) = (0x[0-9a-fA-F]+);', line)
    if m and kind and (kind, m.group(1)) in defined:
        name = m.group(1).replace('_', '.') if kind == 'style' else m.group(1)
        out.append('    <public type="%s" name="%s" id="%s"/>' % (kind, name, m.group(2)))
open(sys.argv[3], 'w').write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + '\n'.join(out) + '\n</resources>\n')
EOF
link -J "$T/generated-sources/r" -F "$T/resources.ap_"
# The committed R.java stays the app's R class.
rm -f "$T/generated-sources/r/com/fenrevel/hello/R.java"

root=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP
EOF
