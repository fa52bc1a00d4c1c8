#!/usr/bin/env python3
"""mkleague.py: writes the career's league data from data/clubs.txt and data/players.txt.

Writes, in src/main/resources (read by EconomyScreen through Engine2.openStream/openResource):
  0.bin  league stream (economy-jobs.md 2.2): byte leagues (1), byte clubs per league (20), then
         per club c: short global club id in table row c at season 0, short rating of club c
         (100 x the mean rating of the club's first 16 players).
  1.bin  team file (2.3): u8 count, then per club: UTF name, int tactic (nibble 0 formation,
         nibbles 1..6 the style levels).
  2.bin  player file (2.4): short count, then per player: short id, UTF name, short price,
         byte 0 (ignored), byte club id, 12 stat bytes ([0] position, [1] 2nd position or -1,
         [3] attack, [4] defence, [5]..[8] technique stamina pace passing, [11] age; rest 0).
Checks what the code needs: 20 clubs, 16 to 23 contiguous players per club, the first 11 in
the categories of the club's formation (data/ca.txt), every formation fillable by arrangeSlots
(ES.10) for every club, ratings 40..90 by the proposed MenuEntry.getRating() (rating() below).

Pure Python 3. Run from the repository root (after tools/mkca.py): python3 tools/mkleague.py
"""
import os
import struct
import sys

sys.dont_write_bytecode = True
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from mkca import position  # noqa: E402  (CATEGORY-SIDE codes, shared with ca.bin)

CLUBS = os.path.join("data", "clubs.txt")
PLAYERS = os.path.join("data", "players.txt")
CA = os.path.join("src", "main", "resources", "ca.bin")
OUT = os.path.join("src", "main", "resources")


def fail(msg):
    sys.exit("mkleague.py: " + msg)


def rating(stats):
    """The proposed MenuEntry.getRating(): key skill counted twice plus the four skills, / 6."""
    cat = stats[0] >> 4
    if cat < 2:
        key = stats[4]
    elif cat == 3:
        key = stats[3]
    else:
        key = (stats[3] + stats[4]) // 2
    return (2 * key + stats[5] + stats[6] + stats[7] + stats[8]) // 6


def kind_matches(want, kind):
    return (want == kind or want == 6 or kind == 6 or want == 0 and kind in (5, 3)
            or want == 1 and kind in (5, 4) or want == 2 and kind in (3, 4))


def arrange_slots(players, record):
    """ES.10 arrangeSlots, step by step; returns False where the Java code would index -1."""
    keys = [rating(p["stats"]) for p in players]
    placed = 0
    for code in reversed(record):
        want, best_key, best = code & 15, -1, -1
        for j, p in enumerate(players):
            if placed & 1 << j:
                continue
            s = p["stats"]
            if best == -1 and s[1] >> 4 == code >> 4 and kind_matches(want, s[1] & 15):
                best = j
            if s[0] >> 4 == code >> 4:
                if keys[j] > best_key and kind_matches(want, s[0] & 15):
                    best_key, best = keys[j], j
                if best_key == -1:
                    best = j
        if best == -1:
            return False
        placed |= 1 << best
    return True


def main():
    clubs, table = [], None
    for line in open(CLUBS, encoding="utf-8"):
        line = line.split("#", 1)[0].strip()
        if not line:
            continue
        if line.startswith("table"):
            table = [int(v) for v in line.split("=", 1)[1].split()]
            continue
        cid, name, formation, levels = (s.strip() for s in line.split("|"))
        levels = [int(v) for v in levels.split()]
        formation = int(formation)
        if int(cid) != len(clubs) or not 0 <= formation <= 8 or len(levels) != 6 \
                or any(not 0 <= v <= 10 for v in levels) or not name:
            fail("bad club line: " + line)
        tactic = formation
        for i, v in enumerate(levels):
            tactic |= v << 4 * (i + 1)
        clubs.append({"name": name, "formation": formation, "tactic": tactic})
    n = len(clubs)
    if n != 20 or sorted(table) != list(range(n)):
        fail("need 20 clubs and a table order holding each once")

    with open(CA, "rb") as f:
        records = [list(struct.unpack(">11b", f.read(11))) for _ in range(9)]

    players, ids = [], set()
    for line in open(PLAYERS, encoding="utf-8"):
        line = line.split("#", 1)[0].strip()
        if not line:
            continue
        pid, club, name, pos, pos2, price, skills, age = (s.strip() for s in line.split("|"))
        skills = [int(v) for v in skills.split()]
        stats = [0] * 12
        stats[0] = position(pos)
        stats[1] = -1 if pos2 == "-" else position(pos2)
        stats[3:9] = skills
        stats[11] = int(age)
        p = {"id": int(pid), "club": int(club), "name": name, "price": int(price), "stats": stats}
        if p["id"] in ids or not 0 <= p["id"] < 32768 or not name or name[0] in "#%@" \
                or not 0 < p["price"] < 65536 or len(skills) != 6 \
                or any(not 1 <= v <= 99 for v in skills) or not 16 <= stats[11] <= 63:
            fail("bad player line: " + line)
        ids.add(p["id"])
        players.append(p)

    squads, seen = {}, []
    for p in players:
        if not seen or seen[-1] != p["club"]:
            if p["club"] in squads:
                fail("club %d's players are not contiguous" % p["club"])
            seen.append(p["club"])
            squads[p["club"]] = []
        squads[p["club"]].append(p)
    if sorted(squads) != list(range(n)):
        fail("every club needs players")

    ratings = []
    for c in range(n):
        squad = squads[c]
        if not 16 <= len(squad) <= 23:
            fail("club %d has %d players (16..23)" % (c, len(squad)))
        record = records[clubs[c]["formation"]]
        for i in range(11):
            if squad[i]["stats"][0] >> 4 != record[i] >> 4:
                fail("club %d: XI slot %d is not in its formation's category" % (c, i))
        for f in range(9):
            if not arrange_slots(squad, records[f]):
                fail("club %d cannot fill formation %d" % (c, f))
        rs = [rating(p["stats"]) for p in squad]
        if min(rs) < 40 or max(rs) > 90:
            fail("club %d: rating outside 40..90" % c)
        ratings.append(100 * sum(rs[:16]) // 16)

    with open(os.path.join(OUT, "0.bin"), "wb") as f:
        f.write(struct.pack(">bb", 1, n))
        for c in range(n):
            f.write(struct.pack(">hh", table[c], ratings[c]))

    def utf(s):
        b = s.encode("utf-8")
        return struct.pack(">H", len(b)) + b

    with open(os.path.join(OUT, "1.bin"), "wb") as f:
        f.write(struct.pack(">B", n))
        for club in clubs:
            f.write(utf(club["name"]) + struct.pack(">i", club["tactic"]))

    with open(os.path.join(OUT, "2.bin"), "wb") as f:
        f.write(struct.pack(">h", len(players)))
        for p in players:
            f.write(struct.pack(">h", p["id"]) + utf(p["name"]) + struct.pack(">Hbb", p["price"], 0, p["club"])
                    + struct.pack(">12b", *p["stats"]))

    for c in range(n):
        print("%2d %-18s formation %d  players %2d  rating %d" % (c, clubs[c]["name"], clubs[c]["formation"],
                                                                len(squads[c]), ratings[c]))
    print("0.bin, 1.bin, 2.bin: %d clubs, %d players" % (n, len(players)))


if __name__ == "__main__":
    main()
