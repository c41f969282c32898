#!/usr/bin/env python3
# -*- coding: utf-8 -*-
# Checks the text resources against the fonts the way BitmapFont measures and renders them (port of
# BitmapFont.measureWrapped/measureHeight/renderText, plain text): every char has a glyph, no pixel falls
# outside the text image, widths > 0. usage: checkres.py [RESDIR]
import os, struct, sys
R = sys.argv[1] if len(sys.argv) > 1 else 'src/main/resources'
class Font:
    def __init__(s, path):
        d = s.d = open(path, 'rb').read()
        s.A, s.D, s.L, s.S, s.stride = s.sb(4), s.sb(5), s.sb(6), s.sb(7), s.sb(9)
        s.ci = [struct.unpack('<h', d[12+2*i:14+2*i])[0] for i in range(256)]
        assert s.S >= 4 and s.stride == 2
    def sb(s, i): return struct.unpack('b', s.d[i:i+1])[0]
    def g(s, ch): return s.ci[ord(ch)]
    def lines(s, t): return t.replace('\r\n', '\n').replace('\r', '\n').split('\n')
    def width(s, t):
        best = 0
        for line in s.lines(t):
            if not line: continue
            lw = s.sb(s.g(line[0]) + 3)
            for ch in line:
                g = s.g(ch); lw += s.sb(g+2); w, o, a = s.sb(g), s.sb(g+3), s.sb(g+2)
            best = max(best, lw - o + w - a)
        return best
    def render(s, t):
        W = s.width(t); ls = s.lines(t); H = len(ls) * (s.A + s.D + s.L)
        assert W > 0, 'zero width: %r' % t
        y = s.A - 1
        for li, line in enumerate(ls):
            x = s.sb(s.g(line[0]) + 3) if line else 0
            if li == 0 and line: x = s.sb(s.g(line[0]) + 3)
            for ch in line:
                assert 32 <= ord(ch) <= 255 and s.g(ch) != s.ci[1], 'no glyph %r' % ch
                g = s.g(ch); w, h, a, o, b = s.sb(g), s.sb(g+1), s.sb(g+2), s.sb(g+3), s.sb(g+4)
                top, left = y - b, x - o
                for r in range(h):
                    for c in range(w):
                        assert 0 <= top + r < H and 0 <= left + c < W, ('outside', t, ch)
                x = left + o + a
            y += s.D + s.L + s.A
            x = 0
        return W, H
fonts = [Font(os.path.join(R, f)) for f in ('fontsmall.aft', 'fontlarge.aft')]
def rd(n): return open(os.path.join(R, n), 'rb').read()
counts = []; widest = {}
for lang in ('eng', 'spa'):
    d = rd('text_%s.res' % lang); n = struct.unpack('<H', d[:2])[0]; strs = d[2:].split(b'\0')[:n]
    assert len(strs) == n and n >= 119; counts.append(n)
    for i, lim in ((21, 30), (22, 30), (81, 10), (82, 10), (83, 10)): assert len(strs[i]) < lim, (lang, i)
    for i, b in enumerate(strs):
        for f in fonts: W, H = f.render(b.decode('latin-1'))
        widest[(lang, i)] = fonts[0].width(b.decode('latin-1'))
    t = rd('tips_%s.tip' % lang); o = 0
    for i in range(62):
        ln = t[o+2]; txt = t[o+3:o+3+ln].decode('latin-1'); o += 3 + ln
        fonts[0].render(txt)
    assert o == len(t)
    for f in os.listdir(R):
        if f.endswith('_%s.txc' % lang):
            txt = rd(f).decode('latin-1'); assert txt.endswith('\r\n')
            for line in txt.split('\r\n')[:-1]:
                assert line, 'blank line in ' + f
                if f.startswith('help'): 
                    for word in line.split(' '): fonts[0].render(word)
                else: fonts[0].render(line[2:].replace('PPPPPPP', '1234567') or 'x')
assert counts[0] == counts[1]
print('ok: %d strings per language; widest small-font string %d px' % (counts[0], max(widest.values())))
