#!/usr/bin/env bash
# Called by maven-antrun-plugin in generate-sources:  android-res.sh <basedir> <build-dir>
#  1. unzips each AAR copied by maven-dependency-plugin (target/aars/{main,test}/*.aar)
#  2. puts their classes.jar + libs/*.jar contents into target/classes (main) or target/test-classes (test-only AARs)
#  3. links app + library resources with aapt v1 against API 29 framework-res -> target/resources.ap_
#  4. generates R.java for the library packages only (the app's R.java is hand-written source)
#  5. writes com/android/tools/test_config.properties for Robolectric (binary resources)
# The app's R.java stays hand-written: a generated public.xml pins every id it gives to a resource
# defined in src/main/res (all R.id names become ids).
set -euo pipefail
base=$1; out=$2
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

x=$out/aar-x
rm -rf "$x"
res_args=(); pkgs=()
for kind in main test; do
  case $kind in main) cls=$out/classes ;; test) cls=$out/test-classes ;; esac
  mkdir -p "$cls"
  for aar in "$out"/aars/$kind/*.aar; do
    [ -e "$aar" ] || continue
    d=$x/$kind/$(basename "$aar" .aar)
    mkdir -p "$d"
    unzip -q -o "$aar" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' -d "$d" 2>/dev/null || true
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qq -o "$j" -d "$cls" || true
    done
    if [ "$kind" = main ]; then
      [ -d "$d/res" ] && res_args+=(-S "$d/res")
      if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
      fi
    fi
  done
done

# androidx.core >= 1.7 declares <attr name="android:lStar"/> (API 31) in styleable ColorStateListItem.
# framework-res API 29 lacks it; a local attr named android_lStar yields the same R field
# (R.styleable.ColorStateListItem_android_lStar), so core's classes still link.
# aapt v1 also doesn't know the AAPT2 shorthand <id name="x"/>: rewrite it as <item type="id" name="x"/>.
grep -rlE 'name="android:lStar"|<id name=' "$x"/main/*/res/values* 2>/dev/null | while read -r f; do
  sed -i -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' \
         -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$f"
done

pub=$out/res-public/values
rm -rf "$out/res-public"; mkdir -p "$pub"
python3 - "$base/src/main/java/com/melvenia/reply/R.java" "$base/src/main/res" "$pub" <<'PY'
import glob, os, re, sys
rjava, res, pub = sys.argv[1:]
values = " ".join(open(f, encoding="utf-8").read() for f in glob.glob(res + "/values*/*.xml"))
def defined(kind, name):
    if kind == "id":
        return True
    if kind in ("string", "color", "style"):
        return re.search(r'<%s name="%s"' % (kind, name), values) is not None
    return bool(glob.glob("%s/%s*/%s.*" % (res, kind, name)))
public, ids, kind = [], [], None
for line in open(rjava, encoding="utf-8"):
    m = re.search(r"class (\w+) \{", line)
    if m:
        kind = m.group(1)
    m = re.search(r"int (\w+) = (0x[0-9a-f]+);", line)
    if m and kind != "R" and defined(kind, m.group(1)):
        public.append('  <public type="%s" name="%s" id="%s"/>' % (kind, m.group(1), m.group(2)))
        if kind == "id":
            ids.append('  <item type="id" name="%s"/>' % m.group(1))
with open(pub + "/public.xml", "w") as f:
    f.write("<resources>\n%s\n</resources>\n" % "\n".join(public))
with open(pub + "/ids.xml", "w") as f:
    f.write("<resources>\n%s\n</resources>\n" % "\n".join(ids))
PY

gen=$out/generated-sources/aapt
rm -rf "$gen"; mkdir -p "$gen"
custom=${pkgs[0]}
extra=$(IFS=:; echo "${pkgs[*]:1}")
# --custom-package = first library package, so no com/melvenia/reply/R.java is generated
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" -S "$out/res-public" "${res_args[@]}" \
  -I "$FRAMEWORK" \
  -F "$out/resources.ap_" \
  -J "$gen" --custom-package "$custom" --extra-packages "$extra" \
  --output-text-symbols "$out"

cfg=$out/test-classes/com/android/tools
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.melvenia.reply
PROPS
echo "android-res: $(ls "$out"/aars/main/*.aar | wc -l) AARs, R for ${#pkgs[@]} library packages, $(stat -c %s "$out/resources.ap_") bytes resources.ap_"
