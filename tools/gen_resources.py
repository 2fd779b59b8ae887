#!/usr/bin/env python3
"""Writes every resource under src/main/resources/bin: one-colour placeholder PNGs, the animation
packs (anim.bin, uires.bin), the UI layouts (uiform.bin), the tile maps (map.bin) and the small data
files (flyer.bin, task.bin, script.bin), each in the format its reader in src/main/java reads.
Scene data comes from tools/gen_scenes.py (write_scenes). Run from the repo root:
    python3 tools/gen_resources.py
The output is deterministic."""
import os
import struct
import sys
import zlib

OUT = os.path.join("src", "main", "resources", "bin")


def s8(v): return struct.pack(">b", v)
def u8(v): return struct.pack(">B", v)
def s16(v): return struct.pack(">h", v)
def s32(v): return struct.pack(">i", v)


def utf(s):
    b = s.encode("utf-8")  # DataInputStream.readUTF: no NUL or supplementary chars used here
    return struct.pack(">H", len(b)) + b


def png(w, h, rgba):
    """A w x h PNG of one colour (RGBA, 8 bits)."""
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    row = b"\0" + bytes(rgba) * w
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h, 9)) + chunk(b"IEND", b""))


def write(path, data):
    path = os.path.join(OUT, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


# ---------------------------------------------------------------- sprite sheets and packs

def sheet(rgba, frames):
    """SpriteSheet.load: own frame tables, no palette, one PNG. frames = [(w, h)], all cut at (0, 0)."""
    w = max(f[0] for f in frames)
    h = max(f[1] for f in frames)
    b = s8(0) + s16(len(frames))
    b += b"".join(s16(fw) + s16(fh) for fw, fh in frames)
    b += b"".join(s16(0) + s16(0) for _ in frames)
    data = png(w, h, rgba)
    return b + s8(0) + s16(0) + s32(len(data)) + data


class Pack:
    """One animation (Animation.load); the layout follows /tmp/plan/animation-api.md.
    Frames are (sheet id, frame index) pairs, or a frame index of the first sheet."""

    def __init__(self, *sheet_ids):
        self.sheets = sheet_ids
        self.modules, self.seqs, self.actions = [], [], []
        self.rects, self.xrects, self.chunks = [(0, 0, 0, 0)], [(0, 0, 0, 0)], []

    def _index(self, lst, item):
        if item not in lst:
            lst.append(item)
        return lst.index(item)

    def seq(self, frame=None, dx=0, dy=0, body=(0, 0, 0, 0), attack=(0, 0, 0, 0)):
        """One composed frame: the frame at (dx, dy) from the anchor (None = nothing)."""
        if isinstance(frame, int):
            frame = (self.sheets[0], frame)
        pieces = () if frame is None else ((self._index(self.modules, frame), dx, dy),)
        return self._index(self.seqs, (pieces, self._index(self.rects, body), self._index(self.xrects, attack)))

    def key(self, event=0, reaction=0, power=0, push=0, step=0):
        return self._index(self.chunks, (event, reaction, power, push, step))

    def action(self, steps, speed=0):
        """steps = [(seq, duration, chunk or -1)]; speed = getActionSpeed (0..15)."""
        self.actions.append((speed, steps))

    def data(self):
        b = s16(len(self.sheets)) + b"".join(s16(i) for i in self.sheets)
        b += s16(0) * len(self.sheets) + s8(0) * len(self.sheets)
        b += s16(len(self.modules)) + b"".join(s32(sh << 16 | fr) for sh, fr in self.modules)
        b += s16(len(self.seqs)) + b"".join(u8(body) + u8(att) for _, body, att in self.seqs)
        b += b"".join(u8(len(p)) for p, _, _ in self.seqs)
        b += offsets([p for p, _, _ in self.seqs], 1)
        b += s16(sum(len(p) for p, _, _ in self.seqs))
        b += b"".join(s32(m << 18 | (dx & 511) << 9 | (dy & 511)) for p, _, _ in self.seqs for m, dx, dy in p)
        b += s16(len(self.actions)) + b"".join(u8(a[0]) for a in self.actions)
        b += b"".join(u8(len(a[1])) for a in self.actions) + offsets([a[1] for a in self.actions], 2)
        b += s16(sum(len(a[1]) for a in self.actions))
        b += b"".join(s16(seq | dur << 10) + s16(key) for _, steps in self.actions for seq, dur, key in steps)
        b += s16(len(self.rects)) + s16(len(self.xrects))
        b += b"".join(s16(v) for r in self.rects + self.xrects for v in r)
        return b + s16(len(self.chunks)) + b"".join(s8(v) for c in self.chunks for v in c)


def offsets(items, unit, fmt=s16):
    """count+1 running offsets: item i starts at the sum of the sizes before it."""
    b, n = b"", 0
    for it in items:
        b += fmt(n)
        n += unit * len(it)
    return b + fmt(n)


def pack_file(packs, sheets):
    """Animation.loadLevels: counts, level offsets, levels, sheet offsets, sheets."""
    levels = [p.data() for p in packs]
    return (s16(len(levels)) + s16(len(sheets)) + offsets(levels, 1, s32) + b"".join(levels)
            + offsets(sheets, 1, s32) + b"".join(sheets))


# ---------------------------------------------------------------- game animation pack (anim.bin)

ATTACKS = (5, 6, 7, 9, 11, 12, 13, 14, 15, 20, 36, 37, 38, 40)
BODY = (-12, -48, 12, 0)
HIT_BOX = (8, -44, 52, 0)


def person(p):
    """Frames: 0 standing, 1 attacking, 2 lying."""
    stand = p.seq(0, -12, -48, BODY)
    moves = [[(stand, 3, -1), (p.seq(0, -12, -50, BODY), 3, -1)]]
    moves.append([(st, 2, k) for st, _, k in moves[0]])
    swing = [(p.seq(1, -12, -44, BODY), 2, -1), (p.seq(1, -12, -44, BODY, HIT_BOX), 3, p.key(event=1, power=2))]
    swing.append((swing[1][0], 3, -1))
    lying = p.seq(2, -24, -16, (-24, -16, 24, 0))
    return [(stand, 4, -1)], moves, swing, [(lying, 8, -1), (lying, 8, -1)]


def character(sheet_id, walk, run, events={}):
    """Hero and companion: actions 0..45 (action = state for the hero; Monster2.stateDurations).
    events: action -> screen event of its last step (Actor.onDebugKey: 8 sound, 9 slow motion, 14 flash)."""
    p = Pack(sheet_id)
    still, (walking, running), swing, dying = person(p)
    for a in range(46):
        if a == 1:
            p.action(walking, walk)
        elif a in (2, 21):
            p.action(running, run)
        elif a in events:
            p.action(swing[:2] + [(swing[2][0], swing[2][1], p.key(event=events[a]))])
        elif a in ATTACKS:
            p.action(swing)
        elif a in (32, 33, 34):
            p.action(dying)
        else:
            p.action(still)
    return p


def enemy(sheet_id):
    """Monster: 0 stand, 1 walk, 2 attack, 3 hurt, 4 held, 5 flung, 6 down, 7 die (Monster.ACTIONS)."""
    p = Pack(sheet_id)
    still, (walking, _), swing, dying = person(p)
    # a hit knocks the monster 6 px away (Actor.moveByFrameStep on the key frame)
    hurt = [(still[0][0], 6, p.key(step=6))]
    for steps in (still, walking, swing, hurt, still, hurt, dying, dying):
        p.action(steps, 4 if steps is walking else 0)
    return p


def walker(sheet_id):
    """Walking NPC: actions 0..15, every action speed 3; walk (1) has key frames with step 3."""
    p = Pack(sheet_id)
    stand = p.seq(0, -12, -48, BODY)
    bob = p.seq(0, -12, -50, BODY)
    step = p.key(step=3)
    for a in range(16):
        p.action([(stand, 4, step), (bob, 4, step)] if a == 1 else [(stand, 4, -1)], 3)
    return p


def effects(sheet_id):
    """Effects and projectiles: actions 0..95. Frames: 0 spark 8x8, 1 burst 16x16, 2 digit 10x14,
    3 banner 120x20, 4 marker 12x12, 5 big 40x40."""
    p = Pack(sheet_id)
    box = (-6, -6, 6, 6)
    spark = p.seq(0, -4, -4, attack=box)
    burst = p.seq(1, -8, -8, attack=box)
    digit = p.seq(2, -5, -7)
    banner = p.seq(3, -60, -10)
    marker = p.seq(4, -6, -6)
    big = p.seq(5, -20, -20)
    empty = p.seq()
    for a in range(96):
        if a < 10:
            p.action([(spark, 2, -1), (spark, 2, -1)] if a % 2 == 0 else [(burst, 2, -1)] * 3)
        elif a < 20 or a == 32:
            p.action([(digit, 10, -1)])
        elif 33 <= a <= 37:
            p.action([(spark, 2, -1), (burst, 2, -1), (spark, 2, -1)])
        elif a in (38, 39, 40, 61, 62, 67, 74, 76, 79):
            p.action([(banner, 20, -1)])
        elif a == 75:
            p.action([(big, 10, -1), (big, 10, -1)])
        elif a == 95:
            p.action([(marker, 5, -1), (empty, 5, -1)])
        else:
            p.action([(spark, 4, -1)])
    return p


def simple(sheet_id, count, w, h, body):
    """Icons (drawn centred) and pickups (anchored at the feet): one one-step action per id."""
    p = Pack(sheet_id)
    s = p.seq(0, -w // 2, -h if body else -h // 2, (-w // 2, -h, w // 2, 0) if body else (0, 0, 0, 0))
    for _ in range(count):
        p.action([(s, 4, -1)])
    return p


def write_anim():
    packs = [character(0, 6, 12, {11: 8, 13: 9, 14: 14}), effects(1), simple(2, 32, 20, 20, False), enemy(3),
             character(4, 8, 10), walker(5), simple(6, 4, 10, 10, True)]
    person = [(24, 48), (36, 44), (48, 16)]
    sheets = [sheet((48, 96, 224, 255), person),
              sheet((255, 224, 64, 255), [(8, 8), (16, 16), (10, 14), (120, 20), (12, 12), (40, 40)]),
              sheet((96, 200, 96, 255), [(20, 20)]),
              sheet((208, 48, 48, 255), person),
              sheet((240, 144, 48, 255), person),
              sheet((160, 96, 200, 255), person),
              sheet((255, 200, 0, 255), [(10, 10)])]
    write("anim.bin", pack_file(packs, sheets))


# ---------------------------------------------------------------- UI (uires.bin, uiform.bin)

class UiRes:
    """uires.bin level 0: panels (one step) and blinking cursors, one action per size and kind;
    one sheet per colour: 0 page, 1 popup, 2 cursor."""
    COLOURS = [(16, 32, 74, 255), (58, 42, 26, 240), (255, 255, 0, 96)]

    def __init__(self):
        self.pack = Pack(0, 1, 2)
        self.frames = [[], [], []]
        self.ids = {}

    def action(self, kind, w, h):
        if (kind, w, h) not in self.ids:
            if (w, h) not in self.frames[kind]:
                self.frames[kind].append((w, h))
            s = self.pack.seq((kind, self.frames[kind].index((w, h))), -(w // 2), -(h // 2))
            steps = [(s, 6, -1), (self.pack.seq(), 4, -1)] if kind == CURSOR else [(s, 1, -1)]
            self.ids[(kind, w, h)] = len(self.pack.actions)
            self.pack.action(steps)
        return self.ids[(kind, w, h)]

    def data(self):
        return pack_file([self.pack], [sheet(self.COLOURS[k], self.frames[k] or [(1, 1)]) for k in range(3)])


PAGE, POPUP, CURSOR = 0, 1, 2
TEXT_WRAP, TEXT_LABEL = 0, 2


def write_ui():
    res = UiRes()
    layouts = {}

    def item(layout, index, x, y, w, h, panel=None, cursor=False, text=TEXT_LABEL):
        rec = [0] * 18
        rec[2], rec[3] = (-1, 0) if panel is None else (w, res.action(panel, w, h))
        rec[9:13] = [x, y, w, h]
        rec[14] = text
        rec[16] = res.action(CURSOR, w, h) if cursor else -1
        items = layouts.setdefault(layout, [])
        while len(items) <= index:
            items.append(None)
        items[index] = rec

    def page(layout):
        item(layout, 0, 0, 0, 240, 320, PAGE)

    def popup(layout, x, y, w, h, index=0):
        item(layout, index, x, y, w, h, POPUP)

    def options(layout, n, x, y, w, h, dx=0, dy=0, first=2):
        for k in range(n):
            item(layout, first + k, x + k * dx, y + k * dy, w, h, cursor=True)

    # 0 tab bar over the pages (tabs 2..7: status, bag, skills, helper skills, map, settings)
    item(0, 0, 0, 0, 240, 24, PAGE)
    options(0, 6, 2, 2, 38, 20, dx=39)
    # 1 status page
    page(1)
    item(1, 22, 10, 36, 140, 14)                 # exp bar (128 px) and text
    item(1, 23, 10, 56, 70, 14)                  # hp bar (62 px)
    item(1, 24, 10, 76, 70, 14)                  # mp bar
    for k in range(6):                           # 25..30 level, attack, defence, speed, rage, money
        item(1, 25 + k, 10, 100 + 16 * k, 80, 14)
    item(1, 32, 140, 40, 90, 120)                # hero preview (drawn at the bottom right)
    # 2 bag page
    page(2)
    item(2, 8, 8, 150, 172, 85)                  # dimmed grid area
    options(2, 4, 8, 128, 42, 18, dx=44, first=16)   # categories (mainCursor 0..3)
    for k in range(16):                          # grid cursor 20.. and icons 56..
        item(2, 20 + k, 8 + 21 * (k % 8), 153 + 21 * (k // 8), 21, 21, cursor=True)
        item(2, 56 + k, 8 + 21 * (k % 8), 153 + 21 * (k // 8), 21, 21)
    for k in range(6):                           # stats 39..44 and changes 45..50
        item(2, 39 + k, 130, 30 + 15 * k, 50, 12)
        item(2, 45 + k, 182, 30 + 15 * k, 56, 12)
    for k in range(5):                           # worn items 51..55
        item(2, 51 + k, 8 + 24 * k, 100, 22, 22)
    item(2, 72, 8, 204, 224, 86, text=TEXT_WRAP)  # item text
    item(2, 73, 8, 296, 100, 14)                 # money
    item(2, 75, 182, 153, 4, 42)                 # page bar
    for lay in (8, 9, 20):                       # item action menus, drawn at a grid cell
        popup(lay, 0, 0, 60, 58)
        options(lay, 3, 2, 3, 56, 16, dy=18)
    # 4 skill page
    page(4)
    for k in range(4):
        item(4, 7 + k, 10, 34 + 40 * k, 130, 36, cursor=True)
        item(4, 13 + k, 14, 38 + 40 * k, 28, 28)
    item(4, 11, 10, 200, 220, 90, text=TEXT_WRAP)
    item(4, 12, 150, 170, 60, 14)                # skill points
    item(4, 17, 150, 36, 80, 110)                # skill preview
    popup(10, 0, 0, 60, 58)                      # skill popup at an icon
    options(10, 3, 2, 3, 56, 16, dy=18)
    # 5 helper-skill page: rows of 6, 8, 8 icons (17..38); 40..61 the same cells for the pointer chain
    page(5)
    cells = [(r, c) for r, n in enumerate((6, 8, 8)) for c in range(n)]
    for i, (r, c) in enumerate(cells):
        item(5, 17 + i, 10 + 27 * c, 120 + 30 * r, 26, 26, cursor=True)
        item(5, 40 + i, 10 + 27 * c, 120 + 30 * r, 26, 26)
    item(5, 62, 150, 30, 80, 80)                 # companion preview (drawn at the bottom centre)
    item(5, 63, 10, 220, 220, 70, text=TEXT_WRAP)
    for k, idx in enumerate((64, 65, 66, 68)):
        item(5, idx, 10, 32 + 15 * k, 80, 12)
    item(5, 69, 140, 92, 90, 12)                 # exp text
    item(5, 70, 10, 92, 130, 12)                 # exp bar (125 px)
    item(5, 71, 8, 296, 100, 14)                 # money
    popup(13, -30, 28, 60, 58)                   # helper-skill popup below a cell
    options(13, 3, -28, 31, 56, 16, dy=18)
    # 6 achievement list
    page(6)
    for k in range(3):
        item(6, 12 + k, 10, 40 + 30 * k, 200, 28, cursor=True)
        item(6, 15 + k, 10, 40 + 30 * k, 200, 28)
    item(6, 18, 10, 136, 220, 16)
    item(6, 19, 10, 156, 220, 100, text=TEXT_WRAP)
    item(6, 21, 216, 40, 6, 88)
    # 7 settings: statistics, achievements, combo on/off, assist on/off, main menu
    page(7)
    for idx, x, y, w in ((11, 40, 40, 160), (12, 40, 70, 160), (18, 40, 100, 78), (19, 122, 100, 78),
                         (15, 40, 130, 78), (16, 122, 130, 78), (9, 40, 160, 160)):
        item(7, idx, x, y, w, 24, cursor=True)
    item(7, 10, 8, 296, 100, 14)
    # 14 shop / warehouse
    page(14)
    item(14, 40, 8, 6, 100, 16)                  # trade label
    options(14, 4, 8, 28, 44, 20, dx=45, first=9)    # categories
    for k in range(24):                          # 8 x 3 grid
        item(14, 13 + k, 8 + 27 * (k % 8), 52 + 27 * (k // 8), 26, 26, cursor=True)
    item(14, 37, 8, 136, 100, 14)                # price
    item(14, 38, 8, 154, 224, 136, text=TEXT_WRAP)
    item(14, 39, 8, 296, 100, 14)                # money
    item(14, 41, 226, 52, 4, 80)                 # page bar
    # popups
    popup(15, 20, 100, 200, 104)                 # quantity
    for k in range(4):
        item(15, 4 + k, 20, 106 + 24 * k, 200, 16)
    item(17, 0, 0, 0, 240, 320)                  # stage result (slides in)
    popup(17, 20, 60, 200, 196, index=1)  # 196: the slide-in lands (200 never does)
    for k in range(4):
        item(17, 2 + k, 40, 90 + 30 * k, 160, 16)
    item(18, 0, 0, 0, 240, 320)                  # reward choice: gold or item
    popup(18, 20, 100, 200, 120, index=1)
    options(18, 2, 30, 140, 80, 40, dx=100)
    popup(19, 20, 80, 200, 160)                  # roll / chest progress
    item(19, 2, 30, 90, 180, 16)
    item(19, 3, 104, 114, 32, 32)
    item(19, 4, 90, 160, 60, 6)
    item(19, 5, 30, 180, 180, 16)
    popup(21, 20, 60, 200, 200)                  # details
    item(21, 3, 28, 68, 28, 28)
    item(21, 4, 62, 74, 150, 16)
    item(21, 5, 28, 104, 184, 148, text=TEXT_WRAP)
    for lay in (22, 23):                         # buy/sell, deposit/withdraw
        popup(lay, 60, 110, 120, 80)
        options(lay, 2, 70, 122, 100, 24, dy=30)
    page(24)                                     # world map
    item(24, 6, 20, 40, 200, 200)
    item(24, 7, 8, 296, 100, 14)
    popup(25, 20, 80, 200, 150)                  # notice: achievement, reward, death
    item(25, 3, 20, 90, 200, 16)
    item(25, 4, 30, 114, 180, 110, text=TEXT_WRAP)
    item(27, 0, 0, 0, 240, 300, PAGE)            # save slots (slide in); the soft keys show below
    popup(27, 20, 40, 200, 236, index=1)
    options(27, 3, 30, 60, 180, 56, dy=64)
    item(27, 8, 20, 262, 200, 16)
    popup(29, 20, 110, 200, 100)                 # yes/no confirm
    item(29, 4, 30, 120, 180, 80, text=TEXT_WRAP)

    b = s16(0) + s16(max(layouts) + 1)          # no string table
    for lay in range(max(layouts) + 1):
        items = layouts.get(lay, [])
        b += s16(len(items))
        for rec in items:
            rec = rec or [0, 0, -1] + [0] * 6 + [0, 0, 0, 0] + [0, TEXT_LABEL, 0, -1, 0]
            b += b"".join(s16(v) for v in rec)
    write("uiform.bin", b)
    write("uires.bin", res.data())


# ---------------------------------------------------------------- tile maps (map.bin)

TILE = 16
TILE_SETS = 2   # Game.tileSetCount
DEFAULT_MAPS = {i: (24, 24) for i in range(6)}


def write_maps(maps, scaled=()):
    bodies = []
    for i in range(max(maps) + 1):
        if i not in maps:
            bodies.append(b"")
            continue
        cols, rows = maps[i]
        wall = bytes(1 if c in (0, cols - 1) or r in (0, rows - 1) else 0
                     for r in range(rows) for c in range(cols))
        base, over = wall, b"\xff" * (cols * rows)
        if i in scaled:
            # the scaled (parallax) view: a far base layer of pillars, the walls on the overlay
            base = bytes(1 if c % 4 == 2 and r % 4 == 2 else 0 for r in range(rows) for c in range(cols))
            over = bytes(255 if v == 0 else v for v in wall)
        bodies.append(s16(cols) + s16(rows) + s8(TILE) + s8(TILE) + s8(0) + s8(0)
                      + base + over + wall)

    def table(count, items):
        return count + offsets(items, 1, s32) + b"".join(items)
    # tile 0 = set 0 frame 0 (floor), tile 1 = set 1 frame 0 (wall); the overlay set is the same,
    # so an overlay read of a base tile id stays in range
    tile_set = s8(2) + s16(0) + s16(1) + s16(0) * 2 + u8(2) + bytes([0, 0, 1, 0]) + u8(2) + bytes([0, 0, 1, 0])
    tiles = [sheet((72, 120, 64, 255), [(TILE, TILE)]), sheet((96, 88, 80, 255), [(TILE, TILE)])]
    write("map.bin", table(s8(0), []) + table(s8(len(bodies)), bodies) + table(u8(1), [tile_set])
          + table(u8(1), [tile_set]) + table(b"", tiles))


# ---------------------------------------------------------------- images and data files

def write_images():
    images = {
        # Collision.loadImage names
        "UI_shuzired": (77, 7, (230, 40, 40)), "UI_shuzigreen": (77, 7, (40, 220, 60)),
        "mouse": (32, 8, (255, 255, 255)), "suzi": (70, 20, (255, 240, 120)),
        "tishiwenzi": (56, 169, (255, 200, 80)), "map": (176, 176, (60, 110, 70)),
        "Mainmenu": (240, 320, (30, 40, 90)), "MMchar": (80, 120, (200, 170, 120)),
        "story_1": (240, 320, (40, 30, 20)), "dialogCover": (200, 40, (120, 90, 50)),
        # images Game holds
        "digits": (75, 7, (255, 255, 255)), "softkey": (48, 16, (220, 200, 120)),
        "progress": (60, 6, (80, 200, 255)), "lock": (12, 12, (150, 150, 150)),
        "equipped": (8, 8, (255, 80, 80)), "combobar": (76, 12, (120, 60, 20)),
        # splash and more-games page
        "sp/gamelogo": (160, 60, (200, 160, 40)), "sp/bg": (240, 320, (10, 10, 40)),
        "sp/logo51": (40, 30, (220, 180, 60)), "sp/logo52": (40, 30, (220, 180, 60)),
        "sp/moreGame": (200, 160, (40, 70, 120)),
    }
    for i in range(6):
        images["sp/logo%d" % i] = (40, 40, (220, 180, 60))
    for name in sorted(images):
        w, h, rgb = images[name]
        write(name + ".png", png(w, h, rgb + (255,)))


def write_data():
    # FlyerData.loadFlyerData: five empty sections
    write("flyer.bin", s16(0) * 5)
    # Task.loadTasks: id, skipped byte, title, description, two skipped strings, four reward blocks
    # task ids start at 1: Game.currentTask 0 is no task
    tasks = [(2, u"\u62dc\u8bbf\u5546\u4eba", u"\u53bb\u5546\u5e97\u627e\u5546\u4eba\u8c08\u8c08\u3002", (10, 100), 0),
             (1, u"\u64c2\u53f0\u6311\u6218", u"\u5728\u64c2\u53f0\u51fb\u8d25\u6240\u6709\u654c\u4eba\u3002", (9, 200), 1)]
    b = s16(len(tasks))
    for tid, title, desc, (rtype, rval), item in tasks:
        b += s8(tid) + s8(0) + utf(title) + utf(desc) + utf("") + utf("")
        b += s8(1) + s16(rtype) + s8(0) + s16(rval) + s8(0) + s8(1) + s16(item) + s16(1) + s8(0)
    write("task.bin", b)
    # ScriptEntry.loadEntries: one entry of three data bytes
    write("script.bin", s16(1) + s8(0) + utf("") + utf("") + s16(3) + bytes([0, 1, 2]))


def main():
    write_anim()
    write_ui()
    maps = DEFAULT_MAPS
    sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
    if os.path.exists(os.path.join(os.path.dirname(os.path.abspath(__file__)), "gen_scenes.py")):
        import gen_scenes
        maps = getattr(gen_scenes, "MAPS", maps)
        gen_scenes.write_scenes(OUT)
    write_maps(maps, getattr(sys.modules.get("gen_scenes"), "SCALED", ()))
    write_images()
    write_data()


if __name__ == "__main__":
    main()
