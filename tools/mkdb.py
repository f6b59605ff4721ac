#!/usr/bin/env python3
"""Writes src/main/resources/db and src/main/resources/levels.

Readers: MainGame.loadDatabase (/db), Board.collectPending via loadSizedResource (/levels).
Run from the project root: python3 tools/mkdb.py
"""
import os

# Table 0, screens 0..61 (rows not listed are all zero).
# Hooks: frame = per-frame, leave, setup, enter.  wk = worker (255 none).
# limit in ms.  type 0 plain, 1 text pager, 2 list.  text 0 = screenTextN, n = UiStrings[n+49].
SCREENS = {
    # scr: (frame, leave, setup, enter, rep, wk, limit, type, pager, text)
    0: (0, 0, 0, 0, 0, 255, 0, 0, 0, 0),     # initial currentScreen
    2: (0, 0, 0, 0, 0, 255, 0, 1, 0, 0),     # help page: driving
    3: (0, 0, 0, 0, 1, 255, 0, 0, 0, 0),     # pause menu
    5: (0, 0, 0, 0, 0, 255, 0, 1, 0, 0),     # help page: minigame
    6: (0, 0, 0, 0, 0, 255, 0, 1, 0, 1),     # confirm main menu
    7: (0, 0, 0, 0, 0, 255, 0, 1, 0, 2),     # confirm exit
    8: (0, 0, 0, 0, 0, 2, 0, 0, 0, 0),       # boot, worker 2
    9: (0, 0, 48, 0, 0, 255, 0, 1, 0, 0),    # minigame result
    10: (17, 0, 0, 0, 1, 255, 0, 0, 0, 0),   # minigame loading
    11: (58, 0, 0, 0, 1, 255, 0, 0, 0, 0),   # road sprites reload
    12: (0, 0, 0, 0, 0, 255, 0, 1, 0, 0),    # minigame briefing
    13: (65, 0, 64, 0, 1, 255, 0, 0, 0, 0),  # save, then exit
    14: (22, 0, 25, 0, 1, 255, 0, 0, 0, 0),  # countdown 3-2-1
    15: (21, 20, 0, 19, 1, 255, 0, 0, 0, 0), # minigame play
    16: (24, 0, 0, 0, 1, 255, 0, 0, 0, 0),   # time up
    19: (0, 0, 0, 0, 1, 255, 0, 0, 0, 0),    # settings
    23: (0, 0, 0, 0, 0, 255, 0, 0, 0, 0),    # start-game submenu
    24: (0, 0, 0, 0, 0, 255, 0, 1, 0, 3),    # confirm new game
    26: (0, 0, 62, 36, 0, 255, 2000, 0, 0, 0),  # level title card
    27: (0, 0, 0, 0, 0, 255, 0, 1, 0, 0),    # level goal page
    28: (5, 61, 52, 60, 1, 255, 0, 1, 1, 0), # driving
    29: (46, 18, 43, 0, 1, 255, 0, 1, 1, 0), # arrival
    30: (0, 0, 0, 0, 0, 255, 0, 1, 2, 5),    # arrived message
    31: (46, 18, 43, 0, 1, 255, 0, 1, 1, 0), # level time over
    32: (0, 0, 0, 0, 0, 255, 0, 1, 2, 6),    # time over message
    33: (0, 38, 0, 0, 0, 255, 0, 1, 0, 0),   # level end page
    34: (0, 0, 39, 0, 0, 255, 0, 1, 0, 0),   # congratulations
    35: (65, 0, 64, 0, 1, 255, 0, 0, 0, 0),  # save after level end
    36: (6, 0, 64, 0, 1, 255, 0, 0, 0, 0),   # save after last level
    37: (0, 0, 51, 0, 0, 255, 0, 0, 0, 0),   # level result menu
    40: (29, 0, 30, 0, 1, 255, 0, 1, 3, 0),  # depot map
    41: (40, 0, 47, 0, 1, 255, 0, 1, 3, 0),  # order map
    42: (46, 18, 43, 0, 1, 255, 0, 1, 1, 0), # order expired: brakes
    43: (0, 0, 0, 0, 0, 255, 0, 1, 2, 7),    # order expired message
    44: (0, 0, 0, 0, 0, 255, 2000, 0, 0, 0), # title image
    45: (0, 0, 0, 0, 0, 255, 0, 0, 0, 0),    # main menu
    46: (0, 0, 0, 0, 0, 255, 0, 2, 0, 0),    # help topic list (only type 2)
    48: (0, 0, 0, 0, 0, 255, 0, 1, 0, 0),    # help topic page
    50: (0, 0, 0, 0, 0, 255, 0, 1, 0, 0),    # about
    51: (57, 0, 0, 0, 1, 255, 0, 0, 0, 0),   # boot loading
    52: (65, 0, 64, 0, 1, 255, 0, 0, 0, 0),  # save, then main menu
    53: (0, 0, 0, 0, 0, 255, 0, 1, 0, 4),    # confirm reset
    55: (7, 0, 0, 0, 1, 255, 0, 0, 0, 0),    # level loading
    56: (0, 0, 0, 0, 0, 255, 0, 0, 0, 0),    # exit dialog (54 -> 56)
    61: (6, 0, 16, 0, 1, 255, 0, 0, 0, 0),   # reset and save
}

# Table 1, slot type of rules 0..36: 0 left, 1 right, 2 list item, 3 right alt, 4 never, 5 left+fire.
RULE_TYPES = [5, 4, 5, 1, 5, 0, 1, 1, 1, 1, 4, 5, 4, 4, 4, 4, 4, 4, 2, 2,
              2, 2, 4, 2, 4, 2, 2, 2, 2, 2, 4, 4, 2, 2, 2, 4, 4]

# Tables 2/3, chains (result 62+k): entries (cond, hook, result); last entry has cond 0.
CHAINS = [
    [(1, 0, 5), (0, 0, 2)],      # 62 pause Help: minigame help or driving help
    [(1, 48, 52), (0, 0, 52)],   # 63 main menu yes: end minigame, save
    [(1, 48, 13), (0, 0, 13)],   # 64 exit yes: end minigame, save
    [(7, 0, 34), (0, 0, 37)],    # 65 level saved: congratulations or result menu
    [(8, 0, 24), (0, 33, 55)],   # 66 New game: confirm if saved
]

# Table 4, rules: (screen, rule, cond, hook, result).  Results: -2 run item, -3 handled,
# -4 back, 62+k chain k.  cond +128 = negated (128 = never).
RULES = [
    (8, 48, 0, 0, 51), (51, 50, 0, 0, 44), (44, 35, 0, 0, 45),
    (45, 4, 0, 0, -2), (45, 9, 0, 0, 54), (45, 21, 0, 0, 23), (45, 23, 0, 0, 46),
    (45, 26, 0, 0, 50), (45, 27, 0, 0, 19), (45, 34, 0, 0, -3),
    (23, 4, 0, 0, -2), (23, 7, 0, 0, 45), (23, 18, 8, 32, 55), (23, 19, 8, 34, 55),
    (23, 20, 0, 0, 66),
    (24, 2, 0, 33, 55), (24, 3, 0, 0, -4),
    (55, 46, 0, 0, 26), (55, 45, 0, 0, 40), (26, 35, 0, 0, 27), (27, 0, 0, 0, 40),
    (40, 0, 13, 0, 41), (40, 6, 0, 0, 3), (40, 7, 128, 0, 0),
    (41, 0, 0, 13, 28), (41, 7, 0, 0, 40),
    (28, 5, 0, 0, 40), (28, 6, 0, 0, 3), (28, 42, 0, 0, 42), (28, 43, 0, 0, 29),
    (28, 44, 0, 0, 31), (28, 47, 0, 54, -3),
    (29, 50, 0, 0, 30), (29, 47, 0, 54, -3), (30, 0, 0, 0, 10),
    (10, 50, 0, 12, 12), (12, 0, 0, 0, 14), (12, 7, 128, 0, 0),
    (14, 38, 0, 0, 15), (14, 6, 0, 0, 3), (15, 37, 0, 0, 16), (15, 6, 0, 0, 3),
    (16, 41, 0, 0, 9), (9, 0, 0, 0, 11), (11, 50, 0, 0, 40),
    (42, 50, 0, 0, 43), (42, 47, 0, 54, -3), (43, 0, 0, 0, 40),
    (31, 50, 0, 0, 32), (31, 47, 0, 54, -3), (32, 0, 0, 0, 33), (33, 0, 0, 35, 35),
    (35, 50, 0, 0, 65), (34, 0, 0, 0, 36), (36, 50, 0, 0, 45),
    (37, 4, 0, 0, -2), (37, 18, 0, 32, 55), (37, 19, 0, 34, 55), (37, 32, 0, 0, 45),
    (3, 4, 0, 0, -2), (3, 7, 0, 0, -4), (3, 23, 0, 0, 62), (3, 25, 0, 31, -3),
    (3, 29, 0, 0, 6), (3, 33, 0, 0, 7),
    (2, 8, 0, 0, -4), (5, 8, 0, 0, -4), (6, 2, 0, 0, 63), (6, 3, 0, 0, -4),
    (7, 2, 0, 0, 64), (7, 3, 0, 0, -4), (52, 50, 0, 0, 45), (13, 50, 0, 0, 54),
    (19, 4, 0, 0, -2), (19, 7, 0, 0, 45), (19, 25, 0, 31, -3), (19, 28, 0, 0, 53),
    (53, 2, 0, 64, 61), (53, 3, 0, 0, -4), (61, 50, 0, 0, 19),
    (46, 4, 0, 0, 48), (46, 7, 0, 0, 45), (48, 8, 0, 0, 46), (50, 7, 0, 0, 45),
]

# Table 6, sprite group masks for sprites 0..35.
UI, ROAD, FIRE, SHOOT, LANES = 0x2, 0x10, 0x4000, 0x10000, 0x40000
SPRITES = ([0, 0, 1 | UI, UI] + [ROAD, 0] + [ROAD] * 6 + [0, ROAD, 0, 0, ROAD, ROAD]
           + [ROAD | LANES] * 2 + [FIRE] * 5 + [SHOOT] * 3 + [FIRE | SHOOT] + [LANES] * 7)

# Table 8, colour schemes: (edge colour, unused, facade fill).
COLOURS = [(0x8C6440, 0, 0xC8A07A), (0x6E6E8C, 0, 0xB4B4C8), (0x96784B, 0, 0xD2B48C),
           (0x6E4B32, 0, 0xA0785A), (0x8C8C78, 0, 0xC8C8B4), (0x50647A, 0, 0x8CA0B4),
           (0xA08C64, 0, 0xDCC8A0)]
POINTS = [(10, 2, 10, 15), (5, 20, 5, 10), (5, 2, 10, 10)]  # t9: fire, lanes, shooting (x5)
FIRES = [3, 4, 5, 6, 7, 8]                                  # t10 per difficulty
LANES_T = [(28, 7), (25, 7), (22, 7), (19, 7), (17, 7), (15, 7)]  # t11: period, bay mask
SHOOT_T = [(25, 40, 45), (22, 36, 40), (19, 32, 35), (16, 28, 30), (14, 24, 26), (12, 20, 22)]
# t13 per level: kind thresholds c0..c2 (%), goal $, min open, max open, order interval.
LEVELS = [(34, 67, 100, g, lo, hi, iv) for g, lo, hi, iv in
          [(1200, 1, 2, 40), (1800, 2, 3, 36), (2400, 2, 3, 32), (3000, 2, 4, 28),
           (3600, 3, 4, 26), (4200, 3, 5, 24), (5000, 3, 5, 22), (5000, 3, 5, 22)]]  # row 7 dummy

# /levels: per tier (= depot) three distance groups of destination cells (x 0..110, y 0..80).
# Levels 0-1 use group 0, levels 2-3 groups 0-1, level 4+ all.
DEPOTS = [(18, 20), (92, 22), (55, 68)]
DEST = [
    [[(30, 20), (9, 11), (18, 38), (35, 29), (4, 2), (23, 47), (47, 11), (42, 2), (63, 20), (6, 56)],
     [(51, 38), (11, 65), (39, 56), (68, 29), (27, 74), (56, 47), (80, 11), (44, 65)],
     [(75, 2), (101, 20), (89, 38), (77, 56), (106, 29), (65, 74), (94, 47), (82, 65), (98, 74)]],
    [[(96, 11), (84, 29), (74, 20), (100, 38), (86, 2), (105, 47), (88, 56), (93, 65), (58, 11), (72, 47)],
     [(62, 38), (41, 20), (46, 29), (53, 2), (76, 74), (50, 56), (29, 38), (20, 11)],
     [(34, 47), (3, 20), (8, 29), (15, 2), (38, 74), (17, 56), (22, 65), (5, 74)]],
    [[(71, 65), (66, 56), (33, 65), (45, 47), (87, 74), (28, 56), (57, 29), (40, 38), (16, 74), (83, 47)],
     [(52, 20), (104, 65), (78, 38), (99, 56), (12, 47), (24, 29)],
     [(69, 11), (64, 2), (36, 11), (2, 38), (26, 2), (107, 11), (102, 2)]],
]


def table(widths, rows):
    out = bytes([len(widths)]) + bytes(widths) + len(rows).to_bytes(2, 'big')
    for row in rows:
        for v, w in zip(row, widths):
            out += (v & ((1 << 8 * w) - 1)).to_bytes(w, 'big')
    return out


def screen_row(s):
    f, lv, su, en, rep, wk, lim, ty, pg, tx = SCREENS.get(s, (0,) * 10)
    return (en << 24 | su << 16 | lv << 8 | f, lim << 16 | wk << 8 | rep, tx << 16 | pg << 8 | ty)


heads, entries = [], []
for chain in CHAINS:
    heads.append(len(entries))
    entries += [r << 16 | h << 8 | c for c, h, r in chain]

TABLES = [
    ((4, 4, 3), [screen_row(s) for s in range(62)]),
    ((1,), [(t,) for t in RULE_TYPES]),
    ((1,), [(h,) for h in heads]),
    ((3,), [(e,) for e in entries]),
    ((3, 3), [(r << 16 | s, res << 16 | h << 8 | c) for s, r, c, h, res in RULES]),
    ((1,), []),
    ((3,), [(m,) for m in SPRITES]),
    ((1,), []),
    ((3, 1, 3), COLOURS),
    ((1, 1, 1, 1), POINTS),
    ((1,), [(n,) for n in FIRES]),
    ((1, 1), LANES_T),
    ((1, 1, 1), SHOOT_T),
    ((1, 1, 1, 2, 1, 1, 1), LEVELS),
]
db = bytes([0, 0, 0, len(TABLES)]) + b''.join(table(w, r) for w, r in TABLES)


def sx(v, bits):  # sign-extend v from the given width
    v &= (1 << bits) - 1
    return v - (1 << bits) if v >> (bits - 1) else v


# Self-check: read db back the way MainGame.loadDatabase does.
assert len(db) <= 2872, len(db)
pos, tabs = 4, []
for _ in range(sx(db[3], 8)):
    cols = db[pos]; widths = db[pos + 1:pos + 1 + cols]; pos += 1 + cols
    rows = db[pos] << 8 | db[pos + 1]; pos += 2
    vals = []
    for _ in range(rows * cols):
        w = widths[len(vals) % cols]
        vals.append(sx(int.from_bytes(db[pos:pos + w], 'big'), 8 * w)); pos += w
    tabs.append((rows, vals))
assert pos == len(db) and len(tabs) == 14
assert [r for r, _ in tabs] == [62, 37, 5, 10, 84, 0, 36, 0, 7, 3, 6, 6, 6, 8]
for (w, rows), (_, vals) in zip(TABLES, tabs):
    assert vals == [sx(v, 32 if x == 4 else 8 * x) for row in rows for v, x in zip(row, w)]
keys = tabs[4][1][0::2]
assert len(set(keys)) == len(keys), 'duplicate (screen, rule)'
assert all(c[-1][0] == 0 for c in CHAINS) and len(SPRITES) == 36

# /levels: u16 length, then payload; Board parses from payload[2].
levels = bytes(2) + bytes(len(DEST[t][g]) if g < 3 else 0 for g in range(4) for t in range(3))
levels += bytes(c for t in DEST for grp in t for p in grp for c in p)
levels += bytes(c for p in DEPOTS for c in p)
# addJob needs, from any cell, enough group-0 destinations more than 5 cells away on
# one axis (at most 4 of them can be taken by open orders).
for g0 in (t[0] for t in DEST):
    assert len(g0) >= 8
    assert all(sum(abs(px - x) > 5 or abs(py - y) > 5 for px, py in g0) >= 6
               for x in range(111) for y in range(81))
allp = [p for t in DEST for grp in t for p in grp]
assert all(0 <= x <= 110 and 0 <= y <= 80 for x, y in allp + DEPOTS)
assert all(max(abs(a[0] - b[0]), abs(a[1] - b[1])) > 5 for a in allp for b in DEPOTS)
levels = len(levels).to_bytes(2, 'big') + levels

out = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
os.makedirs(out, exist_ok=True)
for name, data in (('db', db), ('levels', levels)):
    with open(os.path.join(out, name), 'wb') as f:
        f.write(data)
    print(name, len(data), 'bytes')
