#!/usr/bin/env python3
"""Writes values/public.xml into a generated res folder: every resource that src/main/res defines gets the
number the first commit's R.java gives it, so that R.java stays the app's R; every view id in R.java is declared.
Usage: public_ids.py R.java res_dir out_res_dir"""
import glob
import os
import re
import sys
import xml.etree.ElementTree as ET

r_java, res, out = sys.argv[1:4]
fields = {}
kind = None
for line in open(r_java, encoding="utf-8"):
    m = re.match(r"\s*public static final class (\w+)", line)
    if m:
        kind = m.group(1)
    m = re.match(r"\s*public static (?:final )?int (\w+) = (-?\d+);", line)
    if m and kind:
        fields.setdefault(kind, {})[m.group(1)] = int(m.group(2)) & 0xFFFFFFFF

defined = {}
for path in glob.glob(os.path.join(res, "*", "*")):
    folder = os.path.basename(os.path.dirname(path)).split("-")[0]
    name = os.path.basename(path).split(".")[0]
    if folder != "values":
        defined.setdefault(folder, set()).add(name)
        continue
    for el in ET.parse(path).getroot():
        kind = el.get("type") if el.tag == "item" else el.tag
        kind = {"string-array": "array", "integer-array": "array", "declare-styleable": "styleable"}.get(kind, kind)
        if el.get("name"):
            defined.setdefault(kind, set()).add(el.get("name").replace(".", "_"))

rows, ids = [], []
for kind, names in sorted(fields.items()):
    for name, number in sorted(names.items(), key=lambda item: item[1]):
        if kind == "id" or name in defined.get(kind, ()):
            xml_name = name if kind != "style" else name.replace("_", ".")
            if kind == "id":
                ids.append(f'  <item type="id" name="{name}"/>')
            rows.append(f'  <public type="{kind}" name="{xml_name}" id="0x{number:08x}"/>')
os.makedirs(os.path.join(out, "values"), exist_ok=True)
with open(os.path.join(out, "values", "public.xml"), "w", encoding="utf-8") as f:
    f.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n" + "\n".join(ids + rows) + "\n</resources>\n")
