#!/usr/bin/env python3
"""Regenerates src/main/res/values/public.xml from what src/main/res defines.

Every resource written under res/ whose (type, name) stands in the given R files is pinned at the
id those give it (anim moved to type 0x0d). Each type written gets at least one pinned entry (the
id after that type's last given one), since Debian's aapt puts an unpinned type at 0x01 and fails.
Pinned ids get their <item type="id"/> declaration.
Run from the checkout root after adding resources:  python3 .ci/genpublic.py
"""
import os, re, glob
import xml.etree.ElementTree as ET

RES = "src/main/res"
OUT = os.path.join(RES, "values", "public.xml")
VALUE_TAGS = {"string": "string", "bool": "bool", "color": "color", "integer": "integer",
              "dimen": "dimen", "array": "array", "string-array": "array", "integer-array": "array",
              "style": "style", "attr": "attr", "plurals": "plurals", "drawable": "drawable"}

FILES = ["com/ixrazo/fancywidgets/core/R.java", "com/ixrazo/commons/R.java",
         "com/renrafen/lib/statistical/R.java", "com/renrafen/lib/statistical/umeng/R.java",
         "com/renrafen/lib/statistical/amazon/R.java"]
def rmap(src):
    m = {}
    for f in FILES:
        p = os.path.join(src, f)
        if not os.path.exists(p): continue
        typ = None
        for line in open(p):
            c = re.search(r'class (\w+)', line)
            if c: typ = c.group(1); continue
            v = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);', line)
            if v and typ and typ != 'styleable':
                val = int(v.group(2), 0)
                m.setdefault((typ, v.group(1)), val)
    return m

def defined():
    out = {}  # (type, rname) -> xml name
    ids = set()
    for d in sorted(os.listdir(RES)):
        typ = d.split("-")[0]
        for f in sorted(glob.glob(os.path.join(RES, d, "*"))):
            base = os.path.basename(f)
            if typ == "values":
                if base == "public.xml": continue
                root = ET.parse(f).getroot()
                for el in root.iter():
                    t = el.tag
                    n = el.get("name")
                    if not n: continue
                    if t == "item" and el.get("type"):
                        rt = el.get("type")
                    elif t in VALUE_TAGS and (el in list(root) or t == "attr"):
                        rt = VALUE_TAGS[t]
                    else:
                        continue
                    if rt == "attr" and n.startswith("android:"): continue
                    if rt == "id": ids.add(n); continue
                    out[(rt, n.replace(".", "_"))] = n
            else:
                out[(typ, base.split(".")[0])] = base.split(".")[0]
            if f.endswith(".xml"):
                for m in re.finditer(r'@\+id/(\w+)', open(f, encoding="utf-8").read()):
                    ids.add(m.group(1))
    for n in ids:
        out[("id", n)] = n
    return out

def main():
    given = rmap("src/main/java")
    have = defined()
    pins = {}
    for k, n in have.items():
        if k in given:
            pins[k] = given[k]
    types = sorted({t for t, _ in have})
    for t in types:
        if any(pt == t for pt, _ in pins): continue
        names = sorted(n for tt, n in have if tt == t)
        known = [v for (tt, _), v in given.items() if tt == t]
        if known:
            pins[(t, names[0])] = max(known) + 1
    lines = ['<?xml version="1.0" encoding="utf-8"?>',
             '<!-- Generated: ids of the given R files (core/R.java, commons/R.java, statistical R) so',
             '     numeric ids keep their values; anim at type 0x0d; one pinned entry per type. -->',
             '<resources>']
    for (t, n) in sorted(pins):
        if t == "id":
            lines.append('    <item type="id" name="%s"/>' % n)
    for (t, n), v in sorted(pins.items()):
        lines.append('    <public type="%s" name="%s" id="0x%08x"/>' % (t, have[(t, n)], v))
    lines.append('</resources>')
    new = "\n".join(lines) + "\n"
    if not os.path.exists(OUT) or open(OUT).read() != new:
        open(OUT, "w").write(new)
        print("wrote", OUT, len(pins), "pins")

if __name__ == "__main__":
    main()
