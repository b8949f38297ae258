#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources: placeholder art (single-colour blocks),
short tones, and the level data. Run from the project root: python3 tools/make_resources.py

The layouts are the loaders': Sprite (.bsprite), Animation (.lsj), MapView.loadLevel (pf.bin),
MainCanvas.loadLevel (scene.bin) and MainCanvas.loadFlyData (fly.bin).
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def png(width, height, blocks):
    """blocks: (x, y, w, h, rgb) filled rects on a transparent image."""
    rows = [bytearray(width * 4) for _ in range(height)]
    for bx, by, bw, bh, rgb in blocks:
        for y in range(by, by + bh):
            rows[y][bx * 4:(bx + bw) * 4] = bytes(list(rgb) + [255]) * bw
    raw = b"".join(b"\0" + bytes(r) for r in rows)

    def chunk(tag, data):
        return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def sb(v):
    return struct.pack(">b", max(-128, min(127, v)))


def frame(w, h, dx=None, dy=None, color=(200, 200, 200), box=None):
    """A one-part frame; centred unless offsets are given; its box is its rect unless given."""
    dx = -w // 2 if dx is None else dx
    dy = -h // 2 if dy is None else dy
    return (w, h, dx, dy, color, box if box else (dx, dy, dx + w, dy + h))


def layout(frames, limit=4096):
    """One module per frame, each a block of its colour, laid out in rows no wider than limit."""
    x = y = row = width = 0
    modules, blocks = [], []
    for w, h, dx, dy, color, box in frames:
        if x + w > limit:
            x, y, row = 0, y + row, 0
        modules.append((x, y, w, h))
        if w and h:
            blocks.append((x, y, w, h, color))
        x, row, width = x + w, max(row, h), max(width, x + w)
    return max(width, 1), max(y + row, 1), modules, blocks


def bsprite(frames, anims, palettes=None):
    width, height, modules, blocks = layout(frames)
    out = bytearray()
    palettes = palettes or [None]
    out += bytes([len(palettes)])
    for color in palettes:
        image = png(width, height, [b[:4] + ((color or b[4]),) for b in blocks])
        out += struct.pack(">H", len(image)) + image
    out += struct.pack(">H", len(modules))
    for m in modules:
        out += struct.pack(">4H", *m)
    out += struct.pack(">H", len(frames))
    for i, (w, h, dx, dy, color, box) in enumerate(frames):
        out += bytes([1, i, 0]) + sb(dx) + sb(dy) + b"".join(sb(v) for v in box)
    out += struct.pack(">H", len(anims))
    for anim in anims:
        out += bytes([len(anim)]) + b"".join(bytes([f, t]) for f, t in anim)
    return bytes(out)


def lsj(frames, actions):
    width, height, modules, blocks = layout(frames, 255)
    out = bytearray(struct.pack(">HH", 0, len(modules)))
    for m in modules:
        out += bytes(m)
    out += struct.pack(">H", len(frames))
    for i, (w, h, dx, dy, color, box) in enumerate(frames):
        parts = bytes([i, 0]) + sb(dx) + sb(dy) if w and h else b""
        out += bytes([0, len(parts) // 4]) + parts + b"".join(sb(v) for v in box) + bytes(4)
    out += struct.pack(">H", len(actions))
    for slots in actions:
        out += bytes([len(slots) * 2 + 2, len(slots)]) + b"".join(bytes([f, t]) for f, t in slots) + b"\0"
    image = png(width, height, blocks)
    return bytes(out + struct.pack(">H", len(image)) + image)


def midi(notes):
    track = b"\0\xff\x51\x03\x07\xa1\x20"
    for note in notes:
        track += bytes([0, 0x90, note, 96]) + bytes([0x83, 0x60, 0x80, note, 0])
    track += b"\0\xff\x2f\0"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 480) + b"MTrk" + struct.pack(">I", len(track)) + track


def wav():
    samples = bytes(128 + (60 if (i // 10) % 2 else -60) for i in range(800))
    return (b"RIFF" + struct.pack("<I", 36 + len(samples)) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, 8000, 8000, 1, 8)
            + b"data" + struct.pack("<I", len(samples)) + samples)


WHITE, GREY, DARK, RED, GREEN, BLUE, YELLOW = (255, 255, 255), (128, 128, 128), (40, 40, 60), (220, 40, 40), (40, 200, 60), (50, 90, 220), (240, 220, 40)
FULL = dict(dx=0, dy=0)


def art():
    files = {}
    files["gplus.bsprite"] = bsprite(
        [frame(240, 320, color=(20, 40, 120), **FULL), frame(200, 60, 20, 130, WHITE), frame(160, 80, 40, 120, YELLOW),
         frame(160, 80, 40, 120, (240, 160, 40)), frame(240, 320, color=(60, 20, 90), **FULL)],
        [[(0, 1)], [(1, 1)], [(2, 5), (3, 5), (2, 5)], [(4, 1)]])
    files["num_0.bsprite"] = bsprite([frame(8, 12, 0, 0, WHITE) for _ in range(29)], [])
    menu = [frame(240, 320, color=DARK, **FULL), frame(160, 24, -80, -12, GREY), frame(120, 24, -60, -12, WHITE)]
    menu += [frame(140, 18, -70, -9, (160, 160, 200)) for _ in range(4)] + [frame(120, 24, -60, -12, WHITE)]
    menu += [frame(150, 20, -75, -10, YELLOW) for _ in range(4)]
    menu += [frame(60, 16, -30, -8, WHITE), frame(16, 16, -8, -8, GREEN), frame(16, 16, -8, -8, RED), frame(120, 24, -60, -12, WHITE)]
    menu += [frame(60, 14, -60, -7, GREY) for _ in range(6)] + [frame(8, 8, color=GREY) for _ in range(5)]
    menu += [frame(140, 22, -70, -22, (120 + 18 * i, 200 - 20 * i, 80 + 20 * i)) for i in range(7)]
    files["menu.bsprite"] = bsprite(menu, [])
    files["splash.bsprite"] = bsprite([frame(240, 320, color=(20, 80, 40), **FULL)], [])
    brk = [frame(240, 320, color=(30 + 10 * i, 30, 60), **FULL) for i in range(10)]
    brk += [frame(200, 16, -100, -16, (200, 200, 100 + 40 * i)) for i in range(3)]
    brk += [frame(100, 20, -50, 0, WHITE) for _ in range(8)] + [frame(8, 8, color=GREY) for _ in range(5)]
    brk += [frame(58, 6, 0, 0, GREEN)] + [frame(90, 110, 0, 0, c) for c in (BLUE, RED, GREEN)]
    files["break.bsprite"] = bsprite(brk, [[(10, 3), (11, 3), (12, 3)]])
    # The boss bar ends at y 232, as drawHud's clip does; a part's offsets are signed bytes, so it
    # reaches 128 px up from where it is drawn.
    ui = [frame(5, 130, 0, -128, GREY), frame(5, 130, 0, -128, RED), frame(240, 16, -120, -16, (30, 30, 90)),
          frame(8, 8, color=GREY), frame(8, 8, color=GREY)]
    ui += [frame(6, 8, -110 + 8 * i, -12, GREEN) for i in range(12)] + [frame(190, 250, 0, 0, DARK)]
    files["ui.bsprite"] = bsprite(ui, [])
    bullets = [frame(4, 10, color=YELLOW) for _ in range(22)]
    for k in (9, 10, 11, 12):
        bullets[k] = frame(6, 40, -3, -20, (120, 240, 255))
    bullets += [frame(40, 40, color=(255, 140, 60)) for _ in range(4)]
    bullets += [frame(16, 16, color=WHITE), frame(20, 20, color=(255, 100, 255)), frame(60, 60, color=(120, 200, 255))]
    files["HERO_BULLET.bsprite"] = bsprite(bullets, [[(22 + k, 2), (22 + k, 2)] for k in range(4)]
                                           + [[(26, 2)], [(27, 2), (27, 2)], [(26, 1)], [(28, 2), (28, 2)]])
    ship = dict(box=(-8, -10, 8, 10))
    player = [frame(24, 28, **ship), frame(28, 28, **ship), frame(10, 10), frame(32, 32, **ship), frame(24, 28, **ship)]
    moves = [[(0, 2), (0, 2)]] * 7 + [[(4, 2), (0, 2), (4, 2)], [(4, 3)] * 3] + [[(1, 2), (1, 2)]] * 5
    moves += [[(4, 2), (1, 2), (4, 2)]] * 3 + [[(4, 3)] * 3, [(0, 2), (1, 2)] * 2, [(1, 2), (0, 2)] * 2]
    moves += [[(2, 2)] * 3, [(2, 3)] * 2, [(4, 0)], [(0, 2)], [(3, 2)] * 2, [(3, 2), (0, 2), (3, 2)], [(3, 2)] * 2]
    files["playerA.bsprite"] = bsprite(player, moves, [BLUE, RED, GREEN])
    files["gun.bsprite"] = bsprite([frame(12, 12, color=c) for c in (YELLOW, GREEN, RED, WHITE, BLUE, GREY)],
                                   [[(k, 3), (k, 3)] for k in range(6)])
    enemies = {"GLORY": (24, 24), "TANK_SMALL": (24, 28), "BARBETTE_SMALL": (14, 14), "TANK_BIG": (36, 40),
               "BARBETTE_BIG": (20, 20), "LIT_PLANE": (20, 20), "MID_PLANE": (32, 28), "BIG_PLANE": (80, 60),
               "DRAGON_BONE": (40, 40), "F14": (24, 24), "DEPTH_CHARGE": (16, 16), "SHIP": (30, 70), "SHIP2": (40, 80),
               "FLATTOP": (90, 120), "MUTILATOR": (100, 80), "RULE": (100, 90), "SHRINE": (80, 80)}
    for i, (name, (w, h)) in enumerate(sorted(enemies.items())):
        color = (150 + 6 * i, 60 + 9 * i, 40 + 5 * i)
        files[name + ".bsprite"] = bsprite([frame(w, h, color=color), frame(w, h, color=WHITE)],
                                           [[(0, 3), (0, 3)] if a % 2 == 0 else [(1, 2), (0, 2)] for a in range(16)])
    files["key_icon.lsj"] = lsj([frame(20, 12, 2, -14, WHITE) for _ in range(5)]
                                + [frame(20, 12, -22, -14, WHITE) for _ in range(4)], [])
    shots = [frame(4, 10, color=YELLOW), frame(6, 40, -3, -40, (120, 240, 255)), frame(40, 40, -20, -40, (255, 140, 60)),
             frame(0, 0, 0, 0, box=(-64, -64, 64, 64)), frame(60, 60, color=(120, 200, 255)),
             frame(24, 24, color=(255, 160, 40)), frame(6, 6, color=(255, 80, 80)), frame(8, 8, color=WHITE),
             frame(0, 0, 0, 0, box=(-40, -40, 40, 40))]
    actions = [[(0, 1)]] * 56
    for k in range(9, 13):
        actions[k] = [(1, 1)]
    for k in (17, 22, 23, 24, 25):
        actions[k] = [(1 if k == 17 else 2, 1)] * 4
    for k in (29, 33, 43):
        actions[k] = [(7, 1)] * 3
    actions[30], actions[31], actions[32], actions[44] = [(2, 1)], [(3, 1)], [(4, 1)], [(8, 1)]
    for k in range(35, 43):
        actions[k] = [(1, 1)] * 2
    for k in range(45, 49):
        actions[k] = [(5, 1)] * 4
    for k in range(49, 56):
        actions[k] = [(6, 1)] * 2
    files["bullet.lsj"] = lsj(shots, actions)
    for hero, color in enumerate((BLUE, RED, GREEN)):
        files["skill_%d.lsj" % hero] = lsj([frame(120, 80, color=color)], [[(0, 1)] * 6])
    files["skill_effect.lsj"] = lsj([frame(240, 100, color=WHITE)], [[(0, 1)] * 5])
    files["alarm.lsj"] = lsj([frame(30, 30, color=RED), frame(30, 30, color=YELLOW)], [[(0, 2), (1, 2)]])
    files["bridge.lsj"] = lsj([frame(120, 30, color=(140, 90, 40)), frame(120, 30, color=WHITE), frame(120, 30, color=(70, 50, 30))],
                              [[(0, 0)], [(1, 2), (0, 2)], [(2, 3), (2, 3)], [(2, 0)]])
    files["big_missile.lsj"] = lsj([frame(16, 40, color=(200, 200, 220)), frame(16, 40, color=WHITE)],
                                   [[(0, 2), (0, 2)], [(1, 2), (0, 2)]])
    for i, color in enumerate([(30, 70, 40), (30, 50, 90), (90, 80, 50), (60, 60, 60)]):
        files["map%d.png" % i] = png(304, 320, [(0, 0, 304, 320, color)])
    files["cloud.png"] = png(64, 40, [(0, 0, 64, 40, (230, 230, 240))])
    files["loading_0.png"] = png(100, 8, [(0, 0, 100, 8, GREY)])
    files["loading_1.png"] = png(100, 8, [(0, 0, 100, 8, GREEN)])
    files["skill_head.png"] = png(120, 60, [(0, 0, 120, 60, YELLOW)])
    files["end.png"] = png(240, 100, [(0, 0, 240, 100, (40, 60, 100))])
    files["end_zi.png"] = png(160, 40, [(0, 0, 160, 40, WHITE)])
    for i, name in enumerate(["title", "select", "result", "canyon", "sea"]):
        files[name + ".mid"] = midi([60 + i, 64 + i, 67 + i, 72 + i])
    # The sound prompt's jingle plays once; it outlasts the logo, as the emulator's MIDI player
    # closes itself when a track ends and can then no longer be stopped for the next track.
    files["sound1.mid"] = midi([72, 67, 64, 60] * 2)
    files["ka.wav"] = wav()
    return files


# Movement scripts (fly.bin): a script is a list of steps, a step an action and (dx, dy, calls).
SCRIPTS = [
    [(0, [(0, 3, 120)])],                                                  # 0 dive
    [(0, [(2, 3, 20), (-2, 3, 20)]), (0, [(2, 3, 20), (-2, 3, 20)]), (0, [(0, 3, 80)])],  # 1 weave
    [(0, [(0, 1, 40), (1, 0, 20), (0, 1, 40), (-1, 0, 20)])] * 3,          # 2 crawl
    [(0, [(0, 2, 50)]), (0, [(0, 0, 60)]), (0, [(0, -3, 80)])],            # 3 hover, then leave
    [(0, [(3, 2, 40)]), (0, [(0, 3, 80)])],                                # 4 swoop
    [(0, [(-3, 0, 20)]), (0, [(3, -2, 30)])],                              # 5 scripted sequence
    [(2, [(0, 0, 255)])],                                                  # 6 escort holds
    [(0, [(2, 0, 20), (-2, 0, 20)])],                                      # 7 sway
]


def fly():
    groups = []
    for script in SCRIPTS:
        steps = [bytes([action]) + b"".join(sb(dx) + sb(dy) + bytes([n]) for dx, dy, n in moves) for action, moves in script]
        ends, end = [], 0
        for step in steps:
            end += len(step)
            ends.append(end)
        groups.append(struct.pack(">H", len(steps)) + b"".join(struct.pack(">H", e) for e in ends) + b"".join(steps))
    return table(groups)


def table(blobs):
    """A short count, the cumulative end offsets, then the blobs."""
    ends, end = [], 0
    for blob in blobs:
        end += len(blob)
        ends.append(end)
    return struct.pack(">H", len(blobs)) + b"".join(struct.pack(">H", e) for e in ends) + b"".join(blobs)


# Actor flags, as Sprite2.load reads them.
MIRROR_Y, BLOCKING, HIDDEN, ANCHORED = 2, 4, 16, 32
NONE = -1


class Level:
    """One scene.bin level blob. Actor types 7 and up share GameData's data layout."""

    def __init__(self, height):
        self.height, self.records = height, []
        self.camera = self.add(0, 120, 0, (-2, -2, 2, 2), [0])
        self.waypoints = []
        self.waypoint(height - 120, 4)
        self.add(3, 120, 200, (-120, -10, 120, 10), [])
        self.body(9, 120, height - 20, (24, 28), order=3, flags=BLOCKING)

    def add(self, kind, x, y, box, data, action=0, flags=0):
        self.records.append([kind, action, flags, x, y, box, list(data)])
        return len(self.records) - 1

    def body(self, kind, x, y, size, script=NONE, link=NONE, order=2, at=(0, 0), chain=(0, 0, 0, 0),
             kills=(NONE,) * 4, action=0, flags=0):
        w, h = size
        return self.add(kind, x, y, (-w // 2, -h // 2, w // 2, h // 2),
                        list(kills) + [link, order, script, 0, at[0] // 2, at[1] // 2] + list(chain), action, flags)

    def air(self, kind, size, at, script, **more):
        """Spawned by a trigger at a screen position."""
        return self.body(kind, 0, 0, size, script, at=at, flags=ANCHORED | more.pop("flags", 0), **more)

    def waypoint(self, y, speed, rail=0, repeat=0):
        index = self.add(1, 120, y, (-120, -2, 120, 2), [0, speed, 0, rail, NONE, repeat])
        if self.waypoints:
            self.records[self.waypoints[-1]][6][4] = index
        else:
            self.records[self.camera][6][0] = index
        self.waypoints.append(index)
        return index

    def trigger(self, y, *spawns):
        return self.add(2, 120, y, (-120, -2, 120, 2), (list(spawns) + [NONE] * 4)[:4])

    def flag(self, code):
        return self.add(5, 0, 0, (0, 0, 0, 0), [code])

    def tank(self, kind, turret, x, y):
        gun = self.body(turret, 0, 0, (14, 14), order=3)
        return self.body(kind, x, y, (24, 28), 2, link=gun)

    def boss(self, y, kind, size, action=0, **more):
        """Holds the camera on a rail between two waypoints until the boss dies."""
        self.waypoint(y, 2, rail=1, repeat=NONE)
        self.waypoint(y - 160, 2)
        who = self.air(kind, size, (120, -size[1] // 2), NONE, order=1, action=action, **more)
        self.trigger(y - 40, who)
        return who

    def blob(self):
        self.waypoint(150, 4)
        out = struct.pack(">H", len(self.records))
        for kind, action, flags, x, y, box, data in self.records:
            out += bytes([12 + len(data), kind, action, flags, len(data)]) + struct.pack(">HH", x, y)
            out += b"".join(sb(v) for v in box) + b"".join(sb(v) for v in data)
        return out


PLANE, MID, BIG = (20, 20), (32, 28), (80, 60)


def levels():
    out, entries = [], []
    lv = Level(1400)                                                    # level 0
    lv.trigger(1100, lv.air(15, PLANE, (60, -20), 0, flags=HIDDEN, chain=(2, 40, -20, 0)))
    lv.tank(11, 12, 80, 900)
    lv.trigger(800, lv.air(16, MID, (160, -20), 1), lv.air(15, PLANE, (40, -20), 4))
    lv.body(8, 120, 600, (120, 30), order=0)
    lv.trigger(450, lv.air(15, PLANE, (80, -20), 0), lv.air(15, PLANE, (160, -20), 0))
    out.append(lv)

    lv = Level(1800)                                                    # level 1
    lv.trigger(1500, lv.air(10, (24, 24), (120, -20), 3), lv.air(15, PLANE, (40, -20), 4), lv.air(15, PLANE, (200, -20), 0))
    lv.body(23, 60, 1250, (24, 24), order=3)
    lv.trigger(1250, lv.flag(21), lv.air(7, (30, 30), (200, 40), NONE))
    target = lv.body(16, 180, 960, MID)
    sequence = lv.add(4, 0, 0, (0, 0, 0, 0), [0, 0, 0, len(entries)], action=1)
    entries.append(bytes([1, 0, target, 5]))
    lv.trigger(950, sequence)
    lv.tank(11, 12, 160, 850)
    lv.boss(700, 17, BIG, action=1)
    out.append(lv)

    lv = Level(1600)                                                    # level 2
    lv.trigger(1300, lv.air(15, PLANE, (40, -20), 0, flags=HIDDEN, chain=(2, 40, 0, 3)))
    lv.trigger(1100, lv.air(28, (16, 40), (80, -20), 0), lv.air(28, (16, 40), (160, -20), 0), lv.flag(32))
    lv.boss(800, 7, (30, 30))
    missiles = [lv.air(28, (16, 40), (20 + 32 * i, 60 + 20 * (i % 2)), 7, flags=MIRROR_Y) for i in range(6)]
    lv.trigger(790, *missiles[:4])
    lv.trigger(780, *missiles[4:])
    out.append(lv)

    lv = Level(1800)                                                    # level 3
    lv.trigger(1500, lv.air(25, (30, 70), (60, -40), 0), lv.air(15, PLANE, (180, -20), 4), lv.air(10, (24, 24), (120, -20), 3))
    lv.trigger(1250, lv.air(26, (40, 80), (180, -40), 3), lv.air(28, (16, 40), (60, -20), 0), lv.air(7, (30, 30), (40, 40), NONE))
    lv.waypoint(1100, 4, rail=1, repeat=2)
    lv.boss(700, 27, (90, 120))
    out.append(lv)

    lv = Level(1600)                                                    # level 4
    lv.trigger(1450, lv.air(25, (30, 70), (120, 200), 6, action=2, order=1))
    lv.trigger(1250, lv.air(15, PLANE, (40, -20), 0), lv.air(15, PLANE, (200, -20), 0), lv.air(16, MID, (120, -20), 1))
    lv.trigger(1000, lv.air(24, (16, 16), (60, -20), 0), lv.air(24, (16, 16), (180, -20), 0), lv.air(26, (40, 80), (120, -40), 3))
    lv.trigger(500, lv.flag(44))
    out.append(lv)

    lv = Level(1800)                                                    # level 5
    lv.body(23, 180, 1400, (24, 24), order=3)
    lv.trigger(1400, lv.flag(22))
    lv.trigger(1300, lv.air(25, (30, 70), (60, -40), 0), lv.air(28, (16, 40), (180, -20), 0), lv.air(15, PLANE, (120, -20), 4))
    lv.boss(700, 29, (100, 80))
    lv.trigger(690, lv.air(7, (30, 30), (200, 40), NONE))
    out.append(lv)

    lv = Level(1800)                                                    # level 6
    lv.trigger(1500, lv.air(15, PLANE, (40, -20), 0, flags=HIDDEN, chain=(2, 40, -20, 0)), lv.air(18, (40, 40), (160, -30), 3))
    lv.tank(11, 12, 120, 1200)
    lv.boss(700, 32, (80, 80))
    out.append(lv)

    lv = Level(2000)                                                    # level 7
    lv.trigger(1700, lv.air(15, PLANE, (40, -20), 0), lv.air(16, MID, (120, -20), 1), lv.air(28, (16, 40), (200, -20), 0))
    lv.tank(13, 14, 100, 1400)
    lv.tank(11, 12, 180, 1300)
    lv.trigger(1200, lv.air(32, (80, 80), (120, -20), NONE, flags=MIRROR_Y), lv.air(7, (30, 30), (40, 40), NONE))
    lv.boss(800, 30, (100, 90), link=lv.flag(68))
    out.append(lv)

    out.append(Level(1000))                                             # level 8: only what the format needs
    blobs = [lv.blob() for lv in out]
    scene = table(blobs)[:2 + 2 * len(blobs)] + b"".join(blobs)
    scene += struct.pack(">H", len(entries)) + b"".join(struct.pack(">H", len(e)) + e for e in entries)
    rows = [lv.height // 16 for lv in out]
    pf = table([struct.pack(">4H", 15, r, 1, r) + bytes(2 * r) for r in rows])
    return scene, pf


def main():
    files = art()
    files["fly.bin"] = fly()
    files["scene.bin"], files["pf.bin"] = levels()
    os.makedirs(OUT, exist_ok=True)
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)
    print("wrote %d files to %s" % (len(files), os.path.normpath(OUT)))


if __name__ == "__main__":
    main()
