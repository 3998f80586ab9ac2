#!/usr/bin/env bash
# Unzips each AAR in $1/aars: classes.jar (and libs/*.jar) into $1/classes, res/ and the manifest into $1/aar/<name>/.
set -euo pipefail
target=$1
mkdir -p "$target/classes" "$target/aar"
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true
  done
  rm -f "$dir"/classes.jar
done
# Debian's aapt (1:10) reads the older resource syntax: `<id name>` becomes `<item type="id" name>`, an
# attribute named twice in one declare-styleable keeps its first entry, an android: attribute is not given a
# format again, and a layout may name an id before the line that declares it.
python3 - "$target/aar" <<'PY'
import glob, re, sys
for path in glob.glob(sys.argv[1] + "/*/res/layout*/*.xml"):
    text = open(path, encoding="utf-8").read()
    if '"@id/' in text:
        open(path, "w", encoding="utf-8").write(text.replace('"@id/', '"@+id/'))
for path in glob.glob(sys.argv[1] + "/*/res/values*/*.xml"):
    text = open(path, encoding="utf-8").read()
    fixed = re.sub(r"<id name=", '<item type="id" name=', text)
    fixed = re.sub(r'<attr format="[^"]*" name="android:', '<attr name="android:', fixed)
    fixed = re.sub(r'(<attr name="android:[^"]*") format="[^"]*"', r"\1", fixed)
    def dedupe(match):
        seen, out = set(), []
        for part in re.split(r"(<attr\b[^>]*?(?:/>|>.*?</attr>))", match.group(0), flags=re.S):
            name = re.match(r'<attr\b[^>]*name="([^"]+)"', part)
            if name and name.group(1) in seen:
                continue
            if name:
                seen.add(name.group(1))
            out.append(part)
        return "".join(out)
    fixed = re.sub(r"<declare-styleable\b.*?</declare-styleable>", dedupe, fixed, flags=re.S)
    if fixed != text:
        open(path, "w", encoding="utf-8").write(fixed)
PY
