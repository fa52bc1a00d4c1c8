#!/usr/bin/env python3
"""mkmenuimages.py: writes the blank placeholder images Engine loads (the art is missing) into src/main/resources:
plain shapes of sizes that fit how Engine cuts and places them. Pure Python (zlib).
Run from the repository root: python3 tools/mkmenuimages.py"""
import os

import mkimages

OUT = os.path.join(os.path.dirname(os.path.dirname(os.path.abspath(__file__))), "src", "main", "resources")


def png(name, w, h, pixel):
    """pixel(x, y) -> (r, g, b, a)"""
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(mkimages.png(w, h, [pixel(x, y) for y in range(h) for x in range(w)]))


def fill(rgb):
    return lambda x, y: rgb + (255,)


def frames(size, shapes):
    """shapes side by side, each size x size; a shape is pixel(x, y) in its own frame"""
    return lambda x, y: shapes[x // size](x % size, y)


def disc(size, rgb):
    r = size / 2.0
    return lambda x, y: rgb + (255,) if (x + 0.5 - r) ** 2 + (y + 0.5 - r) ** 2 <= r * r else (0, 0, 0, 0)


def triangle(size, rgb, up):
    def p(x, y):
        row = y if up else size - 1 - y
        return rgb + (255,) if abs(x + 0.5 - size / 2.0) <= row / 2.0 + 0.5 and 2 <= y < size - 2 else (0, 0, 0, 0)
    return p


def box(size, rgb):
    return lambda x, y: rgb + (255,) if 1 <= x < size - 1 and 3 <= y < size - 3 else (0, 0, 0, 0)


def main():
    png("65536.png", 240, 298, fill((0x2E, 0x6B, 0x3A)))             # title background
    png("65537.png", 40, 40, disc(40, (0xFF, 0xFF, 0xFF)))            # loading wheel centre
    png("65538.png", 36, 12, frames(12, [disc(12, (0xFF, 0xFF, 0xFF))] * 3))  # 3 balls
    png("65539.png", 32, 16, frames(16, [box(16, (0x9D, 0xFF, 0xFF))] * 2))   # menu frame, 2 parts
    png("65540.png", 240, 298, fill((0x24, 0x55, 0x30)))             # menu backdrop
    white, grey, green, red = (0xFF, 0xFF, 0xFF), (0xA0, 0xA0, 0xA0), (0x40, 0xD0, 0x40), (0xE0, 0x40, 0x40)
    png("65542.png", 144, 16, frames(16, [                           # UI icons, 9 frames:
        box(16, green),                   # 0 select
        box(16, red),                     # 1 back
        triangle(16, grey, False),        # 2 down arrow (also the mask-4 key)
        triangle(16, grey, True),         # 3 up arrow
        triangle(16, white, False),       # 4 down arrow, lit
        triangle(16, white, True),        # 5 up arrow, lit
        box(16, white),                   # 6 mask-8 key (skip on the brand screen)
        box(16, grey),                    # 7 mask-16 key
        fill((0, 0, 0))]))                # 8 unused
    png("l.png", 80, 30, fill((0xF0, 0xC0, 0x20)))                   # logo
    png("l_de.png", 80, 30, fill((0x20, 0xC0, 0xF0)))                # logo, German
    png("brand0.png", 120, 60, fill((0x30, 0x30, 0x90)))             # brand splash


if __name__ == "__main__":
    main()
