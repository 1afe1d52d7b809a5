#!/bin/sh
# Prepares what Maven can't for Android code: unpacks each copied AAR's classes into one class
# folder, turns each AAR's R.txt into its R class (ids made unique across the libraries), builds
# the project's own resources and R with Debian's aapt, and writes Robolectric's test_config.
# Usage: aar.sh <target dir> <framework-res.apk>
set -e
target=$1; framework=$2; root=$(pwd)
deps=$target/aars; classes=$target/aar-classes; gen=$target/generated-sources/r
work=$target/aar-work; config=$target/test-config/com/android/tools
rm -rf "$classes" "$gen" "$work"; mkdir -p "$classes" "$gen" "$work" "$config"
: > "$work/list"
for aar in "$deps"/*.aar; do
    dir=$work/$(basename "$aar" .aar); mkdir -p "$dir"
    unzip -q -o "$aar" classes.jar R.txt AndroidManifest.xml res/values/values.xml -d "$dir" 2>/dev/null || true
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -s "$dir/R.txt" ] && printf 'pkg=%s %s\n' "$pkg" "$dir/R.txt" >> "$work/list"
done
# The libraries' default strings (which their code reads, e.g. Compose's text field) join the
# project's resources, and their R classes take the ids that aapt gives them.
mkdir -p "$work/res/values"
awk '/<string / { keep = 1; text = "" } keep { gsub(/ ns[0-9]*:[a-z]+="[^"]*"/, ""); gsub(/<ns[0-9]+:g/, "<xliff:g"); gsub(/<\/ns[0-9]+:g/, "</xliff:g"); text = text $0 "\n" }
     keep && /<\/string>/ { keep = 0; match(text, /name="[^"]*"/); name = substr(text, RSTART, RLENGTH)
                            if (!(name in seen)) { seen[name] = 1; printf "%s", text } }
     BEGIN { print "<resources xmlns:xliff=\"urn:oasis:names:tc:xliff:document:1.2\">" } END { print "</resources>" }' \
    $(ls "$work"/*/res/values/values.xml 2>/dev/null) > "$work/res/values/values.xml"
aapt package -f -m -J "$gen" -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" -S "$work/res" \
    --auto-add-overlay -I "$framework" -F "$target/resources.ap_" --custom-package co.soltazo.id.compose
sed -n '/class string /,/}/s/.*public static final int \([A-Za-z0-9_]*\)=\(0x7f0[0-9a-f]*\);.*/\1 \2/p' \
    "$gen/co/soltazo/id/compose/R.java" > "$work/ids"
# One awk pass over every R.txt: the same type and name get the same id in every library.
awk -v gen="$gen" -v idfile="$work/ids" '
BEGIN { while ((getline line < idfile) > 0) { split(line, f, " "); aapt[f[1]] = f[2] } }
function finish() { if (out != "") { if (type != "") print "    }" > out; print "}" > out; close(out) } }
FNR == 1 { finish(); dir = pkg; gsub(/\./, "/", dir); dir = gen "/" dir; system("mkdir -p " dir)
           out = dir "/R.java"; type = ""
           print "package " pkg ";\npublic final class R {" > out }
$1 == "int[]" { t = $2; line = $0; sub(/^[^{]*/, "", line)
                val = "new int[] " line }
$1 == "int" { t = $2
              if (t == "styleable") val = $4
              else if (t == "string" && ($3 in aapt)) val = aapt[$3]
              else { if (!((t, $3) in ids)) { if (!(t in types)) types[t] = ++ntypes
                         ids[t, $3] = sprintf("0x7e%02x%04x", types[t], ++count[t]) }
                     val = ids[t, $3] } }
{ if (t != type) { if (type != "") print "    }" > out; print "    public static final class " t " {" > out; type = t }
  print "        public static final " $1 " " $3 " = " val ";" > out }
END { finish() }' $(cat "$work/list")
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=co.soltazo.id.compose
PROPS
