#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: pins every resource defined under src/main/res
to the id that the committed R.java (com/dorviren/mp3/R.java, the fuller of the two) gives it.
Run from the project's root after adding or removing a resource."""
import os, re, xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RES = os.path.join(ROOT, "src/main/res")
ids, cls = {}, None
for line in open(os.path.join(ROOT, "src/main/java/com/dorviren/mp3/R.java")):
    m = re.match(r"\s*public static (?:final )?class (\w+)", line)
    if m:
        cls = m.group(1)
    m = re.match(r"\s*public static (?:final )?int (\w+)\s*=\s*(\w+);", line)
    if m and cls != "styleable":
        ids[(cls, m.group(1))] = int(m.group(2), 0)

defined = set()
for folder in sorted(os.listdir(RES)):
    kind = folder.split("-")[0]
    for name in sorted(os.listdir(os.path.join(RES, folder))):
        if kind != "values":
            defined.add((kind, name.split(".")[0]))
            if not name.endswith(".xml"):
                continue
            for el in ET.parse(os.path.join(RES, folder, name)).iter():
                for v in el.attrib.values():
                    if v.startswith("@+id/"):
                        defined.add(("id", v[5:]))
        elif name != "public.xml":
            for el in ET.parse(os.path.join(RES, folder, name)).getroot():
                tag = el.get("type") if el.tag == "item" else el.tag
                tag = {"string-array": "array", "integer-array": "array", "declare-styleable": None}.get(tag, tag)
                if el.tag == "declare-styleable":
                    for a in el.iter("attr"):
                        defined.add(("attr", a.get("name")))
                elif tag:
                    defined.add((tag, el.get("name").replace(".", "_")))

names = {}
for folder in os.listdir(RES):
    if folder.startswith("values"):
        for name in os.listdir(os.path.join(RES, folder)):
            if name != "public.xml":
                for el in ET.parse(os.path.join(RES, folder, name)).getroot():
                    if el.get("name"):
                        names[el.get("name").replace(".", "_")] = el.get("name")
out = ['<?xml version="1.0" encoding="utf-8"?>', "<!-- Written by tools/pin_ids.py: each resource keeps its id from R.java. -->", "<resources>"]
for kind, name in sorted(defined, key=lambda k: ids.get(k, 0)):
    if (kind, name) in ids:
        out.append('    <public type="%s" name="%s" id="0x%08x"/>' % (kind, names.get(name, name), ids[(kind, name)]))
out.append("</resources>")
open(os.path.join(RES, "values/public.xml"), "w").write("\n".join(out) + "\n")
