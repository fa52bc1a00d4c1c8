#!/usr/bin/env python3
"""mkca.py: writes src/main/resources/ca.bin from data/ca.txt.

ca.bin (economy-jobs.md 2.1, read by EconomyScreen readRecord and loadTables):
  9 formation records x 11 bytes (category << 4 | side per XI slot), then big-endian ints:
  n0, n0 x (textIdx, iconIdx, action) main bar; n1 + triples pre-match bar; n2 + triples
  post-match bar; m, then m x (k, k triples) submenus; c, c x RGB colours per main entry.
Checks what the code needs: 9 formations of 11 slots, every textIdx worded in
lang/en/career.txt, every iconIdx inside the icon grid 131078.png, main entry i with a submenu
action opens submenu i, the bars hold -100 / 10 / -101, and c >= n0.

Pure Python 3. Run from the repository root (after tools/mkimages.py, which writes the icon
grid it checks against): python3 tools/mkca.py
"""
import os
import re
import struct
import sys

SRC = os.path.join("data", "ca.txt")
OUT = os.path.join("src", "main", "resources", "ca.bin")
LANG = os.path.join("lang", "en", "career.txt")
ICONS = os.path.join("src", "main", "resources", "131078.png")

CATEGORIES = {"GK": 0, "DF": 1, "MF": 2, "FW": 3}
SIDES = {"L": 0, "R": 1, "C": 2, "LC": 3, "RC": 4, "LR": 5, "ANY": 6}


def position(code):
    """'DF-LC' -> (1 << 4) | 3."""
    cat, side = code.split("-")
    return CATEGORIES[cat] << 4 | SIDES[side]


def entries(text):
    out = []
    for part in text.split(";"):
        t, i, a = (int(v) for v in part.split())
        out.append((t, i, a))
    return out


def fail(msg):
    sys.exit("mkca.py: " + msg)


def main():
    formations, subs, menus, colours = {}, {}, {}, None
    for line in open(SRC, encoding="utf-8"):
        line = line.split("#", 1)[0].strip()
        if not line:
            continue
        key, value = (s.strip() for s in line.split("=", 1))
        if key.startswith("formation "):
            formations[int(key.split()[1])] = [position(c) for c in value.split()]
        elif key.startswith("sub "):
            subs[int(key.split()[1])] = entries(value)
        elif key in ("main", "prematch", "postmatch"):
            menus[key] = entries(value)
        elif key == "colours":
            colours = [int(v, 16) for v in value.split()]
        else:
            fail("unknown line " + key)

    if sorted(formations) != list(range(9)) or any(len(f) != 11 for f in formations.values()):
        fail("need formations 0..8 of 11 slots each")
    if sorted(subs) != list(range(len(subs))):
        fail("submenus must be numbered 0..m-1")

    texts = set()
    for line in open(LANG, encoding="utf-8"):
        m = re.match(r"(\d+)=", line)
        if m:
            texts.add(int(m.group(1)))
    with open(ICONS, "rb") as f:
        w, h = struct.unpack(">II", f.read(24)[16:24])
    cells = (w // 10) * (h // 11)

    main_bar = menus["main"]
    all_entries = main_bar + menus["prematch"] + menus["postmatch"] + [e for s in subs.values() for e in s]
    for t, i, a in all_entries:
        if t not in texts:
            fail("text %d is not in %s" % (t, LANG))
        if not 0 <= i < cells:
            fail("icon %d outside the %d cells of 131078.png" % (i, cells))
        if not (0 <= a <= 27 or a in (-100, -101) or -len(subs) <= a <= -1):
            fail("bad action %d" % a)
    for i, (t, icon, a) in enumerate(main_bar):
        if -len(subs) <= a <= -1 and a != -(i + 1):
            fail("main entry %d must open submenu %d (action %d)" % (i, i, -(i + 1)))
    if len(subs) < len(main_bar):
        fail("need a submenu slot per main entry")
    if colours is None or len(colours) < len(main_bar):
        fail("need a colour per main entry")
    if -100 not in [a for _, _, a in main_bar]:
        fail("main bar needs -100")
    if 10 not in [a for _, _, a in menus["prematch"]]:
        fail("pre-match bar needs 10")
    if -101 not in [a for _, _, a in menus["postmatch"]]:
        fail("post-match bar needs -101")

    data = bytearray()
    for n in range(9):
        data.extend(formations[n])

    def triples(lst):
        data.extend(struct.pack(">i", len(lst)))
        for e in lst:
            data.extend(struct.pack(">iii", *e))

    triples(main_bar)
    triples(menus["prematch"])
    triples(menus["postmatch"])
    data.extend(struct.pack(">i", len(subs)))
    for j in range(len(subs)):
        triples(subs[j])
    data.extend(struct.pack(">i", len(colours)))
    for c in colours:
        data.extend(struct.pack(">i", c))
    with open(OUT, "wb") as f:
        f.write(data)
    pages = sorted({a for _, _, a in all_entries if a >= 0})
    print("ca.bin: %d bytes; pages reached from the bars: %s" % (len(data), pages))


if __name__ == "__main__":
    main()
