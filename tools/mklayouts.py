#!/usr/bin/env python3
"""mklayouts.py: writes src/main/resources/131088.bin from data/layouts.txt.

131088.bin (economy-jobs.md 2.5, read by EconomyScreen at load as Engine.loadBytes(131088)):
ASCII "count:" followed by count layout names, each a run of letters ended by one ','.
Name P is the layout of career page P; the code needs at least 28 (pages 0..27).

Pure Python 3. Run from the repository root: python3 tools/mklayouts.py
"""
import os
import re
import sys

SRC = os.path.join("data", "layouts.txt")
OUT = os.path.join("src", "main", "resources", "131088.bin")
LETTERS = set("rcABDEFGHIJKLOPQTYZ")


def main():
    pages = {}
    for line in open(SRC, encoding="utf-8"):
        line = line.split("#", 1)[0].strip()
        if line:
            p, spec = line.split()
            if not re.fullmatch(r"[A-Za-z]+", spec) or not set(spec) <= LETTERS:
                sys.exit("mklayouts.py: bad layout for page %s: %s" % (p, spec))
            if spec.count("r") > 3:
                sys.exit("mklayouts.py: page %s has more than 3 rows" % p)
            pages[int(p)] = spec
    if sorted(pages) != list(range(len(pages))) or len(pages) < 28:
        sys.exit("mklayouts.py: need pages 0..27 without gaps")
    data = "%d:" % len(pages) + "".join(pages[p] + "," for p in range(len(pages)))
    with open(OUT, "wb") as f:
        f.write(data.encode("ascii"))
    print("131088.bin: " + data)


if __name__ == "__main__":
    main()
