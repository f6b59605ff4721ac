#!/usr/bin/env python3
"""Writes blank placeholder art under src/main/resources (run from the project root).

/outfits + /images in the packed format of MainGame.loadOutfits/loadImages/loadNextImage,
plus the splash, title and exit PNGs. Every sprite is a grid sheet (header length 7, cell
w > 0, one sheet image, cells in a row), each frame a flat colour (None = transparent).
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
H = lambda v: struct.pack('>H', v)
BLUE, CREAM, RED = 0x3050E0, 0xF0E0B0, 0xE03030          # depot 0/1/2 colours
def shades(c, n):                                         # n darker-to-full shades of c
    return [sum(((c >> s & 255) * (k + 2) // (n + 1)) << s for s in (16, 8, 0)) for k in range(n)]

# id: (anchor, frameTime, dx, dy, cell w, cell h, [colour per frame])
SPRITES = {
    2: (3, 0, 0, 0, 8, 8, [0x40C040]),             # sound tick, centred at (12,8)
    3: (3, 0, 0, 0, 10, 10, [0xFFD040]),           # time-bar clock, centred at (10,10)
    4: (3, 1, 0, 0, 7, 5, [BLUE, CREAM, RED]),     # map marker, index = vehicle type
    6: (20, 0, 0, 0, 8, 15, [BLUE]),               # player vehicles = hit boxes
    7: (20, 0, 0, 0, 8, 16, [CREAM]),
    8: (20, 0, 0, 0, 9, 15, [RED]),
    9: (20, 1, 0, 0, 12, 4, [0xFF8000, 0x804000]),  # barrier: intact / hit
    10: (20, 0, 0, 0, 3, 3, [0xFF6000]),           # cone, 3x3 box
    11: (20, 0, -1, -2, 4, 4, [0xFFFF00]),         # road works, centred on 2x0 box
    13: (20, 1, 2, 2, 24, 24, [BLUE, CREAM, RED]),  # bottom-bar icon, index = depot
    16: (20, 4, 0, 0, 2, 2, [None, 0x4080FF]),     # roof lights, time = frameCount
    17: (20, 4, 0, 0, 2, 2, [0xFF4040, None]),
    18: (20, 1, 0, 0, 8, 8, [0x40A040, 0x808080, 0xC0C0C0, 0xC0C0C0, 0x40A040]),  # tiles
    19: (20, 1, 0, 0, 8, 15, [0xA040C0, 0xD080F0]),  # traffic car: down / up
    20: (36, 0, 0, 0, 16, 24, [0x604020]),         # fire-fighter foreground, bottom-left
    21: (36, 1, 0, 0, 3, 10, [0xFF6000] * 6),      # flames, bottom-anchored
    22: (36, 1, 0, 0, 3, 10, [0xFFD000] * 6),
    23: (33, 2, 0, 0, 6, 10, [0xC02000, 0x801000]),  # window fire, time = tick
    24: (3, 1, 0, 0, 3, 3, [0x80C0FF] * 3),        # water droplet, index t>>7
    25: (20, 0, 0, 0, 8, 10, [0x00C0C0]),          # shooting figures, 8x10 windows
    26: (20, 0, 0, 0, 8, 10, [0xFF0080]),
    27: (33, 0, 0, 0, 12, 20, [0x404040]),         # gun foreground, bottom-centre
    28: (20, 0, 0, 0, 8, 10, [0xFFC090]),          # resident
    29: (3, 0, 0, 0, 14, 21, [0x806040]),          # lane pick-up point
    30: (3, 1, 0, 0, 16, 23, shades(0x60A0FF, 4)),  # layer under 29 (1-px rim)
    31: (3, 1, 0, 0, 6, 6, shades(0xFFFF80, 4)),   # layer over 29
    32: (3, 1, 0, 0, 8, 8, shades(0x20C0A0, 4)),   # lane figure, index = direction
    33: (3, 1, 0, 0, 4, 4, [0xFFFFFF] * 4),        # "carrying" overlay
    34: (3, 1, 0, 0, 10, 3, [0xF0C0A0] * 4),       # arms layer
    35: (10, 2, 0, 0, 6, 10, [0xFF80FF, 0xC060C0]),  # waving person, right anchor
}
# frame index passed by the code -> frames needed (frameTime must be 1)
INDEXED = {4: 3, 9: 2, 13: 3, 18: 5, 19: 2, 21: 6, 22: 6, 24: 3, 30: 4, 31: 4, 32: 4, 33: 4, 34: 4}
SIZED = {6: (8, 15), 7: (8, 16), 8: (9, 15), 19: (8, 15), 18: (8, 8)}
# other PNGs: name -> (w, h, colour)
PNGS = {'logo.png': (96, 48, 0x3060C0), 'logo/star0.png': (12, 12, 0x909090),
        'logo/star1.png': (12, 12, 0xFFD000), 'logo/star2.png': (12, 12, 0x505050),
        'logo/ask0.png': (48, 12, 0x808080), 'logo/ask1.png': (4, 1, 0x808080),
        'logo/ask2.png': (24, 12, 0x808080), 'logo/ask3.png': (24, 12, 0x808080),
        'logo/ani0.png': (96, 64, 0xC04040), 'logo/ani1.png': (96, 64, 0x40A040),
        'logo/ani2.png': (96, 64, 0x4040C0), 'title3.png': (128, 160, 0x204080),
        'last.png': (128, 160, 0x203040)}


def png(w, h, pal, pix, trns):
    ch = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    raw = b''.join(b'\0' + pix[r * w:(r + 1) * w] for r in range(h))
    return (b'\x89PNG\r\n\x1a\n' + ch(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + ch(b'PLTE', b''.join(c.to_bytes(3, 'big') for c in pal))
            + (ch(b'tRNS', b'\0') if trns else b'') + ch(b'IDAT', zlib.compress(raw, 9)) + ch(b'IEND', b''))


def build():
    pal = [0] + sorted({c for s in SPRITES.values() for c in s[6] if c is not None})  # 0 = transparent
    outf, blocks = [b'\0\0\0', H(len(SPRITES))], []
    for n, (sid, (an, ft, dx, dy, cw, chh, cols)) in enumerate(sorted(SPRITES.items())):
        outf += [H(sid), H(7), bytes([an, ft, dx & 255, dy & 255, cw, chh, 0]), H(1), H(n)]
        w = cw * len(cols)
        pix = bytes(0 if cols[x // cw] is None else pal.index(cols[x // cw]) for y in range(chh) for x in range(w))
        used = sorted(set(pix))
        p = png(w, chh, [pal[i] for i in used], pix.translate(bytes(used.index(i) if i in used else 0 for i in range(256))), 0 in used)
        blocks.append(min(b'\2' + struct.pack('>HH', w, chh) + pix, b'\1' + H(len(p)) + p, key=len))
    outf += [H(1), H(len(pal)), b''.join(c.to_bytes(3, 'big') for c in pal), H(len(blocks))]
    outf += [H(0) + b'\0' + H(i) for i in range(len(blocks))]  # palette 0, no transform, block i
    files = {'outfits': b''.join(outf), 'images': b'\0' * 5 + b''.join(blocks)}
    for name, (w, h, c) in PNGS.items():
        files[name] = png(w, h, [c], bytes(w * h), False)
    return files


def check(outf, imgs):
    """Re-reads both files the way loadOutfits / loadImages / loadNextImage do."""
    def rd(b, p, n):
        assert p + n <= len(b), 'short read'
        return b[p:p + n], p + n
    u16 = lambda b, p: (struct.unpack('>H', rd(b, p, 2)[0])[0], p + 2)
    defs, p = {}, 3
    cnt, p = u16(outf, p)
    for _ in range(cnt):
        sid, p = u16(outf, p)
        hl, p = u16(outf, p)
        hdr, p = rd(outf, p, hl)
        fn, p = u16(outf, p)
        fl, p = rd(outf, p, 2 * fn)
        assert sid < 36 and sid not in defs and hl >= 7 and (hl - 7) % 4 == 0, sid
        defs[sid] = (hl, hdr, struct.unpack('>%dH' % fn, fl))
    pals = []
    npal, p = u16(outf, p)
    for _ in range(npal):
        ne, p = u16(outf, p)
        pl, p = rd(outf, p, 3 * ne)
        assert ne >= 1
        pals.append(ne)
    nimg, p = u16(outf, p)
    info = []
    for _ in range(nimg):
        b, p = rd(outf, p, 5)
        info.append(struct.unpack('>HBH', b))
    assert p == len(outf), 'trailing bytes in /outfits'
    sizes, q, blk = {}, 5, -1
    for i, (pi, tr, bi) in enumerate(info):
        assert pi < npal and tr == 0, i
        assert bi in (blk, blk + 1), 'blocks must be read in order'
        if bi == blk:
            sizes[i] = sizes[i - 1]
            continue
        blk = bi
        t, q = rd(imgs, q, 1)
        if t[0] == 2:
            (w, h), q = struct.unpack('>HH', rd(imgs, q, 4)[0]), q + 4
            px, q = rd(imgs, q, w * h)
            assert max(px) < pals[pi], 'pixel index outside palette'
            assert 93 + 3 * pals[pi] + (w + 1) * h <= 2872, 'raw image too big for buildPng'
        else:
            n, q = u16(imgs, q)
            d, q = rd(imgs, q, n)
            assert n <= 2872 and d[:8] == b'\x89PNG\r\n\x1a\n', i
            w, h = struct.unpack('>II', d[16:24])
            idat = d.index(b'IDAT')
            ln = struct.unpack('>I', d[idat - 4:idat])[0]
            assert len(zlib.decompress(d[idat + 4:idat + 4 + ln])) == (w + 1) * h
        sizes[i] = (w, h)
    assert q == len(imgs), 'trailing bytes in /images'
    rows = []
    for sid, (hl, h, fl) in sorted(defs.items()):
        assert all(x < nimg for x in fl), sid
        an, ft, cw, chh = h[0], h[1], h[4], h[5]
        fr = ft & 127 if ft < 128 else (ft & 127) * 10
        if hl != 7:
            tot = (hl - 7) // 4
        elif cw == 0:
            tot = len(fl)
            assert an in (0, 20, 24, 17, 18, 36, 40, 33, 34, 3, 6, 10), 'bad MIDP anchor %d' % sid
        else:
            w, hh = sizes[fl[0]]
            tot = w // cw * (hh // chh)
        if sid in INDEXED:
            assert fr == 1 and tot >= INDEXED[sid], 'sprite %d needs frameTime 1, %d frames' % (sid, INDEXED[sid])
        if sid in SIZED:
            assert (cw, chh) == SIZED[sid] and an == 20 and h[2] == h[3] == 0, sid
        rows.append((sid, cw, chh, tot, fr, an, (h[2] ^ 128) - 128, (h[3] ^ 128) - 128))
    drawn = {2, 3, 4, 6, 7, 8, 9, 10, 11, 13} | set(range(16, 36))
    assert drawn <= set(defs), 'missing sprite definitions'
    return rows


if __name__ == '__main__':
    files = build()
    for name, data in files.items():
        path = os.path.join(OUT, name)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, 'wb') as f:
            f.write(data)
        print('%-16s %5d bytes' % ('/' + name, len(data)))
    print('id  cell   frames ftime anchor dx dy')
    rd = lambda n: open(os.path.join(OUT, n), 'rb').read()
    for r in check(rd('outfits'), rd('images')):
        print('%2d %2dx%-2d  %2d     %d    %2d   %2d %2d' % r)
