#!/usr/bin/env python3
"""Writes the game's resource packs into src/main/resources from the readable sources here.

Run from the project root:   python3 src/main/data/make_packs.py
(optional arguments: DATA_DIR [OUT_DIR], default src/main/data and src/main/resources).
Reads strings.txt (/str), charts.txt (/d4, /d2 entry 3) and the round lengths in GameCore.java
(LEVEL_DATA field 2, speedTable); the placeholder sprites, sounds and pictures are defined below.
Stdlib only; the output is the same bytes on every run.

Pack container (GameCore loadPack): u16 LE N = entries + 1, N x u32 LE offsets (here counted from
the first data byte), then the entry data; entry i is off[i+1] - off[i] bytes.
Sprite entry (Renderer), little-endian: u16 frameCount, per frame {u16 w, u16 h, s16 offX, s16 offY}
(drawn at x+offX, y+offY); u16 animCount, per anim {u16 n, n x {u16 frame, u8 ticks}};
u16 paletteCount, per palette {u8 r, g, b}; fonts (/d0 1..3) end with u8 Font SIZE_* (0, 8, 16)
and u8 line height (0 = the device font's height).
"""
import codecs, colorsys, os, re, struct, sys, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = sys.argv[1] if len(sys.argv) > 1 else HERE
OUT = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(HERE), 'resources')

u16 = lambda v: struct.pack('<H', v)


def die(msg):
    sys.exit('make_packs: ' + msg)


def java_table(name):                # an int array of GameCore.java
    with open(os.path.join(HERE, '..', 'java', 'GameCore.java'), encoding='utf-8') as f:
        m = re.search(r'\b%s = \{([^}]*)\}' % name, f.read())
    if not m:
        die('GameCore.java: no table ' + name)
    return [int(v) for v in m.group(1).split(',')]


# Round lengths in ms (loadChart, updateTiming): career level L plays song LEVEL_DATA[6L] with chart
# 11 + L for LEVEL_DATA[6L+2] ms; free play plays song t with chart 56 + t + 8 * difficulty for
# speedTable[t] ms. SONG_ROUND: the longest round of each song.
LEVEL, SPEED = java_table('LEVEL_DATA'), java_table('speedTable')
ROUND = dict([(11 + L, LEVEL[L * 6 + 2]) for L in range(len(LEVEL) // 6)]
             + [(56 + t + 8 * d, SPEED[t]) for t in range(len(SPEED)) for d in range(3)])
SONG_ROUND = [max([LEVEL[L * 6 + 2] for L in range(len(LEVEL) // 6) if LEVEL[L * 6] == s]
                  + SPEED[s:s + 1]) for s in range(11)]


# ---------------------------------------------------------------- sprites
def F(w, h, ox=0, oy=0):            # frame of w x h drawn at (x+ox, y+oy)
    return (w, h, ox, oy)


def C(w, h):                         # frame centred on the draw point
    return (w, h, -(w // 2), -(h // 2))


def sprite(frames, anims=(), pals=(0xFFFFFF,), font=None):
    b = u16(len(frames)) + b''.join(struct.pack('<HHhh', *f) for f in frames)
    b += u16(len(anims))
    for a in anims:                  # an anim is a list of frame indexes or (frame, ticks)
        a = [x if isinstance(x, tuple) else (x, 2) for x in a]
        b += u16(len(a)) + b''.join(struct.pack('<HB', f, t) for f, t in a)
    b += u16(len(pals)) + b''.join(struct.pack('>I', c)[1:] for c in pals)
    return b + (bytes([font]) if font is not None else b'')


def shade(c, k):                     # k < 1 darkens, k > 1 lightens towards white
    ch = [(c >> s) & 255 for s in (16, 8, 0)]
    ch = [int(v * k) if k <= 1 else int(v + (255 - v) * (k - 1)) for v in ch]
    return (ch[0] << 16) | (ch[1] << 8) | ch[2]


LANES = [0x20C020, 0xE03030, 0xE8E020, 0x3070F0, 0xF08020]    # lane 0..4 (palette = lane)
SINGERS = [0xE04080, 0x40C0E0, 0xE0A030, 0x80E060, 0xB070F0]  # characters 0..4
FONT_PALS = [0xF0F0F0, 0xFFE040, 0x60C8FF]                     # 0 normal, 1 highlight, 2 third

# /d0: font map, then fonts 0 (small: body text), 1 (medium: menus, HUD), 2 (large: banners).
# Font 1's rows are 18 px: the menus' touch boxes are laid out for that line.
fontmap = bytes(1 if c == 10 or 32 <= c <= 126 or c >= 160 else 0 for c in range(256))
D0 = [fontmap] + [sprite([], [], FONT_PALS, size) + bytes([line])
                  for size, line in ((8, 0), (0, 18), (16, 0))]

# /d1#0 slot 5 notes: 0..13 note by depth (size 13 at the hit row), 14..17 hit burst (anim 0),
# 18..21 hold sparkle (anim 1), 22..23 unused, 24..32 flash (anim 2 uses 24..29), 33..46 the
# power-mode notes (+33). Palettes: lanes 0..4, 5 = disabled lane (count-2), 6 = unjudged (count-1).
notes = [C(14 + s * 22 // 13, 6 + s * 6 // 13) for s in range(14)]
NOTES = sprite(notes + [C(24 + 6 * k, 16 + 4 * k) for k in range(4)]
               + [C(28, 8 + 6 * k) for k in range(4)] + [C(2, 2)] * 2
               + [C(30 + 8 * k, 6 + 2 * k) for k in range(9)]
               + [(w + 4, h + 4, ox - 2, oy - 2) for w, h, ox, oy in notes],
               [[(14, 1), (15, 1), (16, 1), (17, 1)], [(18, 1), (19, 1), (20, 1), (21, 1)],
                [(f, 1) for f in range(24, 30)]],
               LANES + [0x606060, 0xFFFFFF])
# lane buttons, all drawn at (120,165): frames 0..4 idle, 5..9 pressed, placed on their lane at the
# hit row (y 305, lanes 41 px apart). Palette = lane; 5 = disabled (slot 5 paletteCount - 2).
BUTTONS = sprite([F(34, 10, (L - 2) * 41 - 17, 135) for L in range(5)]
                 + [F(40, 14, (L - 2) * 41 - 20, 133) for L in range(5)],
                 [], [shade(c, 0.45) for c in LANES] + [0x383838])
# slot 3 UI: 0-2 soft-key icons (drawn at (10,320), (10,318), (230,318)); 3/4 arrows extending left
# of x, 5/6 extending right of x (+animFrame blink); 7/8 pack arrow at the right edge (240,160),
# 9/10 at the left edge (0,166); 11 star (centred); 12 unused; 13/14 up and 15/16 down arrows
# hanging below y.
UI = sprite([F(10, 8, -5, -13), F(16, 14, -8, -14), F(16, 14, -8, -14),
             F(8, 12, -8, -6), F(6, 10, -7, -5), F(8, 12, 0, -6), F(6, 10, 1, -5),
             F(10, 20, -10, -10), F(8, 16, -9, -8), F(10, 20, 0, -10), F(8, 16, 1, -8),
             C(10, 10), F(1, 1), F(12, 8, -6, 0), F(10, 6, -5, 1), F(12, 8, -6, 0), F(10, 6, -5, 1)],
            [], [0xFFD040])
# slot 7 streak counter, drawn at (240,300) in the 240x300 layer buffer and mirrored at (0,300):
# frames 0..3 unlit pips, 4..7 the same pips lit (wider). Palette = streak level (0..3).
STREAK = sprite([F(4, 20, -7, -(k + 1) * 30) for k in range(4)]
                + [F(8, 24, -9, -(k + 1) * 30 - 2) for k in range(4)],
                [], [0xB0B0B0, 0xFFE040, 0xFF9020, 0xFF3030])
# slot 8 HUD: 0 meter rail (96 wide: the code scales the meter on 96 units; drawn into the 240x20
# strip at 0,0), 1 meter marker (taller than the rail so it shows in the same colour),
# 2 song-progress gauge (at (w3, 86) in the buffer = screen y 106), 3 its needle.
HUD = sprite([F(96, 14, 0, 3), F(6, 20), F(6, 100), F(12, 4)], [], [0x40A0FF])
# slot 6 note tails, drawn at (120,167) and clipped to the segment: frame 2L(+1) tail of lane L,
# 10+2L(+1) held tail; 20..37 unused (decode part ranges reach 37). Palettes: lanes, 5 = unjudged.
TAILS = sprite([F(8 - 2 * a, 153, (i // 2 - 2) * 29 - 4 + a, 0) for i in range(10) for a in [i % 2]]
               + [F(14 - 2 * a, 153, (i // 2 - 2) * 29 - 7 + a, 0) for i in range(10) for a in [i % 2]]
               + [F(1, 1)] * 18,
               [], [shade(c, 0.75) for c in LANES] + [0xA0A0A0])


def singer(k):                       # slot 12 / ending: feet at the draw point; 9 animations:
    fr = [F(40 + f % 3 * 4, 100 + f % 4 * 4, -(20 + f % 3 * 2) + (f % 5 - 2) * 2, -(100 + f % 4 * 4))
          for f in range(16)]        # 0..5 song variants, 6 idle/intro (>= 14 frames), 7 fail, 8 win
    anims = [[(a * 3 + i) % 16 for i in range(8)] for a in range(6)]
    return sprite(fr, anims + [list(range(16)), list(range(8, 16)), list(range(0, 16, 2))],
                  [SINGERS[k]])


D1 = [NOTES, BUTTONS, UI, STREAK, HUD, TAILS,
      sprite([C(14, 14), C(20, 20)], [[0, 1]], [0xFFFFA0]),                        # 6 slot 10 light
      sprite([F(30, 50, -15, -50), F(32, 52, -16, -52)], [[0, 1]], [0x505068])]    # 7 slot 11 speaker
D1 += [singer(k) for k in range(5)]                                                # 8..12 singers
D1 += [sprite([C(80, 18)], [[0]], [0xC03030]),                                     # 13 slot 13 sign
       sprite([F(30, 70, -15, -70), F(30, 74, -15, -74)], [[0, 1]], [0x707090])]   # 14 slot 14 band

# /d2: 0 track floor (drawn at (120,300) in the buffer = screen 167..320), 1 power-bar frame and
# 2 power bar (both centred on screen (220,160)), 3 balance table from charts.txt
D2 = [sprite([F(240, 153, -120, -153)], [], [0x202838]),
      sprite([C(16, 100)], [], [0x505050]),
      sprite([C(10, 96)], [], [0x30E0FF])]

# /d3: stage scenery, one single-frame sprite per entry (slots 16..26). Stages 0..3 use 9, 9, 11, 9.
PIECES = [F(240, 141, -120, 0),   # 0 back wall (placed at 120,20: screen 20..161)
          F(240, 14, -120, -14),  # 1 stage floor (bottom at the placed y)
          F(240, 8, -120, 0),     # 2 truss
          F(14, 110, -7, -110),   # 3 pillar
          C(110, 44),             # 4 video screen
          C(10, 10),              # 5 spot
          F(70, 14, -35, -14),    # 6 riser
          F(26, 24, -13, -24),    # 7 amp
          C(120, 12),             # 8 banner
          F(3, 40, -1, -40),      # 9 mic stand (stage 2)
          C(34, 44)]              # 10 side screen (stage 2)
LIGHT = [0.3, 0.55, 0.7, 0.45, 0.9, 1.8, 0.6, 0.4, 1.3, 1.5, 0.8]
STAGES = [(9, 0x5040C0), (9, 0xC03828), (11, 0x30A050), (9, 0xC0A030)]
D3 = [sprite([PIECES[i]], [[0]], [shade(base, LIGHT[i])]) for n, base in STAGES for i in range(n)]


# /d6: stage layouts, entries 3s+layer. Record = u8 11, 11 x s16: kind, -, x, y, index, anim
# (drawAnim), frame (draw), timed anim, start frame, flags (1 = mirror), animType.
def rec(kind, idx, x, y, frame=-1, anim=-1, flags=0, atype=0):
    return struct.pack('<B11h', 11, kind, 0, x, y, idx, -1, frame, anim, 0, flags, atype)


def layout(stage, layer):
    n = STAGES[stage][0]
    P = lambda i, x, y, fl=0: rec(2, i, x, y, frame=0, flags=fl)       # scenery, single frame
    K = lambda i, x, y, fl=0: rec(0, i, x, y, anim=0, flags=fl)        # slots 10/11/14: 2-frame anim
    r = [P(0, 120, 20), P(2, 120, 22)]
    if layer == 1:
        r += [P(8, 120, 60)] + [P(5, x, 36) for x in (30, 90, 150, 210)]
    else:
        r += [P(4, 120, 72), P(3, 16, 161), P(3, 224, 161, 1), K(0, 60, 36), K(0, 180, 36)]
    if layer == 2:
        r += [K(0, 120, 36), P(5, 30, 110), P(5, 210, 110)]
    r += [P(1, 120, 161), P(6, 120, 147), P(7, 50, 147), P(7, 190, 147, 1)]
    if n > 9:
        r += [P(9, 150, 147)] if layer == 2 else [P(10, 40, 80), P(10, 200, 80, 1)]
    r += [K(1, 30, 147), K(1, 210, 147, 1), K(4, 70 if layer != 1 else 170, 147, layer & 1)]
    if layer != 1:
        r += [rec(0, 3, 120, 112, frame=0)]                               # slot 13 sign
    r += [rec(0, 2, 120, 156, anim=0, atype=3)]                           # singer (slot 12)
    return b''.join(r)


D6 = [layout(s, l) for s in range(4) for l in range(3)]


# ---------------------------------------------------------------- pictures
def png(w, h, color_at):
    rows = b''.join(b'\0' + b''.join(struct.pack('>I', color_at(x, y))[1:] for x in range(w))
                    for y in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


SPLASH = png(240, 320, lambda x, y: 0xF0A020 if 60 <= y < 260 and 20 <= x < 220 and
             not (100 <= y < 220 and 60 <= x < 180) else 0x202040)
JPNG = png(16, 16, lambda x, y: 0x202040)

# /d5: 0 menu/loading background and 1 title picture (full screen, drawn at 120,160), 2 title
# animation (anim 0 = 50 frames, drawn at 0,0: a bar sweeping across), 3 splash PNG,
# 4..8 portraits (drawn at x 48 centred, top at y), 9 menu frame (0 top, drawn at (120,-10), body
# starts at height-15 = 80; 1 bottom, drawn at (0,325), covers 290..320), 10 dialogue picture
# (bottom-left at the drawn point, fills the left of the 56-high dialogue box 234..290; text is
# centred at x = width+60).
D5 = [sprite([F(240, 320, -120, -160)], [], [0x101830]),
      sprite([F(240, 320, -120, -160)], [], [0x301018]),
      sprite([F(36, 6, -36 + k * 276 // 49, 200) for k in range(50)], [[(k, 1) for k in range(50)]],
             [0xFFC040]),
      SPLASH]
D5 += [sprite([F(80, 130, -40, 0)], [], [shade(c, 0.7)]) for c in SINGERS]
D5 += [sprite([F(240, 95, -120, -5), F(240, 30, 0, -35)], [], [0x281848]),
       sprite([F(100, 56, 0, -56)], [], [0x604080])]

# /d7: 23 gifts, centred; palette 0 unlocked (own colour), 1 locked (grey)
D7 = []
for k in range(23):
    r, g, b = colorsys.hsv_to_rgb(k / 23, 0.7, 0.95)
    s = 40 + k % 3 * 8
    D7.append(sprite([C(s, s)], [], [int(r * 255) << 16 | int(g * 255) << 8 | int(b * 255), 0x484848]))


# ---------------------------------------------------------------- sounds
def vlq(v):                          # MIDI variable-length quantity
    out = [v & 0x7F]
    while v > 127:
        v >>= 7
        out.insert(0, (v & 0x7F) | 0x80)
    return bytes(out)


SONG_BPM = [116, 120, 150, 123, 150, 120, 140, 100, 122, 145, 120]   # as in charts.txt


def midi(song):                      # format 0, as long as the song's longest round: a pentatonic riff
    bpm = SONG_BPM[song]
    scale = [0, 3, 5, 7, 10, 12]
    ev = b'\0\xFF\x51\x03' + (60000000 // bpm).to_bytes(3, 'big') + b'\0\xC0' + bytes([song * 5 % 96])
    for i in range(SONG_ROUND[song] * bpm // 60000 + 1):       # one note per beat
        n = 52 + song % 5 + scale[(i * (song + 2) + i // 4) % 6] + (12 if i % 8 == 7 else 0)
        ev += vlq(80 if i else 0) + b'\x90' + bytes([n, 96]) + vlq(400) + b'\x80' + bytes([n, 0])
    ev += vlq(80) + b'\xFF\x2F\0'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 480) + b'MTrk' + struct.pack('>I', len(ev)) + ev)


def wav(freq):                       # 8 kHz 8-bit mono, 0.3 s square tone with a linear fade
    n = 2400
    pcm = bytes(128 + ((40 if (i * freq * 2 // 8000) % 2 else -40) * (n - i)) // n for i in range(n))
    return (b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
            + b'data' + struct.pack('<I', n) + pcm)


SOUNDS = [midi(i) for i in range(11)] + [wav(f) for f in (880, 660, 1320, 440)]


# ---------------------------------------------------------------- text and charts
def read_lines(name):
    path = os.path.join(DATA, name)
    if not os.path.exists(path):
        die('missing ' + path)
    with open(path, encoding='utf-8') as f:
        return [l.rstrip('\r\n') for l in f]


def strings():
    texts = {}
    for no, line in enumerate(read_lines('strings.txt'), 1):
        if not line.strip() or line.startswith('#'):
            continue
        sid, sep, text = line.partition('\t')
        if not sep or not sid.strip().isdigit() or int(sid) in texts:
            die('strings.txt:%d: bad or repeated line %r' % (no, line))
        b = codecs.decode(text.encode('latin-1'), 'unicode_escape').encode('latin-1')
        if b'\0' in b:
            die('strings.txt:%d: NUL in text' % no)
        texts[int(sid)] = b
    count = max(max(texts) + 1, 442)            # ids up to 441 are read by the code
    gaps = [i for i in range(count) if i not in texts]
    if gaps:
        print('make_packs: warning: no text for ids %s (left empty)' % gaps, file=sys.stderr)
    blob, ends = b'', []
    for i in range(count):
        blob += texts.get(i, b'') + b'\0'
        ends.append(len(blob))
    if len(blob) > 0xFFFF:
        die('text bank over 65535 bytes')
    offs = u16(count) + b''.join(u16(e) for e in ends)
    return [blob, offs] * 7                      # same text in all 7 language slots


def repeat(n, v):                    # a /d4 table, its phrases repeated to the end of its rounds
    trip = list(zip(v[::3], v[1::3], v[2::3]))
    if n >= 11:                      # chart: again every period, the notes that end 1 s before the round
        first = min(t[0] for t in trip)
        period = max(t[0] + t[2] for t in trip) - first + 500
        return [(s + k * period, a, b) for k in range(ROUND[n] // period + 1) for s, a, b in trip
                if s + k * period + b <= ROUND[n] - 1000]
    # events: what comes before the end event, again every end-event time up to the song's longest
    # round, then the end event on the first beat after that round
    ends = [t[0] for t in trip if t[1] == 6]
    if len(ends) != 1:
        die('charts.txt: [d4 %d] needs one end event (type 6)' % n)
    body = [t for t in trip if t[0] < ends[0] and t[1] != 6]
    out = [(s + k * ends[0], a, b) for k in range(SONG_ROUND[n] // ends[0] + 2) for s, a, b in body]
    end = min(t[0] for t in out if t[1] == 5 and t[0] >= SONG_ROUND[n])
    return [t for t in out if t[0] < SONG_ROUND[n]] + [(end, 5, 0), (end, 6, 0)]


def charts():
    tables, cur = {}, None
    for no, line in enumerate(read_lines('charts.txt'), 1):
        line = line.strip()
        if not line or line.startswith('#'):
            continue
        if line.startswith('['):
            p = line.strip('[]').split()
            if len(p) != 2 or p[0] not in ('d4', 'd2') or not p[1].isdigit() or (p[0], int(p[1])) in tables:
                die('charts.txt:%d: bad or repeated header %r' % (no, line))
            cur = tables[(p[0], int(p[1]))] = []
        elif cur is None:
            die('charts.txt:%d: numbers before any [..] header' % no)
        else:
            cur += [int(v) for v in line.split()]
    d4 = sorted(n for k, n in tables if k == 'd4')
    if d4 != list(range(max(d4 + [79]) + 1)):
        die('charts.txt: /d4 entries missing: %s' % sorted(set(range(max(d4 + [79]) + 1)) - set(d4)))
    if [n for k, n in tables if k == 'd2'] != [3]:
        die('charts.txt: expected exactly one [d2 3]')
    packed = []
    for n in d4:
        v = tables[('d4', n)]
        if len(v) % 3:
            die('charts.txt: [d4 %d] has %d values (needs triples)' % (n, len(v)))
        v = [x for t in repeat(n, v) for x in t]
        if len(v) > 0xFFFF:
            die('[d4 %d] has %d values, over 65535' % (n, len(v)))
        out = u16(len(v))
        for i, x in enumerate(v):
            if i % 3 == 0 and i > 0:
                x -= v[i - 3]
            if x < 0:
                die('charts.txt: [d4 %d] value %d: negative or start time going back' % (n, i))
            groups = [x & 0x7F]
            while x > 127:
                x >>= 7
                groups.insert(0, x & 0x7F)
            out += bytes([g | 0x80 for g in groups[:-1]] + groups[-1:])
        packed.append(out)
    bal = tables[('d2', 3)]
    if len(bal) < 8 or any(not -32768 <= x < 32768 for x in bal):
        die('charts.txt: [d2 3] needs 8 or more 16-bit values')
    return packed, b''.join(struct.pack('<h', x) for x in bal)


# ---------------------------------------------------------------- write
def pack(entries):
    offs, pos = [], 0
    for e in entries:
        offs.append(pos)
        pos += len(e)
    offs.append(pos)
    return u16(len(offs)) + b''.join(struct.pack('<I', o) for o in offs) + b''.join(entries)


D4, BALANCE = charts()
PACKS = {'d0': D0, 'd1': D1, 'd2': D2 + [BALANCE], 'd3': D3, 'd4': D4, 'd5': D5, 'd6': D6,
         'd7': D7, 'str': strings()}
GROUPS = [2, 2, 2, 2, 3, 4]                      # sound ids 0..14 -> /s1../s6
for j, n in enumerate(GROUPS):
    PACKS['s%d' % (j + 1)] = SOUNDS[sum(GROUPS[:j]):sum(GROUPS[:j]) + n]
os.makedirs(OUT, exist_ok=True)
for name, entries in sorted(PACKS.items()):
    if any(len(e) == 0 for e in entries):
        die('/%s has an empty entry' % name)
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(pack(entries))
with open(os.path.join(OUT, 'j.png'), 'wb') as f:
    f.write(JPNG)
print('make_packs: wrote %s and j.png to %s' % (' '.join(sorted(PACKS)), OUT))
