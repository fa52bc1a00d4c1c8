#!/usr/bin/env python3
"""mkimages.py: writes the career's placeholder images 131072.png .. 131087.png.

Writes src/main/resources/<id>.png for the ids EconomyScreen loads with new Sprite(id)
(economy-jobs.md 2.6). There is no art: each image is a plain light placeholder with a thin
outline, sized for how the code cuts and places it on the 128x160 career screen.

Conventions the sizes assume (the image class, SpriteImage, is written elsewhere):
- split(n) cuts the image into n equal frames laid SIDE BY SIDE (a horizontal strip), so every
  split image below is n frames wide and one frame high.
- splitGrid(10, 11) cuts 10x11 cells in index order; the icon grid 131078 is ONE row of cells,
  so row-major or column-major order gives the same indices. ICON_CELLS icons (0..ICON_CELLS-1).
Ids 131079 and 131085 are never loaded and are not written.

Pure Python 3 (zlib, struct). Run from the repository root: python3 tools/mkimages.py
"""
import os
import struct
import zlib

OUT = os.path.join("src", "main", "resources")
ICON_CELLS = 20          # menu icons used by data/ca.txt: 0..19

T = (0, 0, 0, 0)         # transparent
LINE = (0x5E, 0x68, 0x68, 255)   # outline, the panels' edge colour 6187112
FILL = (0x8A, 0xA0, 0xA3, 255)   # the panels' fill colour 9085091
LIGHT = (0xE8, 0xEC, 0xEE, 255)


def png(width, height, pixels):
    """PNG bytes (8-bit RGBA) for a row-major list of (r, g, b, a)."""
    raw = bytearray()
    for y in range(height):
        raw.append(0)
        for x in range(width):
            raw.extend(pixels[y * width + x])

    def chunk(kind, data):
        body = kind + data
        return struct.pack(">I", len(data)) + body + struct.pack(">I", zlib.crc32(body) & 0xFFFFFFFF)

    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(bytes(raw), 9))
            + chunk(b"IEND", b""))


def box(w, h, fill=LIGHT, line=LINE):
    """One frame: a filled rectangle with a 1-pixel outline."""
    return [[line if x in (0, w - 1) or y in (0, h - 1) else fill for x in range(w)] for y in range(h)]


def strip(frames):
    """Frames (lists of rows, same size) placed side by side."""
    h = len(frames[0])
    rows = [[] for _ in range(h)]
    for f in frames:
        for y in range(h):
            rows[y].extend(f[y])
    return rows


def corners():
    """The 4 panel corners (4x4 each): top-left, top-right, bottom-left, bottom-right."""
    tl = ["..oo",
          ".off",
          "offf",
          "offf"]
    key = {".": T, "o": LINE, "f": FILL}
    tl = [[key[c] for c in row] for row in tl]
    tr = [row[::-1] for row in tl]
    bl = tl[::-1]
    br = tr[::-1]
    return strip([tl, tr, bl, br])


def icons():
    """ICON_CELLS menu icons, 10x11 each, in one row; each a box of its own light shade."""
    frames = []
    for i in range(ICON_CELLS):
        hue = [(0xF0, 0xD8, 0xD8), (0xD8, 0xF0, 0xD8), (0xD8, 0xD8, 0xF0), (0xF0, 0xF0, 0xD0), (0xD8, 0xF0, 0xF0)][i % 5]
        shade = 20 * (i // 5)
        fill = (hue[0] - shade, hue[1] - shade, hue[2] - shade, 255)
        f = [[T] * 10 for _ in range(11)]
        inner = box(8, 9, fill)
        for y in range(9):
            for x in range(8):
                f[y + 1][x + 1] = inner[y][x]
        frames.append(f)
    return strip(frames)


# id -> rows of pixels
IMAGES = {
    131072: corners(),                                   # split(4): panel corners; padX/padY = 4
    131073: box(3, 2, FILL),                             # vertical scroll-thumb body tile
    131074: strip([box(3, 2, FILL), box(3, 2, FILL)]),   # split(2): thumb caps top / bottom
    131075: box(2, 3, FILL),                             # horizontal scroll-thumb body tile
    131076: strip([box(5, 7, (0xE0, 0x30, 0x30, 255)), box(5, 7, (0xF0, 0xD0, 0x20, 255))]),  # split(2): red, yellow card
    131077: box(7, 7),                                   # goal icon
    131078: icons(),                                     # splitGrid(10, 11): menu icons
    131080: strip([box(5, 7), box(5, 7)]),               # split(2): left / right arrows
    131081: strip([box(5, 7), box(5, 7)]),               # split(2): picker decrease / increase
    131082: box(8, 7),                                   # unread-message icon
    131083: box(7, 7),                                   # soft-key "action available" icon
    131084: strip([box(3, 5, FILL), box(3, 5, FILL)]),   # split(2): slider knob halves, bar caps
    131086: box(7, 7),                                   # suspension icon
    131087: strip([box(7, 3), box(7, 3)]),               # split(2): menu-bar hints up / down
}


def main():
    os.makedirs(OUT, exist_ok=True)
    for rid, rows in sorted(IMAGES.items()):
        h, w = len(rows), len(rows[0])
        with open(os.path.join(OUT, "%d.png" % rid), "wb") as f:
            f.write(png(w, h, [p for row in rows for p in row]))
        print("%d.png %dx%d" % (rid, w, h))


if __name__ == "__main__":
    main()
