#!/usr/bin/env python3
# -*- coding: utf-8 -*-
# Writes the text and sound resources into src/main/resources (run from the project root):
#   text_eng.res / text_spa.res (StringTable: u16 LE count, NUL-terminated Latin-1 strings),
#   help_*_<lang>.txc, ending/demoover/unlockgroup/beatgroup_<lang>.txc (Latin-1, CR LF lines),
#   tips_<lang>.tip (MenuBox: 62 x [s8 chapter, s8 stage, s8 len, Latin-1 text]),
#   the .mid sounds PlayerController loads (a few notes each, format 0).
import os, struct, sys
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from strings import S
from texts import HELP, STORY, TIPS
OUT = sys.argv[1] if len(sys.argv) > 1 else 'src/main/resources'
LANGS = ['eng', 'spa']
def put(name, data):
    open(os.path.join(OUT, name), 'wb').write(data)
def lat(s): return s.encode('latin-1')

n = max(S) + 1
assert sorted(S) == list(range(n))
for li, lang in enumerate(LANGS):
    put('text_%s.res' % lang, struct.pack('<H', n) + b''.join(lat(S[i][li]) + b'\0' for i in range(n)))
    for name, texts in HELP.items():
        put('help_%s_%s.txc' % (name, lang), b''.join(lat(l) + b'\r\n' for l in texts[li]))
    for name, texts in STORY.items():
        put('%s_%s.txc' % (name, lang), b''.join(lat(l) + b'\r\n' for l in texts[li]))
    tip = bytearray()
    for t in TIPS:
        b = lat(t[2 + li]); assert len(b) < 128
        tip += struct.pack('bbb', t[0], t[1], len(b)) + b
    put('tips_%s.tip' % lang, bytes(tip))

def vlq(n):
    out = [n & 0x7F]; n >>= 7
    while n: out.insert(0, (n & 0x7F) | 0x80); n >>= 7
    return bytes(out)
def midi(notes, tick=48):
    trk = bytearray(b'\x00\xC0\x0B')          # program 12 (vibraphone) on channel 0
    for k in notes:
        trk += b'\x00' + bytes([0x90, k, 80]) + vlq(tick) + bytes([0x80, k, 0])
    trk += b'\x00\xFF\x2F\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + bytes(trk)
SOUNDS = ['crash', 'stickystop', 'eatfood', 'break', 'rocketexplode', 'aligner', 'gateopen', 'gateclos', 'spikesup',
          'spikesdown', 'falling', 'objplunge', 'rotate', 'killmonster', 'freeze', 'unfreeze', 'suckblow', 'laser',
          'laserson', 'lasersoff', 'money', 'reverse', 'push', 'ballcollision', 'wind', 'wedge', 'tunnelenter',
          'tunnelexit', 'volume', 'death2', 'levelcomplete', 'levelstart', 'charge', 'levelsuccess_start',
          'levelsuccess_end']
MUSIC = {'armadillo': [60, 64, 67, 72, 67, 64, 60, 55], 'levelselect': [62, 65, 69, 65, 62, 57],
         'levelcomplete': [60, 64, 67, 72], 'levelsuccess_start': [67, 72], 'levelsuccess_end': [72, 79],
         'levelstart': [60, 67], 'death2': [55, 48]}
for i, s in enumerate(SOUNDS + ['armadillo', 'levelselect']):
    put(s + '.mid', midi(MUSIC.get(s, [60 + i % 24]), 96 if s in ('armadillo', 'levelselect') else 48))
print('wrote', n, 'strings,', len(HELP) + len(STORY), 'texts,', len(TIPS), 'tips,', len(SOUNDS) + 2, 'sounds')
