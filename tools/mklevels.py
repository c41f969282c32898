#!/usr/bin/env python3
# -*- coding: utf-8 -*-
# Writes src/main/resources/levels.lev (format: shared/gaps/world.md 1.1, read by LevelMap) from the ASCII stages
# in stages.py. Tile codes come from /work/notes/world-api.md (CodeTable). Each stage is checked to be solvable by a
# small search (the armadillo rolls until a wall; it picks up every coin it rolls over).
# usage: mklevels.py [OUT]
import struct, sys, zlib
OUT = sys.argv[1] if len(sys.argv) > 1 else 'src/main/resources/levels.lev'

# char -> (layer, code); the object chars come from stages.apply_codes (CodeTable codes, world-api.md).
CODES = {' ': (0, 0)}
GROUND = 0            # layer-0 code under every cell

def rle(values):
    out = []; i = 0
    while i < len(values):
        v = values[i]; n = 1
        while i + n < len(values) and values[i + n] == v and n < 4095: n += 1
        if n == 1: out.append(v)
        elif n <= 15: out.append(((n - 1) << 12) | v)
        else: out += [0xF000 | n, v]
        i += n
    return out

def stage_block(st):
    rows = st['map']; R = len(rows); C = len(rows[0])
    l0 = [GROUND] * (R * C); l1 = [0] * (R * C)
    for y, row in enumerate(rows):
        assert len(row) == C, row
        for x, ch in enumerate(row):
            layer, code = CODES[ch]
            (l0 if layer == 0 else l1)[y * C + x] = code
    u = bytearray()
    for d in st['desc']:
        b = d.encode('latin-1'); assert len(b) < 128; u.append(len(b)); u += b
    u.append(st.get('bg', 0))                       # background 0-3
    u.append(sum(r.count('C') for r in rows))        # ItemState.dataLength: the gold goal (coins)
    u += bytes([0, 0, 0, 0])                          # playable rectangle: whole map
    u += bytes([0, 0, 0])                             # 3 flag bytes (0, world-api.md)
    if len(u) % 2: u.append(0)
    words = rle(l0) + rle(l1)
    u += struct.pack('<H', len(words)) + b''.join(struct.pack('<H', w) for w in words)
    z = zlib.compress(bytes(u))
    return struct.pack('<HH', len(z), len(u)) + z, C, R

def build(chapters):
    nch = len(chapters); stages = [s for c in chapters for s in c['stages']]; nst = len(stages)
    blocks = [stage_block(s) for s in stages]
    maxc = max(b[1] for b in blocks); maxr = max(b[2] for b in blocks)
    hdr_len = 14 + 8 * nch; body = bytearray()
    def put(b):
        off = hdr_len + len(body); body.extend(b); return off
    chrec = []; k = 0
    for c in chapters:
        nptr = put(b''.join(bytes([len(n.encode('latin-1'))]) + n.encode('latin-1') for n in c['names']))
        offs = []
        for s in c['stages']:
            offs.append(put(blocks[k][0])); k += 1
        tptr = put(b''.join(struct.pack('<H', o) for o in offs))
        chrec.append(struct.pack('<HHBBh', nptr, tptr, len(c['stages']), c['difficulty'], c['unlock']))
    dims = put(b''.join(bytes([b[1], b[2]]) for b in blocks))
    tabs = []
    for lang in range(2):
        strs = [s['names'][lang].encode('latin-1') + b'\0' for s in stages]
        offs = []; cur = 4 + 2 * (nst + 1)
        for st in strs: offs.append(cur); cur += len(st)
        offs.append(cur)
        tabs.append(put(b'\0\0\0\0' + b''.join(struct.pack('<H', o) for o in offs) + b''.join(strs)))
    hdr = b'LEV1' + struct.pack('<HHHBBBB', dims, tabs[0], tabs[1], nch, nst, maxc, maxr) + b''.join(chrec)
    assert len(hdr) == hdr_len and nst <= 76 and len(hdr) + len(body) < 65536
    return hdr + bytes(body)

def solvable(rows, limit=12):
    # breadth-first search over (position, coins left); monsters and fruit ignored, walls stop the roll
    R = len(rows); C = len(rows[0])
    start = next((x, y) for y in range(R) for x in range(C) if rows[y][x] == 'A')
    coins = frozenset((x, y) for y in range(R) for x in range(C) if rows[y][x] == 'C')
    seen = {(start, coins)}; front = [(start, coins, '')]
    while front:
        nxt = []
        for (x, y), left, path in front:
            if not left: return path
            if len(path) >= limit: continue
            for d, (dx, dy) in zip('UDLR', ((0, -1), (0, 1), (-1, 0), (1, 0))):
                cx, cy, got = x, y, set(left)
                while rows[cy + dy][cx + dx] != '#':
                    cx += dx; cy += dy; got.discard((cx, cy))
                st = ((cx, cy), frozenset(got))
                if (cx, cy) != (x, y) and st not in seen:
                    seen.add(st); nxt.append(((cx, cy), st[1], path + d))
        front = nxt
    return None

from stages import CHAPTERS, apply_codes
apply_codes(CODES)
for c in CHAPTERS:
    for s in c['stages']:
        p = solvable(s['map'], s.get('limit', 12)); assert p, 'unsolvable: ' + s['names'][0]
        print('%-20s %dx%d solved by %s' % (s['names'][0], len(s['map'][0]), len(s['map']), p))
data = build(CHAPTERS)
open(OUT, 'wb').write(data)
print(OUT, len(data), 'bytes,', len(CHAPTERS), 'chapters,', sum(len(c['stages']) for c in CHAPTERS), 'stages')
