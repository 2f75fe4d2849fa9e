#!/usr/bin/env python3
"""Writes every data file the game opens into src/main/resources (plain placeholder art, English texts).

Standard library only, deterministic: re-running rewrites the same bytes.
Formats (all little-endian) follow the readers in GameCanvas (openArchive/readEntry/readObject/readTextBlock,
loadFrameData), BitmapFont.load, Button.loadMap/loadSound and Unit.load.
"""
import math
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


# ---------------------------------------------------------------- binary helpers
def u8(*v): return bytes(x & 0xFF for x in v)
def u16(*v): return b''.join(struct.pack('<H', x & 0xFFFF) for x in v)
def u32(*v): return b''.join(struct.pack('<I', x & 0xFFFFFFFF) for x in v)
def s16(*v): return b''.join(struct.pack('<h', x) for x in v)


def pack(entries):
    """Archive: u16 N, u16 chunkCount=1, u16 chunkFirst=0, u32 off[N+1]; entry = type byte + payload.
    An entry given as None is stored empty (length 0, no type byte)."""
    blobs = [b'' if e is None else (u8(e[0]) + e[1] if isinstance(e, tuple) else u8(0) + e) for e in entries]
    off = 6 + 4 * (len(blobs) + 1)
    table = []
    for b in blobs:
        table.append(off)
        off += len(b)
    table.append(off)
    return u16(len(blobs), 1, 0) + u32(*table) + b''.join(blobs)


def obj_ints(values):
    """readObject int[] of 32-bit values: header 0x22 (+8 and u16 length if longer than 255)."""
    n = len(values)
    return (u8(0x2A) + u16(n) if n > 255 else u8(0x22, n)) + b''.join(struct.pack('<i', v) for v in values)


def obj_shorts(values):
    """readObject short[] of 16-bit values: header 0x11 (0x19 + u16 length if longer than 255)."""
    n = len(values)
    return (u8(0x19) + u16(n) if n > 255 else u8(0x11, n)) + s16(*values)


def sprite(frames, anims=(), colors=(0xFF808080,)):
    """Sprite blob (BitmapFont.load). frames: (w, h, offX, offY, pixels): pixels = one colour index for the whole
    frame (0xFF = transparent) or the w*h index bytes.
    anims: lists of (frame, durationMs). One palette (BitmapFont falls back to palette 0; "/7" adds palettes)."""
    out = u8(1, len(colors)) + u32(*colors)
    out += u16(len(frames))
    for w, h, ox, oy, _ in frames:
        out += u16(w, h) + struct.pack('<hh', ox, oy)
    for w, h, _, _, c in frames:
        out += c if isinstance(c, bytes) else bytes([c]) * (w * h)
    out += u16(len(anims))
    for a in anims:
        out += u16(len(a))
        for f, d in a:
            out += u16(f, d)
    return out


def text_block(slot, texts):
    """Text entry: u8 slot; i32 count; i32 end[count]; UTF-8 bytes. Every text must be non-empty."""
    data = [t.encode('utf-8') for t in texts]
    assert all(data), 'empty text'
    ends, pos = [], 0
    for d in data:
        pos += len(d)
        ends.append(pos)
    return u8(slot) + u32(len(data), *ends) + b''.join(data)


def write(name, data):
    with open(os.path.join(OUT, name.lstrip('/')), 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- texts ("/EN")
# Slot 0 (entry 0): menu and game texts, id = index. Ids the code reads are listed; the gaps get FILLER.
TEXTS = {
    0: 'Level', 2: 'Please wait', 5: 'Skip', 6: 'Yes', 7: 'No',
    28: 'Enable sound?', 29: 'Sound', 30: 'Music: ', 34: 'On', 35: 'Off',
    36: 'Connecting...', 38: 'Press 5', 39: 'Quit the game?', 42: 'Your saved progress will be lost. Go on?',
    48: 'Normal', 49: 'Hard', 60: 'Main menu', 62: 'New game',
    63: 'More games', 64: 'Get games', 65: 'Top games', 66: 'Game news',
    69: 'Options', 70: 'Help', 72: 'About', 74: 'Exit',
    88: 'Reset progress', 89: 'Vibration', 91: 'Reset all progress?', 92: 'Your progress has been reset.',
    95: 'Paused', 97: 'Continue', 98: 'Resume', 99: 'Restart level', 100: 'Quit to the main menu?',
    101: 'Game over',
    142: 'GloftHARR\nVersion %s0\n\nA young wizard fights his way through six chapters.\n\n'
         'Move with the arrow keys, press 5 to act and cast spells.\n\nThank you for playing!',
    203: 'Level complete', 205: 'Will you follow me?',
    # spells: titles 206-216, descriptions 230-235 (pause menu, spell list and details)
    206: 'Spell', 207: 'Stun', 208: 'Cast', 209: 'Stun Wave', 210: 'Freeze', 211: 'Blast',
    212: 'Disarm', 213: 'Talk', 214: 'Fire', 215: 'Use', 216: 'Stun',
    227: 'Not enough energy!',
    230: 'Stun one enemy.', 231: 'Stun a whole group.', 232: 'Burn one enemy.',
    233: 'Slow one enemy down.', 234: 'Strong bolt.', 235: 'Take away a wand.',
    # chapters (261, 264, 268, 271, 275, 278) and their levels
    261: '1. The Vault', 262: 'The Bank', 263: 'The Dragon',
    264: '2. The Village', 265: 'The Pub', 266: 'The Passage', 267: 'The Tunnel',
    268: '3. The Castle', 269: 'The Great Hall', 270: 'The Castle Gate',
    271: '4. The Battle', 272: 'The Bridge', 273: 'The Courtyard', 274: 'The Tower',
    275: '5. The Forest', 276: 'The Clearing', 277: 'The Lake',
    278: '6. The Duel',
    282: 'Play', 284: 'Chapters', 296: 'Inventory', 297: 'Stunned!', 320: 'Sound: ', 354: 'Map',
    # results rows (recordIds 401, 360, 361, 402, 362, 365, 366) and ranks 448-450
    360: 'Bonus', 361: 'Falls', 362: 'Score', 363: 'Difficulty', 364: 'Restart the level?',
    365: 'Time', 366: 'Rank', 367: 'You have finished the game. Every chapter is now open.',
    397: 'Checkpoint', 401: 'Items', 402: 'Damage',
    # help pages 405-408 (hintCount = 4)
    405: 'Move with the arrow keys or 2, 4, 6 and 8. The keys 1, 3, 7 and 9 move diagonally.',
    406: 'Walk up to people and things. The bar at the bottom names your target: press 5 to talk, '
         'pick up or open.',
    407: 'In a fight press 5 to cast your spell. Hold 5 to charge it. Spells use energy, '
         'which comes back over time.',
    408: 'Press * to switch to your next spell or action. The left soft key pauses the game; there you can equip '
         'two spells. Your progress is saved automatically.',
    410: 'New:',
    438: 'Spells', 439: 'Choose a slot, then a spell for it. Press 5 to equip it, the left soft key shows '
                       'details.',
    441: 'Press 5 to equip', 442: 'Find more games on our site!',
    443: 'The Forest Path', 444: 'The Last Duel',
    448: 'Apprentice', 449: 'Wizard', 450: 'Master',
    451: 'Tip: hold 5 to charge a spell.', 452: 'Tip: press * to switch to your next spell.',
    453: 'Tip: energy comes back when you do not cast.', 454: 'Tip: talk to everyone you meet.',
}
FILLER = '...'


# ---------------------------------------------------------------- sounds ("/0", "/3")
MIME = ['audio/midi']          # "/0": u8 count; count x (u8 len, bytes). Sound type byte = index here.


def midi(notes, ticks):
    """Standard MIDI File (format 0, 96 ticks per beat) playing the notes one after another, each for ticks."""
    track = b''.join(u8(0, 0x90, n, 0x50, ticks, 0x80, n, 0) for n in notes) + u8(0, 0xFF, 0x2F, 0)
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


# sounds 0..10 are looped music (a short phrase), 11..22 effects (one short note)
SOUNDS = [([48 + i, 52 + i, 55 + i, 60 + i], 48) for i in range(11)] + [([72 + i], 12) for i in range(12)]


def strings_file(strings):
    out = u8(len(strings))
    for s in strings:
        b = s.encode('utf-8')
        out += u8(len(b)) + b
    return out


# ---------------------------------------------------------------- angle table ("/1")
# entry 0: readObject int[] of cos(i * 90 / 64 degrees) for i = 0..64, 256 = 1.0 (GameCanvas.sine() folds the
# quadrants as a cosine does, and cosine(a) = sine(90 - a)); entry 1 is read and dropped.
SINE = [int(round(256 * math.cos(math.radians(i * 90.0 / 64)))) for i in range(65)]


# ---------------------------------------------------------------- font ("/2")
# Glyph g (1..94) = ASCII 32+g, glyph 0 = space / unknown char. Each: 'advance[+extra width]:rows', rows are hex
# bit masks (bit 0 = leftmost pixel) from the top of an 11 px line (DejaVu Sans 10 px, rendered once without
# anti-aliasing). Ink is white (FONT_COLORS[0]), recoloured per style by BitmapFont.
SPACE_WIDTH = 3
LINE_HEIGHT = 11
GLYPHS = (
    '4:0.4.4.4.4.4.0.4', '5:0.a.a.a', '8:0.48.48.fc.28.7e.24.24', '6:0.8.3c.a.e.38.28.1e.8',
    '10:0.4e.4a.2a.1fe.150.148.1c8', '9:0.18.24.4.9a.a2.66.9c', '3:0.2.2.2', '4:4.2.2.2.2.2.2.2.4',
    '4:2.2.4.4.4.4.4.2.2', '5:0.15.e.e.15', '8:0.10.10.10.fe.10.10.10', '3:0.0.0.0.0.0.0.2.2', '4:0.0.0.0.0.e',
    '3:0.0.0.0.0.0.0.2', '3:0.4.4.2.2.2.2.1.1', '6:0.1c.22.22.22.22.22.1c', '6:0.e.8.8.8.8.8.3e',
    '6:0.1c.22.20.10.8.4.3e', '6:0.1c.22.20.1c.20.22.1c', '6:0.10.18.14.12.3e.10.10', '6:0.1e.2.1e.20.20.20.1e',
    '6:0.3c.6.2.1e.22.22.1c', '6:0.3e.20.10.10.8.8.4', '6:0.1c.22.22.1c.22.22.1c', '6:0.1c.22.22.3c.20.30.1e',
    '3:0.0.0.2.0.0.0.2', '3:0.0.0.2.0.0.0.2.2', '8:0.0.40.38.6.38.40', '8:0.0.0.7e.0.7e', '8:0.0.2.1c.60.1c.2',
    '5:0.1e.10.8.4.4.0.4', '11:0.f8.10c.206.272.352.1f2.6.8c.78', '7:0.8.14.14.22.3e.22.41',
    '7:0.1e.22.22.1e.22.22.1e', '8:0.38.44.2.2.2.44.38', '8:0.3e.62.42.42.42.62.3e', '7:0.3e.2.2.3e.2.2.3e',
    '6:0.1e.2.2.1e.2.2.2', '8:0.3c.46.2.72.42.46.3c', '8:0.42.42.42.7e.42.42.42', '3:0.2.2.2.2.2.2.2',
    '3:0.2.2.2.2.2.2.2.2.1', '7:0.22.12.a.6.a.12.22', '6:0.2.2.2.2.2.2.3e', '9:0.82.c6.c6.aa.aa.92.82',
    '8:0.42.46.4a.4a.52.62.42', '8:0.3c.66.42.42.42.66.3c', '7:0.1e.22.22.1e.2.2.2', '8:0.3c.66.42.42.42.26.1c.20',
    '7:0.1e.22.22.1e.12.22.42', '7:0.1c.22.2.1c.20.22.1c', '5:0.1f.4.4.4.4.4.4', '8:0.42.42.42.42.42.42.3c',
    '7:0.41.41.22.22.14.14.8', '9:0.111.111.aa.aa.aa.44.44', '6:0.33.12.c.c.c.12.33', '7:0.41.22.14.8.8.8.8',
    '6:0.3f.10.8.c.4.2.3f', '4:6.2.2.2.2.2.2.2.6', '3:0.1.1.2.2.2.2.4.4', '4:6.4.4.4.4.4.4.4.6', '8:0.18.24.42',
    '5:0.0.0.0.0.0.0.0.0.1f', '5:2.4', '6:0.0.0.1c.20.3c.22.3e', '6:2.2.2.1e.22.22.22.1e', '5:0.0.0.1c.2.2.2.1c',
    '6:20.20.20.3c.22.22.22.3c', '6:0.0.0.1c.22.3e.2.3c', '4+1:1c.4.4.e.4.4.4.4', '6:0.0.0.3c.22.22.22.3c.20.1c',
    '6:2.2.2.1e.22.22.22.22', '2:2.0.0.2.2.2.2.2', '2:2.0.0.2.2.2.2.2.2.3', '5:2.2.2.12.a.6.a.12',
    '2:2.2.2.2.2.2.2.2', '10:0.0.0.1de.222.222.222.222', '6:0.0.0.1e.22.22.22.22', '6:0.0.0.1c.22.22.22.1c',
    '6:0.0.0.1e.22.22.22.1e.2.2', '6:0.0.0.3c.22.22.22.3c.20.20', '4:0.0.0.e.2.2.2.2', '5:0.0.0.1e.2.1c.10.1e',
    '4:0.2.2.f.2.2.2.e', '6:0.0.0.22.22.22.22.3c', '6:0.0.0.22.22.14.14.8', '8:0.0.0.92.aa.aa.44.44',
    '6:0.0.0.22.14.8.14.22', '6:0.0.0.22.22.14.14.8.8.6', '5:0.0.0.1e.10.8.4.1e', '6:18.8.8.8.6.8.8.8.18',
    '3:2.2.2.2.2.2.2.2.2.2', '6:6.4.4.4.18.4.4.4.6', '8:0.0.0.0.4c.32',
)


def font_sprite():
    """"/2": the font sprite (glyph g = frame g) and the short[] of advance widths."""
    frames, widths = [(SPACE_WIDTH, LINE_HEIGHT, 0, 0, 0xFF)], [SPACE_WIDTH]
    for g in GLYPHS:
        head, rows = g.split(':')
        adv, _, extra = head.partition('+')
        w = int(adv) + int(extra or 0)
        masks = [int(r, 16) for r in rows.split('.')] + [0] * LINE_HEIGHT
        frames.append((w, LINE_HEIGHT, 0, 0, bytes(0 if m >> x & 1 else 0xFF
                                                     for m in masks[:LINE_HEIGHT] for x in range(w))))
        widths.append(int(adv))
    return sprite(frames, colors=(0xFFFFFFFF,)), widths


# ---------------------------------------------------------------- placeholder art
def box(w, h, c, anchor='feet'):
    """One flat frame; anchor 'feet' = bottom centre at the draw point, 'centre', or 'top' (top-left)."""
    ox, oy = {'feet': (-(w // 2), -h), 'centre': (-(w // 2), -(h // 2)), 'top': (0, 0)}[anchor]
    return (w, h, ox, oy, c)


ANIMS = 108                       # every sheet has anims 0..107 (the hero uses 0..90, the UI up to 107)
HUES = [0xFF30C030, 0xFF4060C0, 0xFFC08040, 0xFFA040A0, 0xFF40A0A0, 0xFFC0C040, 0xFF808080, 0xFFC04040]


def darker(c):
    return 0xFF000000 | ((c >> 1) & 0x7F7F7F)


def sheet(i):
    """Sheet i of "/6": two flat 16x24 frames (feet anchor), anim k = frames 0,1; special sizes where callers need."""
    col = HUES[i % len(HUES)]
    frames = [box(16, 24, 0), box(16, 24, 1)]
    anims = [[(0, 150), (1, 150)]] * ANIMS
    if i in (0, 9):               # hero
        col = 0xFF30C030
    elif i == 10:                 # door: 0 closed, 1 open
        col, frames, anims = 0xFF805020, [box(30, 30, 0), box(30, 8, 1)], [[(0, 200)], [(1, 200)]] * (ANIMS // 2)
    elif i == 12:                 # 0 projectile, 1 impact, 2..6 charge gauge (back / fill), 7 mark over the hero
        col = 0xFFFFE040
        frames = [box(8, 8, 0), box(16, 16, 1, 'centre'), box(40, 6, 1, 'centre'), box(40, 6, 0, 'centre'),
                  box(8, 8, 0)]
        anims = [[(0, 100)], [(1, 80), (1, 80)], [(2, 100)], [(3, 100)], [(3, 100)], [(3, 100), (2, 100)],
                 [(3, 60), (2, 60)], [(4, 150), (4, 150)]] + [[(0, 100)]] * (ANIMS - 8)
    elif i == 18:                 # character to talk to
        col = 0xFF4080FF
    elif i == 35:                 # chest (item holder)
        col, frames = 0xFFE0B020, [box(16, 16, 0), box(16, 16, 1)]
    elif i == 44:                 # enemy
        col = 0xFFE03030
    return sprite(frames, anims, (col, darker(col)))


def ui_sprite():
    """fonts[4] = backdrops[2] ("/4" e1): 108 frames, anim k = {frame k}; sizes and anchors per BitmapFont helper."""
    colors = (0xFF203060, 0xFFD03030, 0xFF3070E0, 0xFFE0C040, 0xFFA0A0A0, 0xFFFFFFFF)
    sizes = {0: (88, 30, 0, 0, 0), 1: (88, 30, 0, 0, 0), 2: (56, 5, 24, 7, 1), 3: (56, 5, 24, 17, 2),
             5: (88, 30, 0, 0, 0), 39: (16, 16, -16, -8, 4), 41: (16, 16, -16, -8, 5), 51: (8, 8, 0, 0, 3),
             26: (10, 10, 0, -4, 5), 27: (10, 10, 0, -4, 5), 28: (10, 10, 0, -4, 5), 97: (10, 10, 0, -4, 5),
             31: (8, 6, -4, -3, 5), 71: (8, 8, 0, 0, 4), 75: (8, 8, 0, 0, 3)}
    frames = [sizes.get(k, (10, 10, 0, 0, 3)) for k in range(108)]
    return sprite(frames, [[(k, 100)] for k in range(108)], colors)


def screen(color):
    """Full-screen backdrop (176x220) drawn at the screen centre; anims 0 and 1 show it too."""
    return sprite([(176, 220, -88, -110, 0)], [[(0, 100)], [(0, 100)]], (color,))


def tileset(floor, wall):
    """"/8" entry: frame 0 floor, frame 1 wall; 15x15, top-left anchored."""
    return sprite([box(15, 15, 0, 'top'), box(15, 15, 1, 'top')], colors=(floor, wall))


TILESETS = [(0xFF506070, 0xFF283038), (0xFF607050, 0xFF303828), (0xFF705848, 0xFF382C24),
            (0xFF485870, 0xFF242C38), (0xFF406040, 0xFF203020)]
# "/7": extra palettes (2 colours each, same layout as a blob palette) for sheetFrames {image, palette, entry}
EXTRA_PALETTES = [(c, darker(c)) for c in HUES * 2]


# ---------------------------------------------------------------- script groups (level e1, "/28" e0)
def groups(*gs):
    """u8 count; group: u16 id, u8 trackCount, 2 zero bytes; track: u8 type, 0, [u16 actor if type 2/3],
    u16 stepCount; step: u16 tick, u8 opCount, ops (opcode + fixed-size arguments)."""
    out = u8(len(gs))
    for gid, tracks in gs:
        out += u16(gid) + u8(len(tracks), 0, 0)
        for ttype, actor, steps in tracks:
            out += u8(ttype, 0) + (u16(actor) if ttype in (2, 3) else b'') + u16(len(steps))
            for tick, ops in steps:
                out += u16(tick) + u8(len(ops)) + b''.join(ops)
    return out


def dialog(first, last, actor=-1, frames=0): return u8(100) + s16(actor) + u8(0) + s16(first, last, frames)  # box, 0: waits for 5
def question(): return u8(109, 0, 0)        # yes/no question, text 205
def if_answer(yes): return u8(129, yes)     # continue only on this answer
def won(): return u8(130)                   # level won
def sequence(sid): return u8(37) + s16(sid)  # start the level's in-game sequence sid
def walk(x, y): return u8(12) + s16(x, y)   # hero walks to (x, y) px
def title(t): return u8(22) + s16(t)        # cut-scene title
def page(t, hold=30): return u8(23) + s16(t, hold)   # cut-scene page


# ---------------------------------------------------------------- unit table ("/28" e1)
def unit(uid, subtype, text=-1, params=()):
    """u8 n (shorts incl. the 4 header shorts); s16 id; 6 ignored bytes; (n-4) x s16: subtype, text, params."""
    return u8(6 + len(params)) + s16(uid) + bytes(6) + s16(subtype, text, *params)


def spell(count, damage, speed, cost):
    """21 params of 201/203/204/205: count, damage, speed px/frame, anim, spawned type 150, impact type 154, cost."""
    return [count, damage, speed, 0, 150, 154, cost] + [0] * 14


# costs: the hero's 2000+ energy (Player2.maxEnergyTable) holds two or three casts, then it must come back
UNITS = [unit(201, 0, 207, spell(1, 100, 6, 900)), unit(201, 3, 209, spell(3, 80, 6, 1000)),
         unit(201, 10, 209, spell(5, 120, 7, 1200)), unit(201, 20, -1, spell(1, 100, 6, 0)),
         unit(203, 0, 210, spell(1, 150, 5, 900)), unit(203, 10, 210, spell(1, 250, 6, 1000)),
         unit(204, 0, 211, spell(1, 200, 7, 1000)), unit(204, 10, 211, spell(3, 250, 7, 1200)),
         unit(205, 0, 216, spell(1, 100, 6, 0)), unit(202, 0, -1, [0] * 5)] + \
        [unit(u, 0) for u in (206, 207, 208, 209, 210, 211, 212)] + [unit(212, 1)]


# ---------------------------------------------------------------- levels ("/9".."/27")
# Playable levels = those the chapter table {{1,9},{6},{0},{13,14},{17},{3}} reaches. Each: name, intro page
# (cut-scene layoutTableA[level], if any), goal line, outro page (cut-scene layoutTableB[level], if any).
LAYOUT_A = [939, 2028, -1, 934, -1, -1, -1, 1018, -1, -1, 1006, 1103, -1, 252, -1, 1028, -1, 957, -1, -1]
LAYOUT_B = [-1, -1, -1, 958, -1, -1, 1388, -1, -1, 1070, -1, -1, -1, 19, 1028, -1, -1, -1, 939, -1]
LEVELS = [  # level, episode, name, intro, goal, outro
    (1, 0, 'The Bank', 'The friends sneak into the bank. The vault lies deep below.',
     '#P:Guide:Talk to the old wizard, open the chest and watch out for the guard.', None),
    (9, 0, 'The Dragon', None, '#P:Guide:A dragon guards the way out. Run for the exit!',
     'The dragon breaks free and carries the friends away.'),
    (6, 1, 'The Pub', None, '#P:Guide:Hide in the pub until the street is clear.',
     'A secret passage opens behind the old painting.'),
    (0, 2, 'The Castle Gate', 'The castle is ready for the battle. Find the way in.',
     '#P:Guide:The gate is open. Go in before the guards come.', None),
    (13, 3, 'The Bridge', 'Dark wizards march on the bridge.', '#P:Guide:Hold the bridge, then fall back.',
     'The bridge falls into the deep valley.'),
    (14, 3, 'The Courtyard', None, '#P:Guide:Cross the courtyard to the tower.',
     'The courtyard is safe for now.'),
    (17, 4, 'The Forest Path', 'Alone, the hero walks into the dark forest.',
     '#P:Guide:Follow the path through the forest.', None),
    (3, 5, 'The Last Duel', 'The final duel begins.', '#P:Guide:Face your enemy. This ends today.',
     'The duel is over. Peace returns to the castle.'),
]
# Level 1 extras: speech of the character (two lines, one picked at random), target names (slot 0 ids 460-463).
LEVEL1_TALK = ['#P:Old Wizard:The chest over there holds something useful.',
               '#P:Old Wizard:Mind the guard. He does not like visitors.']
NAMES = {460: 'Old Wizard', 461: 'Chest', 462: 'Guard', 463: 'Locked door'}
TEXTS.update(NAMES)
COLS, ROWS = 16, 20             # 240x300 px (>= 176x220), walls round the edge
SEQ_EXIT = 500                  # in-game sequence: the hero walks out, level won


def rec(*f):
    return u8(len(f)) + s16(*f)


def episode_texts(ep):
    """Texts of episode block ep (slot 1, ids 1024+i) and the ids given to each level's texts."""
    texts, ids = [], {}
    def add(t):
        texts.append(t)
        return 1024 + len(texts) - 1
    for lvl, e, name, intro, goal, outro in LEVELS:
        if e != ep:
            continue
        d = ids[lvl] = {'name': add(name), 'goal': add(goal)}
        if intro:
            d['intro'] = add(intro)
        if outro:
            d['outro'] = add(outro)
        if lvl == 1:
            d['page2'] = add('Stay close and keep your wand ready.')
            d['talk'] = add(LEVEL1_TALK[0])
            add(LEVEL1_TALK[1])
            d['exit'] = add('#P:Guide:This way, to the vault!')
    return texts, ids


def level_pack(lvl, t):
    cells = bytearray(COLS * ROWS)
    for r in range(ROWS):
        for c in range(COLS):
            cells[r * COLS + c] = 1 if c in (0, COLS - 1) or r in (0, ROWS - 1) else 0
    ents = rec(0, 1, 60, 120, 0, 0, 0, -1, 0, 0)                  # hero (type 0, image 0)
    ents += rec(100, 0, 0, 0, 100 + lvl, 0)                       # starts the level's script in actionTable[0]
    if lvl == 1:
        ents += rec(1, 2, 170, 120, 4, 0, 0, 0, 0, 0, 0, 0, 512, 0, t['talk'], 2, 460)   # character: talk
        ents += rec(1, 3, 60, 220, 5, 0, 0, 1, 0, 0, 0, 2, 2048, 0, -1, 0, 461)          # chest: take item 2 (+300 health)
        ents += rec(21, 4, 180, 250, 0, 0, 0, 1, 300, 100, 256, 0, 0, 0, 0, 0, 462)      # enemy
        ents += rec(29, 5, 120, 45, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 463)             # locked door
    if lvl == 9:
        ents += rec(8, 2, 170, 120, 6, 0, 0, 1, 400, 100, 256, 0, 0, 0, 0, 0, 462)       # enemy: a fight
    gs = []
    if LAYOUT_A[lvl] != -1:
        steps = [(0, [title(t['name']), page(t['intro'])])]
        if 'page2' in t:
            steps.append((1, [page(t['page2'])]))
        gs.append((LAYOUT_A[lvl], [(0, 0, steps)]))
    if LAYOUT_B[lvl] != -1:
        gs.append((LAYOUT_B[lvl], [(0, 0, [(0, [title(t['name']), page(t['outro'])])])]))
    steps = [(0, [walk(120, 200)])]
    if 'exit' in t:                                               # a line shown 60 frames; the right soft key skips it
        steps.append((1, [dialog(t['exit'], t['exit'], frames=60)]))
    gs.append((SEQ_EXIT, [(3, 0, steps + [(2, [won()])])]))
    return pack([ents, groups(*gs), u8(16, 80), u16(COLS, ROWS), bytes(cells)])


def level_script(lvl, t):
    """"/28" e0 group 100+level: the Story script that the level's type-100 record starts."""
    if lvl == 1:
        steps = [(0, [dialog(t["goal"], t["goal"])]), (40, [question()]), (41, [if_answer(1)]),
                 (42, [sequence(SEQ_EXIT)])]
    else:
        steps = [(0, [dialog(t['goal'], t['goal'])]), (120 if lvl == 9 else 40, [sequence(SEQ_EXIT)])]  # 9: a fight
    return (100 + lvl, [(0, 0, steps)])


# ---------------------------------------------------------------- main
def main():
    os.makedirs(OUT, exist_ok=True)
    for name in os.listdir(OUT):
        os.remove(os.path.join(OUT, name))
    write('/0', strings_file(MIME))
    write('/1', pack([obj_ints(SINE), None]))
    font, widths = font_sprite()
    write('/2', pack([font, obj_shorts(widths)]))
    write('/3', pack([(MIME.index('audio/midi'), midi(*SOUNDS[i])) for i in range(23)]))
    write('/4', pack([sprite([box(120, 40, 0, 'centre'), box(120, 40, 1, 'centre')], [[(0, 100)], [(1, 100)]],
                             (0xFF803020, 0xFF204080)), ui_sprite()]))
    write('/5', pack([b'']))
    write('/6', pack([sheet(i) for i in range(83)]))
    write('/7', pack([u32(*p) for p in EXTRA_PALETTES]))
    write('/8', pack([tileset(*ts) for ts in TILESETS]))
    write('/29', pack([screen(0xFF203040), screen(0xFF402030), None, None, screen(0xFF182028)]))
    blocks, scripts = [], []
    for ep in range(6):
        texts, ids = episode_texts(ep)
        blocks.append(text_block(1, texts))
        for lvl, t in ids.items():
            write('/%d' % (9 + lvl), level_pack(lvl, t))
            scripts.append(level_script(lvl, t))
    menu = [TEXTS.get(i, FILLER) for i in range(max(TEXTS) + 1)]
    write('/EN', pack([text_block(0, menu)] + blocks))
    write('/28', pack([groups(*sorted(scripts)), b''.join(UNITS)]))


if __name__ == '__main__':
    main()
