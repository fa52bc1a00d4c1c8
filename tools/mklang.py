#!/usr/bin/env python3
"""Builds the text files Engine.loadTexts reads (an int count, then that many UTF strings) from
lang/<xx>/*.txt ("index=text" lines, "\\n" for a line break, "#" starts a comment line):
lang/en -> src/main/resources/lang.dat, every other lang/<xx> -> <xx>.dat (indices it lacks come
from lang/en), and multi.dat (int n, n UTF menu labels, n UTF file names) for the language menu.
Run from the repository root: python3 tools/mklang.py"""
import glob, os, struct

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, "src", "main", "resources")
# language menu: (label, folder, file)
LANGUAGES = [("English", "en", "lang.dat"), ("Deutsch", "de", "de.dat")]


def read_texts(lang):
    texts = {}
    for path in sorted(glob.glob(os.path.join(ROOT, "lang", lang, "*.txt"))):
        with open(path, encoding="utf-8") as f:
            for n, line in enumerate(f, 1):
                line = line.rstrip("\n")
                if not line.strip() or line.startswith("#"):
                    continue
                index, sep, text = line.partition("=")
                if not sep or not index.strip().isdigit():
                    raise SystemExit("%s:%d: not index=text" % (path, n))
                index = int(index)
                if index in texts:
                    raise SystemExit("%s:%d: index %d given twice" % (path, n, index))
                texts[index] = text.replace("\\n", "\n")
    return texts


def utf(s):
    data = s.encode("utf-8")  # Java's modified UTF-8 for texts without NUL or non-BMP characters
    return struct.pack(">H", len(data)) + data


def write_texts(name, texts):
    count = max(texts) + 1
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(struct.pack(">i", count))
        for i in range(count):
            f.write(utf(texts.get(i, "")))


def main():
    english = read_texts("en")
    for label, lang, name in LANGUAGES:
        texts = dict(english)
        if lang != "en":
            texts.update(read_texts(lang))
        write_texts(name, texts)
    with open(os.path.join(OUT, "multi.dat"), "wb") as f:
        f.write(struct.pack(">i", len(LANGUAGES)))
        for label, lang, name in LANGUAGES:
            f.write(utf(label))
        for label, lang, name in LANGUAGES:
            f.write(utf(name))


if __name__ == "__main__":
    main()
