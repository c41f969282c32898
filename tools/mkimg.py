#!/usr/bin/env python3
# -*- coding: utf-8 -*-
# Writes the placeholder PNGs into src/main/resources (run from the project root, after MkFont.java).
# Flat colours and simple shapes; each image is sized frame size x piece count as Sprite cuts it:
# Sprite.load/loadFrames(id, n, ...) = n pieces in one horizontal row; object kinds (Skin 5-74, Sprite.create)
# = a grid of 8 x 8 pieces of 16x16. Words on labels are drawn with fontlarge.aft/fontsmall.aft.
import os, struct, sys, zlib
OUT = sys.argv[1] if len(sys.argv) > 1 else 'src/main/resources'

def png(name, w, h, px):
    # px: list of rows of (r,g,b,a)
    raw = b''.join(b'\0' + bytes(c for p in row for c in p) for row in px)
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0)) + \
        chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')
    open(os.path.join(OUT, name), 'wb').write(data)

T = (0, 0, 0, 0)
def canvas(w, h, c=T): return [[c] * w for _ in range(h)]
def rgb(c, a=255): return ((c >> 16) & 255, (c >> 8) & 255, c & 255, a)
def dark(c, f=0.55): return tuple(int(v * f) for v in c[:3]) + (c[3],)
def fill(img, x, y, w, h, c):
    for yy in range(max(0, y), min(len(img), y + h)):
        for xx in range(max(0, x), min(len(img[0]), x + w)): img[yy][xx] = c
def box(img, x, y, w, h, c, border=None):
    fill(img, x, y, w, h, border or dark(c)); fill(img, x + 1, y + 1, w - 2, h - 2, c)
def disc(img, x, y, w, h, c):
    cx, cy, r = x + (w - 1) / 2.0, y + (h - 1) / 2.0, min(w, h) / 2.0 - 0.5
    for yy in range(y, y + h):
        for xx in range(x, x + w):
            d = ((xx - cx) ** 2 + (yy - cy) ** 2) ** 0.5
            if d <= r: img[yy][xx] = dark(c) if d > r - 1.2 else c
def diamond(img, x, y, w, h, c):
    cx, cy = x + (w - 1) / 2.0, y + (h - 1) / 2.0
    for yy in range(y, y + h):
        for xx in range(x, x + w):
            d = abs(xx - cx) / (w / 2.0) + abs(yy - cy) / (h / 2.0)
            if d <= 1: img[yy][xx] = dark(c) if d > 0.8 else c
def arrow(img, x, y, w, h, c, d):
    # triangle pointing d: 0 up 1 down 2 left 3 right
    for yy in range(h):
        for xx in range(w):
            if d in (0, 1):
                t = yy if d == 0 else h - 1 - yy; half = (t + 1) * w / (2.0 * h)
                on = abs(xx - (w - 1) / 2.0) <= half
            else:
                t = xx if d == 2 else w - 1 - xx; half = (t + 1) * h / (2.0 * w)
                on = abs(yy - (h - 1) / 2.0) <= half
            if on: img[y + yy][x + xx] = c

class Font:
    def __init__(s, path):
        d = s.d = open(path, 'rb').read()
        s.A, s.D, s.L = d[4], d[5], d[6]
        s.ci = [struct.unpack('<h', d[12 + 2 * i:14 + 2 * i])[0] for i in range(256)]
    def sb(s, i): return struct.unpack('b', s.d[i:i + 1])[0]
    def width(s, t):
        lw = s.sb(s.ci[ord(t[0])] + 3)
        for ch in t:
            g = s.ci[ord(ch)]; lw += s.sb(g + 2); w, o, a = s.sb(g), s.sb(g + 3), s.sb(g + 2)
        return lw - o + w - a
    def height(s): return s.A + s.D
    def draw(s, img, x0, y0, t, body, outline=(0, 0, 0, 255)):
        x = s.sb(s.ci[ord(t[0])] + 3); y = s.A - 1
        for ch in t:
            g = s.ci[ord(ch)]; w, h, a, o, b = s.sb(g), s.sb(g + 1), s.sb(g + 2), s.sb(g + 3), s.sb(g + 4)
            top, left, bit = y - b, x - o, 0
            for r in range(h):
                for c in range(w):
                    v = (s.d[g + 6 + bit // 8] >> (6 - (bit & 7))) & 3; bit += 2
                    if v and 0 <= y0 + top + r < len(img) and 0 <= x0 + left + c < len(img[0]):
                        img[y0 + top + r][x0 + left + c] = outline if v == 1 else body
            x = left + o + a
LARGE = Font(os.path.join(OUT, 'fontlarge.aft')); SMALL = Font(os.path.join(OUT, 'fontsmall.aft'))
def text_center(img, x, y, w, h, t, body, font=LARGE):
    tw, th = font.width(t), font.height()
    font.draw(img, x + (w - tw) // 2, y + (h - th) // 2, t, body)
def label(name, t, c, font=LARGE, pad=2):
    w, h = font.width(t) + 2 * pad, font.height() + 2 * pad
    img = canvas(w, h); font.draw(img, pad, pad, t, c); png(name, w, h, img)

# ---- object kinds (Skin 5-74): grid 8x8 of 16x16 pieces ----
OBJ = {  # id: (file, colour, shape)
 5: ('Armadillo', 0xA0522D, 'disc'), 6: ('Monster1', 0xD02020, 'monster'), 7: ('Monster2', 0x8020C0, 'monster'),
 8: ('SingleSpring', 0x40C0C0, 'spring'), 9: ('Stopper', 0x606060, 'small'), 10: ('Spike', 0xC0C0C0, 'spike'),
 11: ('MovableBlock', 0xB08040, 'box'), 12: ('Ball', 0x3060E0, 'disc'), 13: ('Bomb', 0x202020, 'disc'),
 14: ('Coin', 0xFFD700, 'coin'), 15: ('StickyPlatform', 0x80C040, 'flat'), 16: ('HorzBullet', 0x404040, 'small'),
 17: ('VertBullet', 0x404040, 'small'), 18: ('HorzRocket', 0xE06020, 'small'), 19: ('VertRocket', 0xE06020, 'small'),
 20: ('Wall', 0x8B6B4A, 'wall'), 21: ('Hedge', 0x2E8B2E, 'box'), 22: ('Rock1', 0x808080, 'diamond'),
 23: ('Rock2', 0x707070, 'diamond'), 24: ('Rock3', 0x909090, 'diamond'), 25: ('Bush1', 0x3CA03C, 'disc'),
 26: ('Bush2', 0x349034, 'disc'), 27: ('Bush3', 0x44B044, 'disc'), 28: ('Cactus1', 0x208040, 'cactus'),
 29: ('Cactus2', 0x207040, 'cactus'), 30: ('Cactus3', 0x209040, 'cactus'), 32: ('Gate', 0x705030, 'gate'),
 33: ('RetractingSpikes', 0xA0A0A0, 'spike'), 34: ('OneWayDoor', 0x6080A0, 'arrow'), 35: ('TwoWayDoor', 0x6080C0, 'gate'),
 36: ('Wedge', 0x907050, 'wedge'), 37: ('Shooter', 0x505050, 'box'), 38: ('Fan', 0x80A0C0, 'disc'),
 39: ('AboveGroundTunnel', 0x503820, 'disc'), 40: ('LargeLiquid', 0x2060C0, 'full'), 41: ('Canyon', 0x301808, 'full'),
 42: ('Bridge', 0xA07840, 'flat'), 43: ('Flowers1', 0xE060A0, 'dots'), 44: ('Flowers2', 0xE0E060, 'dots'),
 45: ('Flowers3', 0x60A0E0, 'dots'), 46: ('Pebbles1', 0x9A8A70, 'dots'), 47: ('Pebbles2', 0x8A7A60, 'dots'),
 48: ('Weeds1', 0x5A8A30, 'dots'), 49: ('Weeds2', 0x4A7A30, 'dots'), 50: ('DirtArrow', 0x806040, 'arrow'),
 51: ('BullSkull', 0xF0F0E0, 'small'), 52: ('Aligner', 0xC080C0, 'diamond'), 54: ('Switch', 0xE0C000, 'small'),
 55: ('BelowGroundTunnel', 0x402810, 'disc'), 56: ('TunnelFloor', 0x604020, 'full'), 57: ('ShooterFloor', 0x505050, 'flat'),
 58: ('fruit1', 0xFF4040, 'fruit'), 59: ('fruit2', 0xFF9020, 'fruit'), 60: ('fruit3', 0x9040FF, 'fruit'),
 61: ('ExplodingObstacle', 0xFF8000, 'diamond'), 62: ('ExplodingRocket', 0xFF6000, 'diamond'),
 63: ('ExplodingBomb', 0xFF4000, 'diamond'), 64: ('Arrow', 0xF0F0F0, 'arrow'), 65: ('SpeedBurstCloud', 0xE0E0E0, 'disc'),
 66: ('FanLines', 0xC0E0FF, 'dots'), 67: ('WaterSplash', 0x80C0FF, 'dots'), 68: ('SwitchCounter', 0xFFFFFF, 'small'),
 70: ('ArmadilloGhost', 0xD0B090, 'disc'), 71: ('Pts100', 0xFFFF80, 'p100'), 72: ('Pts200', 0xFFFF80, 'p200'),
 73: ('Pts300', 0xFFFF80, 'p300'), 74: ('CoinIndicator', 0xFFD700, 'small'),
}
def piece(img, x, y, c, shape):
    s = 16
    if shape == 'disc': disc(img, x + 1, y + 1, 14, 14, c)
    elif shape == 'coin': disc(img, x + 3, y + 3, 10, 10, c)
    elif shape == 'fruit': disc(img, x + 4, y + 5, 9, 9, c); fill(img, x + 8, y + 2, 2, 4, rgb(0x208020))
    elif shape == 'monster':
        box(img, x + 1, y + 2, 14, 13, c); fill(img, x + 4, y + 5, 3, 3, rgb(0xFFFFFF)); fill(img, x + 9, y + 5, 3, 3, rgb(0xFFFFFF))
        fill(img, x + 5, y + 6, 1, 1, rgb(0)); fill(img, x + 10, y + 6, 1, 1, rgb(0))
    elif shape == 'box': box(img, x + 1, y + 1, 14, 14, c)
    elif shape == 'wall':
        box(img, x, y, 16, 16, c); fill(img, x, y + 7, 16, 1, dark(c)); fill(img, x + 7, y + 1, 1, 6, dark(c))
        fill(img, x + 3, y + 8, 1, 7, dark(c)); fill(img, x + 11, y + 8, 1, 7, dark(c))
    elif shape == 'full': fill(img, x, y, s, s, c)
    elif shape == 'flat': box(img, x, y + 5, 16, 6, c)
    elif shape == 'small': box(img, x + 4, y + 4, 8, 8, c)
    elif shape == 'diamond': diamond(img, x + 1, y + 1, 14, 14, c)
    elif shape == 'spike':
        for k in range(3): arrow(img, x + 1 + 5 * k, y + 3, 5, 10, c, 0)
    elif shape == 'spring': fill(img, x + 2, y + 12, 12, 3, dark(c)); [fill(img, x + 4, y + 3 + 3 * k, 8, 1, c) for k in range(4)]
    elif shape == 'cactus': box(img, x + 6, y + 1, 4, 15, c); box(img, x + 2, y + 5, 4, 3, c); box(img, x + 10, y + 4, 4, 3, c)
    elif shape == 'gate': [box(img, x + 1 + 4 * k, y + 1, 3, 14, c) for k in range(4)]
    elif shape == 'arrow': arrow(img, x + 2, y + 2, 12, 12, c, 3)
    elif shape == 'wedge':
        for yy in range(16):
            fill(img, x, y + yy, yy + 1, 1, c)
    elif shape == 'dots':
        for (dx, dy) in ((3, 3), (10, 5), (5, 10), (12, 12), (8, 8)): fill(img, x + dx, y + dy, 2, 2, c)
    elif shape.startswith('p'): SMALL.draw(img, x, y + 1, shape[1:], c)
FACE = ((0, -1), (0, 1), (-1, 0), (1, 0))   # world-api.md: frames 0-11 moving, 12-23 standing; up, down, left, right x 3
for i, (name, c, shape) in OBJ.items():
    img = canvas(128, 128)
    for k in range(64):
        x, y = (k % 8) * 16, (k // 8) * 16
        piece(img, x, y, rgb(c), shape)
        if i in (5, 6, 7, 70) and k < 24:        # armadillo / monsters: mark the facing side, and the step while moving
            dx, dy = FACE[(k % 12) // 3]
            fill(img, x + 7 + 4 * dx, y + 7 + 4 * dy, 2, 2, rgb(0x000000))
            if k < 12:
                fill(img, x + 4 + 3 * (k % 3), y + 12, 2, 2, rgb(0xFFFFFF))
    png(name + '.png', 128, 128, img)
# NotchShort (69): tip-bubble pointer, Sprite.load(69, 4): 4 pieces of 8x8 in a row (down, up, left, right)
img = canvas(32, 8)
for k, d in enumerate((1, 0, 2, 3)):
    fill(img, k * 8, 0, 8, 8, T); arrow(img, k * 8 + 1, 1, 6, 6, rgb(0xFFFFFF), d)
png('NotchShort.png', 32, 8, img)

# ---- backgrounds (Skin 0-3; tiled, also the stage-preview mood icon) ----
for name, c in (('Bkg1', 0xE8C890), ('Bkg5', 0xD8B878), ('Bkg6', 0xC8A868), ('Bkg7', 0xB89858)):
    img = canvas(32, 32, rgb(c))
    for (dx, dy) in ((5, 7), (20, 3), (12, 22), (27, 18)): fill(img, dx, dy, 1, 1, dark(rgb(c), 0.85))
    png(name + '.png', 32, 32, img)
# ---- frame borders (83-94): top/bottom 16x4, left/right 4x16, tiled; small so the frame spans the screen ----
for k, c in ((1, 0x6B4A2A), (2, 0x4A6B2A), (3, 0x2A4A6B)):
    for side, (w, h) in (('Top', (16, 4)), ('Bottom', (16, 4)), ('Left', (4, 16)), ('Right', (4, 16))):
        png('FancyBorder%d%s.png' % (k, side), w, h, canvas(w, h, rgb(c)))
for base, c in (('GameSplash', 0x7A5A30), ('GameSplash_browntint', 0x5A3A1A)):
    for side, (w, h) in (('Top', (16, 4)), ('Bottom', (16, 4)), ('Left', (4, 16)), ('Right', (4, 16))):
        png(base + side + '.png', w, h, canvas(w, h, rgb(c)))
    # the splash itself is laid out at its own size (AGR.setScene -> layoutStack) and gives the screen area: larger than any screen
    png(base + '.png', 480, 800, canvas(480, 800, rgb(c)))
# ---- HUD (StatsPanel): small so that "Level 1-1, coins 0/3, 0:00.0, 000, 0000" fits a 176-px screen ----
PICO = {'0': '111101101101111', '1': '010110010010111', '2': '111001111100111', '3': '111001111001111',
        '4': '101101111001001', '5': '111100111001111', '6': '111100111101111', '7': '111001010010010',
        '8': '111101111101111', '9': '111101111001111', '-': '000000111000000', '/': '001001010100100',
        ':': '01010', '.': '00001', 'L': '100100100100111', 'E': '111100110100111', 'V': '101101101101010',
        'N': '101111111111101', 'I': '111010010010111'}
def pico(img, x, y, ch, body=(255, 255, 255, 255)):
    # a 3x5 (':' '.' 1 wide) glyph with a 1-px black outline; returns the outlined width
    bits = PICO[ch]; w = 1 if ch in ':.' else 3
    on = [(x + 1 + i % w, y + 1 + i // w) for i, b in enumerate(bits) if b == '1']
    for (px, py) in on:
        for dy in (-1, 0, 1):
            for dx in (-1, 0, 1):
                if img[py + dy][px + dx] == T: img[py + dy][px + dx] = (0, 0, 0, 255)
    for (px, py) in on: img[py][px] = body
    return w + 2
png('StatusBar.png', 24, 13, [[rgb(0x3A2A1A) if y in (0, 12) else rgb(0x6A4A2A)] * 24 for y in range(13)])  # (3,3): three-slice
for lang, word in (('eng', 'LEVEL'), ('spa', 'NIVEL')):
    img = canvas(4 * len(word) + 1, 7); x = 0
    for ch in word: x += pico(img, x, 0, ch, rgb(0xFFE080)) - 1
    png('Level_%s.png' % lang, len(img[0]), 7, img)
ICON = {'Coins': 0xFFD700, 'Time': 0x80C0FF, 'Moves': 0xFF9040, 'Score': 0xFF60C0}
for name, c in ICON.items():
    img = canvas(8, 8)
    if name == 'Coins': disc(img, 0, 0, 8, 8, rgb(c))
    elif name == 'Time': disc(img, 0, 0, 8, 8, rgb(c)); fill(img, 4, 2, 1, 3, rgb(0)); fill(img, 4, 4, 2, 1, rgb(0))
    elif name == 'Moves': arrow(img, 0, 0, 8, 8, rgb(c), 3)
    else: diamond(img, 0, 0, 8, 8, rgb(c))
    png(name + '.png', 8, 8, img)
img = canvas(5 * 14, 7)
for k, ch in enumerate('0123456789-/:.'):   # Digits (80): 14 pieces of 5x7: 0-9 - / : . (separators at the left)
    pico(img, k * 5, 0, ch)
png('Digits.png', 5 * 14, 7, img)
# ---- logos, titles, waiting notice ----
img = canvas(96, 40, rgb(0x203060)); text_center(img, 0, 0, 96, 40, 'AA', rgb(0xFFD700)); png('AALogo.png', 96, 40, img)
for lang in ('eng', 'spa'):
    t = 'Armadillo Gold Rush'; w = LARGE.width(t) + 8
    img = canvas(w, 28); text_center(img, 0, 0, w, 28, t, rgb(0xFFD700)); png('Title_%s.png' % lang, w, 28, img)
img = canvas(40, 20, rgb(0x303030)); box(img, 0, 0, 40, 20, rgb(0x303030), rgb(0xFFFFFF)); text_center(img, 0, 0, 40, 20, '...', rgb(0xFFFFFF))
png('Wait.png', 40, 20, img)
png('PBSegment.png', 3, 8, canvas(3, 8, rgb(0xFFC020)))          # loading-bar cell (1 piece)
# ---- menu parts ----
img = canvas(32, 8)                                                # Selector (95): 4 pieces 8x8 (animated arrow)
for k in range(4): arrow(img, k * 8 + (k % 2), 1, 6, 6, rgb(0xFFA010), 3)
png('Selector.png', 32, 8, img)
img = canvas(12, 12); disc(img, 0, 0, 12, 12, rgb(0xFFD700)); png('Medal.png', 12, 12, img)
for k in range(1, 10):                                             # chapter cells (97-105), 1 piece 16x16
    img = canvas(16, 16); box(img, 0, 0, 16, 16, rgb(0x8B6B4A)); text_center(img, 0, 0, 16, 16, str(k), rgb(0xFFFFFF), SMALL)
    png('SelectGroup%d.png' % k, 16, 16, img)
for name, d, (w, h) in (('ScrollUpArrow', 0, (8, 6)), ('ScrollDownArrow', 1, (8, 6)), ('LargeFieldChoiceLeftArrow', 2, (8, 12)),
                        ('LargeFieldChoiceRightArrow', 3, (8, 12)), ('SmallFieldChoiceLeftArrow', 2, (6, 8)),
                        ('SmallFieldChoiceRightArrow', 3, (6, 8))):
    img = canvas(3 * w, h)                                          # 3 pieces: normal, pressed, disabled
    for k, c in enumerate((0xFFA010, 0xFFFFFF, 0x808080)): arrow(img, k * w, 0, w, h, rgb(c), d)
    png(name + '.png', 3 * w, h, img)
png('ScrollTrack.png', 8, 8, [[rgb(0x5A4030) if 2 <= x <= 5 else T for x in range(8)] for y in range(8)])
png('ScrollTab.png', 24, 4, [[rgb(0xFFA010) if 1 <= x % 8 <= 6 else T for x in range(24)] for y in range(4)])  # (3,3)
img = canvas(10, 12); box(img, 1, 5, 8, 7, rgb(0xC0A000)); fill(img, 3, 1, 4, 1, rgb(0x806000)); fill(img, 2, 2, 1, 3, rgb(0x806000)); fill(img, 7, 2, 1, 3, rgb(0x806000))
png('Lock.png', 10, 12, img)
def slice3(img, x, y, w, h, k, c, horizontal):                   # piece k of a three-slice: start, middle, end
    fill(img, x, y, w, h, dark(c))
    if horizontal: fill(img, x + (1 if k == 0 else 0), y + 1, w - (1 if k != 1 else 0), h - 2, c)
    else: fill(img, x + 1, y + (1 if k == 0 else 0), w - 2, h - (1 if k != 1 else 0), c)
img = canvas(96, 16)                                               # HorzBoard (116): 12 pieces 8x16 = 4 three-slice frames
for k in range(12): slice3(img, k * 8, 0, 8, 16, k % 3, rgb((0x8B6B4A, 0xA07850, 0xB08860, 0x705030)[k // 3]), True)
png('HorzBoard.png', 96, 16, img)
img = canvas(48, 8)                                                # VertBoard (117): 3 pieces 16x8, vertical three-slice
for k in range(3): slice3(img, k * 16, 0, 16, 8, k, rgb(0x8B6B4A), False)
png('VertBoard.png', 48, 8, img)
def border8(name, edge, inner):                                    # 8 border pieces 8x8: TL T TR L R BL B BR
    img = canvas(64, 8)
    for k in range(8):
        fill(img, k * 8, 0, 8, 8, rgb(inner))
        top, left, right, bottom = k in (0, 1, 2), k in (0, 3, 5), k in (2, 4, 7), k in (5, 6, 7)
        if top: fill(img, k * 8, 0, 8, 3, rgb(edge))
        if bottom: fill(img, k * 8, 5, 8, 3, rgb(edge))
        if left: fill(img, k * 8, 0, 3, 8, rgb(edge))
        if right: fill(img, k * 8 + 5, 0, 3, 8, rgb(edge))
    png(name, 64, 8, img)
border8('WoodFrame.png', 0x5A3A1A, 0x8B6B4A)
border8('PaperFrame.png', 0x6A5030, 0xF0E0C0)
img = canvas(32, 32, rgb(0x7A5A3A))
for y in range(0, 32, 8): fill(img, 0, y, 32, 1, rgb(0x6A4A2A))
png('WoodBg.png', 32, 32, img)
png('Checkers.png', 8, 8, [[rgb(0x403020) if (x // 4 + y // 4) % 2 else rgb(0x504030) for x in range(8)] for y in range(8)])
for name, d in (('ButtonUp', 0), ('ButtonDown', 1), ('ButtonLeft', 2), ('ButtonRight', 3), ('ButtonSelect', -1)):
    img = canvas(48, 24)                                            # 2 pieces 24x24: normal, pressed
    for k, (bg, fg) in enumerate(((0x6A4A2A, 0xFFD080), (0xFFD080, 0x6A4A2A))):
        box(img, k * 24, 0, 24, 24, rgb(bg))
        if d >= 0: arrow(img, k * 24 + 6, 6, 12, 12, rgb(fg), d)
        else: disc(img, k * 24 + 6, 6, 12, 12, rgb(fg))
    png(name + '.png', 48, 24, img)
# ---- previewframes (125): 3x3 px frames side by side; frame = CodeTable.indexes[tile code] (world):
# 0 nothing, 1 armadillo, 2 monster, 3 coin, 4 wall, 5 fruit ----
img = canvas(3 * 6, 3)
for f, c in enumerate((None, 0xA0522D, 0xD02020, 0xFFD700, 0x8B6B4A, 0xFF4040)):
    if c is not None: fill(img, 3 * f, 0, 3, 3, rgb(c))
png('previewframes.png', 3 * 6, 3, img)
print('images written')
