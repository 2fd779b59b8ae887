#!/usr/bin/env python3
"""Writes bin/scene.bin, the scene data Game.launch reads: the pack and map file names, the key
prompt messages, the hero and pet templates, and per map index its view flags, home point, bounds,
actors (class id + the short[] Actor.init gets), keyframe tracks and scene entries.
tools/gen_resources.py calls write_scenes(outdir) and builds map.bin from MAPS.

Layout (big-endian):
  UTF pack; s8 levelCount; s8 sheetCount; s8 effectSheet; s8 spriteIndex; UTF mapFile; s8 tileSetCount
  s16 n; n x UTF messages
  ARRAY hero template; s16 n; n x ARRAY pet templates
  s16 sceneCount; per map index: s8 present; if 1: 7 x s16 (viewFlags, homeCol, homeRow, x1, y1, x2, y2),
    s16 n; n x ARRAY actor states; s16 n; n x (s16 len; len bytes) tracks; s16 n; n x ARRAY entries
  ARRAY = s16 n; n x s16.  Entry = kind, trigger, actor id, x1, y1, x2, y2, flag, args...
"""
import os
import struct

# map index -> (cols, rows) of 16 px tiles
MAPS = {0: (30, 40), 1: (30, 20), 2: (20, 30), 3: (15, 20), 4: (15, 20)}
# maps whose view flags (2) select TileMap's scaled view: map.bin gives them a parallax base layer
SCALED = (1,)

# anim.bin levels (resources.md)
HERO, EFFECTS, ICONS, ENEMY, PET, NPC = 0, 1, 2, 3, 4, 5
# class ids (Game.createActor, Game.classMasks)
C_HERO, C_MONSTER, C_PET, C_WALKER, C_TRIGGER, C_SPAWNER, C_TIMER, C_SELECT, C_SCENE, C_PROMPT, C_PICKUP = range(11)
# status bits
ENEMY_BIT, SHOWN, AWAKE = 512, 16, 8
# entry kinds and triggers
EXIT, SHOP, ARENA, PROMPT, CUTSCENE, TASK, ROLL, VAR, WALK = range(9)
ON_ENTRY, STEP_IN, TALK, DONE, FAILED = range(5)


def s8(v): return struct.pack(">b", v)
def s16(v): return struct.pack(">h", v)


def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


def array(values):
    return s16(len(values)) + b"".join(s16(v) for v in values)


def actor(cls, slot, status, x, y, anim=-1, length=17, box=(0, 0, 0, 0), **slots):
    """state[0..16]: class, slot, status, state, mode, spawner, anim, action, x, y, box x1..y2,
    14, phase 15, direction 16 (1 = right); extra slots by index as s<i>=value."""
    state = [0] * length
    state[0:10] = [cls, slot, status, 0, 0, -1, anim, 0, x, y]
    state[10:14] = box
    state[16] = 1
    for key, value in slots.items():
        state[int(key[1:])] = value
    return state


def monster(slot, x, y, status, spawner=-1, trigger=0, delay=0, hp=60, weapon=-1):
    return actor(C_MONSTER, slot, status, x, y, ENEMY, 28, (x - 12, y - 48, x + 12, y), s5=spawner, s16=0,
                 s17=trigger, s18=delay, s20=hp, s21=8, s22=2, s23=5, s24=3, s25=20, s26=10, s27=weapon)


def walker(slot, x, y):
    return actor(C_WALKER, slot, SHOWN | AWAKE, x, y, NPC)


def entry(kind, trigger, rect=(0, 0, 0, 0), args=(), actor_id=-1, flag=-1):
    return [kind, trigger, actor_id] + list(rect) + [flag] + list(args)


def key(time, action, x, y, direction=-1, flags=0):
    """A track key: s16 time (3 frames a unit), u8 action, s8 direction, s16 x, s16 y, u8 flags
    (1 face left, 2/4 hide, 8 end of track)."""
    return struct.pack(">hBbhhB", time, action, direction, x, y, flags)


def bounds(index):
    cols, rows = MAPS[index]
    return [16, 16, cols * 16 - 16, rows * 16 - 16]


MESSAGES = [u"\u6309 1 3 7 9 \u5524\u9192\u673a\u5173",   # 0 prompt hint
            u"1379",                                      # 1 the key sequence
            u"\u673a\u5173\u5df2\u5f00\u542f!",            # 2 done
            u"28", u"46"]                                 # 3, 4 the stone's two stages

HERO_TEMPLATE = actor(C_HERO, 0, SHOWN | AWAKE, 0, 0, HERO, 28, s15=1, s26=5, s27=3)
# pets: species 1 (Monster2.cloneTemplate(-1), the pet egg) and 2 (equip type 5, the helper icon);
# slot 64 is outside Game.actors, so a clone is placed only when it joins the hero
PET_TEMPLATES = [actor(C_PET, 64, 0, 0, 0, PET, 18, s17=1), actor(C_PET, 64, 0, 0, 0, PET, 18, s17=2)]


def scenes():
    """map index -> (viewFlags, home col, home row, actors, tracks, entries)"""
    town = [
        walker(1, 240, 400),                                                     # shopkeeper
        actor(C_PICKUP, -1, SHOWN | AWAKE, 200, 520, EFFECTS, s15=50),           # 50 coins
    ]
    town_entries = [
        entry(TASK, TALK, (216, 376, 264, 428), (2, 2)),          # the merchant task ends here
        entry(SHOP, TALK, (216, 376, 264, 428), (0, 0)),          # shop 0
        entry(EXIT, STEP_IN, (432, 280, 464, 380), (1, 60, 160, 1)),
        entry(EXIT, STEP_IN, (180, 16, 300, 48), (2, 160, 420, 2)),
        entry(EXIT, STEP_IN, (16, 280, 48, 380), (4, 170, 200, 0)),
    ]
    # spawner: box = the arena, [16] 0 = music 14, [17] 1 = leftover monsters leave, [21] 2 s to finish,
    # [22..33] three tiers (score, gold, item, equipment): chest 8, pet egg 46, armour 5
    spawner = actor(C_SPAWNER, 1, 0, 240, 160, -1, 34, (32, 32, 448, 288), s17=1, s21=2,
                    s22=0, s23=100, s24=8, s25=-1, s26=80, s27=200, s28=46, s29=-1,
                    s30=130, s31=300, s32=-1, s33=5)
    arena = [
        spawner,
        monster(2, 300, 120, ENEMY_BIT, 1, 0),
        monster(3, 340, 220, ENEMY_BIT, 1, 0),
        monster(4, 400, 170, ENEMY_BIT, 1, 3, 3, weapon=1),        # a shooter, 3 s after the start
        actor(C_SCENE, 5, AWAKE, 240, 300, -1, 20, s5=1),          # a scene object of the spawner (trigger 0)
    ]
    arena_entries = [
        entry(TASK, ON_ENTRY, args=(1, 1), flag=31),
        entry(ARENA, STEP_IN, (64, 48, 416, 272), (1,)),
        entry(TASK, DONE, args=(1, 2), actor_id=1),
        entry(EXIT, STEP_IN, (16, 120, 40, 200), (0, 410, 330, 0)),
        entry(EXIT, STEP_IN, (440, 120, 464, 200), (3, 40, 160, 1)),
    ]
    # the rounds arena: [34] 1 = a cleared round comes back (Game.startMap) until [18] 40 s run out
    rounds = [
        actor(C_SPAWNER, 1, 0, 120, 160, -1, 35, (16, 16, 224, 304), s17=1, s18=40, s21=2,
              s22=0, s23=100, s24=8, s25=-1, s26=80, s27=200, s28=46, s29=-1,
              s30=130, s31=300, s32=-1, s33=5, s34=1),
        monster(2, 100, 120, ENEMY_BIT, 1, 0, hp=40),
        monster(3, 180, 220, ENEMY_BIT, 1, 0, hp=40),
    ]
    rounds_entries = [
        entry(ARENA, STEP_IN, (48, 48, 208, 288), (1,)),
        entry(EXIT, STEP_IN, (16, 120, 28, 200), (1, 420, 160, 0)),
    ]
    # the scripted scene: [19..34] of the trigger = time, party, summon, enemy (op, value) for
    # success, then the same for failure; op -1 = unused, 0 = "==", 5 = ">="; time in minutes:
    # success = no enemy left, failure = a minute on the map
    trigger = actor(C_TRIGGER, 2, AWAKE, 0, 0, -1, 35, s19=-1, s21=-1, s23=-1, s25=0, s26=0,
                    s27=5, s28=1, s29=-1, s31=-1, s33=-1)
    scripted = [
        walker(1, 100, 440),                                                     # the guide
        trigger,
        actor(C_TIMER, 3, SHOWN | AWAKE, 260, 100, NPC, s15=1),                  # lamp: var 9 vs 1
        actor(C_SELECT, 4, AWAKE, 160, 120, -1, 17, (120, 80, 200, 160)),       # the shrine zone
        actor(C_PROMPT, 5, 0, 0, 0, -1, 22, s15=1, s16=0, s17=1, s18=2, s19=0, s20=1, s21=0),
        monster(6, 160, 240, ENEMY_BIT | SHOWN | AWAKE, hp=40),
        actor(C_SELECT, 7, AWAKE, 70, 230, -1, 17, (40, 200, 100, 260)),        # the stone zone
        # no hint: stage effects 33, 34 for keys "28" then "46", a wrong key shakes, end effect 75
        actor(C_PROMPT, 8, 0, 0, 0, -1, 25, s15=0, s16=1, s17=2, s18=2, s19=0, s20=3, s21=33,
              s22=0, s23=4, s24=34),
    ]
    guide_track = key(0, 1, 100, 440, 2) + key(10, 1, 160, 380, 2) + key(20, 0, 160, 300) + key(21, 0, 160, 300, -1, 8)
    scripted_entries = [
        # the hero walks up 8 frames (script key 2 = up), then the guide's track plays
        entry(CUTSCENE, ON_ENTRY, args=(4, 2, 0, 8, 0, 1, 0), flag=40),
        # the guide gives the merchant task, then walks to the shrine
        entry(WALK, TALK, (136, 276, 184, 324), (1, 216, 120, 0), flag=46),
        entry(TASK, TALK, (136, 276, 184, 324), (2, 1), flag=41),
        entry(VAR, DONE, args=(9, 1), actor_id=2, flag=42),
        entry(VAR, FAILED, args=(9, 2), actor_id=2, flag=47),
        entry(PROMPT, DONE, args=(5,), actor_id=4, flag=43),
        entry(ROLL, DONE, args=(1,), actor_id=5, flag=45),
        entry(PROMPT, DONE, args=(8,), actor_id=7, flag=48),
        entry(EXIT, STEP_IN, (120, 440, 200, 464), (0, 240, 80, 3)),
    ]
    inn = [walker(1, 120, 80)]                                                   # warehouse keeper
    inn_entries = [
        entry(SHOP, TALK, (96, 56, 144, 110), (1, 0)),             # warehouse
        entry(EXIT, STEP_IN, (200, 140, 224, 260), (0, 70, 330, 1)),
    ]
    return {0: (0, 10, 30, town, [], town_entries),
            1: (2, 3, 9, arena, [], arena_entries),
            2: (0, 13, 26, scripted, [guide_track], scripted_entries),
            3: (0, 3, 10, rounds, [], rounds_entries),
            4: (0, 10, 12, inn, [], inn_entries)}


def write_scenes(outdir):
    b = utf("anim.bin") + s8(7) + s8(7) + s8(EFFECTS) + s8(ICONS) + utf("map.bin") + s8(2)
    b += s16(len(MESSAGES)) + b"".join(utf(m) for m in MESSAGES)
    b += array(HERO_TEMPLATE) + s16(len(PET_TEMPLATES)) + b"".join(array(t) for t in PET_TEMPLATES)
    data = scenes()
    b += s16(max(MAPS) + 1)
    for index in range(max(MAPS) + 1):
        if index not in data:
            b += s8(0)
            continue
        view, col, row, actors, tracks, entries = data[index]
        b += s8(1) + b"".join(s16(v) for v in [view, col, row] + bounds(index))
        b += s16(len(actors)) + b"".join(array(a) for a in actors)
        b += s16(len(tracks)) + b"".join(s16(len(t)) + t for t in tracks)
        b += s16(len(entries)) + b"".join(array(e) for e in entries)
    os.makedirs(outdir, exist_ok=True)
    with open(os.path.join(outdir, "scene.bin"), "wb") as f:
        f.write(b)


if __name__ == "__main__":
    write_scenes(os.path.join("src", "main", "resources", "bin"))
