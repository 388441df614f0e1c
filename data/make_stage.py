#!/usr/bin/env python3
"""Writes stage 0's resources into src/main/resources in the formats the loaders read:
/s<slot> sprite sheets (SpriteSheet.readHeader), /m0 the map (TileMap.load, two layers),
/f<set> script sets (Sprite.loadScripts), /o0 the object list and events (Game.loadStage)
and /<id>.wav the placeholder sounds. Art is plain blocks of colour; sounds are silence.
Run: python3 data/make_stage.py
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
CELL = 8


def u16(v):
    return struct.pack('<H', v & 0xFFFF)


def u32(v):
    return struct.pack('<I', v & 0xFFFFFFFF)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(bytes(data))


# ---------------------------------------------------------------- sheets

def runs(pixels):
    """Run-length codes with shift 4: (length - 1) << 4 | colour index."""
    out = bytearray()
    i = 0
    while i < len(pixels):
        n = 1
        while i + n < len(pixels) and n < 16 and pixels[i + n] == pixels[i]:
            n += 1
        out.append(((n - 1) << 4) | pixels[i])
        i += n
    return out


def block(w, h, colour, stripe=None):
    """A w x h block; stripe = (x0, x1, colour) paints columns x0..x1-1."""
    px = []
    for y in range(h):
        for x in range(w):
            c = colour
            if stripe and stripe[0] <= x < stripe[1]:
                c = stripe[2]
            px.append(c)
    return (w, h, px)


def palettes_bytes(palettes):
    out = bytearray([len(palettes), len(palettes[0])])
    for p in palettes:
        for c in p:
            out += u16(c)
    return out


def sprite_sheet(palettes, cells, anims, alpha=True):
    """Cells-with-durations layout: flags 512 | 2048 | 16 (and 0x10000 for alpha).
    anims is a list of frame lists; a frame is (cell, ticks, offX, offY[, flags])."""
    flags = 512 | 2048 | 16 | (0x10000 if alpha else 0)
    codes = bytearray()
    offsets = []
    for w, h, px in cells:
        offsets.append(len(codes))
        codes += runs(px)
    out = bytearray(u32(flags))
    out.append(4)                       # shift
    out += u16(len(codes))
    out += palettes_bytes(palettes)
    out += codes
    out += u16(len(cells))
    for w, h, px in cells:
        out += bytes([w, h])
    out.append(len(anims))
    for a in anims:
        out.append(len(a))
    frames = [f for a in anims for f in a]
    out.append(0)
    out += u16(len(frames))
    for f in frames:
        cell, ticks, ox, oy = f[:4]
        fl = f[4] if len(f) > 4 else 0
        out += bytes([cell & 255, ((cell >> 8) & 31) | fl, ticks, ox & 255, oy & 255])
    for o in offsets:
        out += u16(o)
    return out


def tile_sheet(palettes, tiles, nibbles, alpha=False):
    """Fixed-size tiles with terrain nibbles: flags 16 | 1024 | 524288."""
    flags = 16 | 1024 | 524288 | (0x10000 if alpha else 0)
    codes = bytearray()
    offsets = []
    for px in tiles:
        offsets.append(len(codes))
        codes += runs(px)
    out = bytearray(u32(flags))
    out += bytes([CELL, CELL, len(tiles), 4])
    out += u16(len(codes))
    out += palettes_bytes(palettes)
    out += codes
    for o in offsets:
        out += u16(o)
    out.append(24)
    n = nibbles + [0] * (len(nibbles) & 1)
    for i in range(0, len(n), 2):
        out.append(n[i] | (n[i + 1] << 4))
    return out


def shade(p):
    """The shaded palette: each colour channel halved, alpha kept."""
    return [(c & 0xF000) | ((c >> 1) & 0x0777) for c in p]


def frames(cells, ticks, ox, oy):
    return [(c, ticks, ox, oy) for c in cells]


def tile(colour, top=None):
    return [top if (top is not None and y == 0) else colour for y in range(CELL) for x in range(CELL)]


def make_sheets():
    # slot 0: map layer 0 tiles. 0 background, 1 wall (9), 2 brick (4), 3 water (10), 4 deep water (2)
    pal = [0xF223, 0xF888, 0xFBBB, 0xFA63, 0xFC84, 0xF26C, 0xF139]
    write('s0', tile_sheet([pal], [tile(0), tile(1, 2), tile(3, 4), tile(5), tile(6)], [0, 9, 4, 10, 2]))
    # slot 12: map layer 1 tiles, drawn over layer 0. 0 lamp (no terrain), 1 shade (terrain 1)
    lamp = [2 if 2 <= x < 6 and 2 <= y < 6 else 0 for y in range(CELL) for x in range(CELL)]
    write('s12', tile_sheet([[0x0000, 0x8000, 0xFFE6]], [lamp, [1] * 64], [0, 1], alpha=True))

    # slot 2: hero, 16 x 32 standing on its feet (posY is the bottom row), facing left.
    # Animations: 0 idle, 1 walk, 2 fall, 3 jump/climb, 4 grab/hold, 5 stomp, 6 reload,
    # 7 down, 12-42 aiming; all others idle.
    hero = [0x0000, 0xF4A4, 0xFFC8, 0xF3B3, 0xF494]
    cells = [block(16, 32, 1, (0, 4, 2)), block(16, 32, 3, (0, 4, 2)), block(32, 8, 1), block(16, 32, 4, (0, 4, 2))]
    idle = frames([0, 1], 12, 8, 31)
    anims = [idle] * 111
    anims[1] = frames([0, 1], 12, 8, 31)
    anims[2] = frames([1], 12, 8, 31)
    anims[3] = frames([1], 12, 8, 31)
    anims[4] = frames([3, 3], 12, 8, 31)
    anims[5] = frames([3], 12, 8, 31)
    anims[6] = frames([0, 3], 12, 8, 31)
    anims[7] = frames([2, 2], 12, 16, 7)
    for a in range(12, 43):
        anims[a] = frames([0], 6, 8, 31)
    for a in (4, 41, 42):
        anims[a] = frames([3, 3], 12, 8, 31)
    write('s2', sprite_sheet([hero, shade(hero)], cells, anims))
    # slot 1: the hero's upper body: a weapon arm held out in front.
    arm = [0x0000, 0xF333]
    write('s1', sprite_sheet([arm, shade(arm)], [block(12, 4, 1)], [frames([0], 6, 12, 22)] * 43))

    # slot 5: enemies, 16 x 32 facing left. 0 idle, 1 walk, 2-13 aim and fire, 14 run,
    # 15 hurt, 16 dead, 17 knocked out, 18 held, 19 turn; all others idle.
    foe = [0x0000, 0xFC44, 0xFFC8, 0xFA33, 0xFE77, 0xF333]
    cells = [block(16, 32, 1, (0, 4, 2)), block(16, 32, 3, (0, 4, 2)), block(32, 8, 3), block(16, 32, 4, (0, 4, 2)),
             block(16, 32, 1, (0, 4, 5))]
    anims = [frames([0, 1], 12, 8, 31)] * 62
    for a in range(2, 14):
        anims[a] = frames([4] * (4 if a < 5 else 3), 24, 8, 31)
    anims[14] = frames([0, 1], 6, 8, 31)
    anims[15] = frames([3, 3], 12, 8, 31)
    anims[16] = frames([2, 2], 12, 16, 7)
    anims[17] = frames([2, 2], 12, 16, 7)
    anims[18] = frames([3, 3], 12, 8, 31)
    anims[19] = frames([1], 12, 8, 31)
    write('s5', sprite_sheet([foe, shade(foe)], cells, anims))

    # slot 6: devices. 0 off, 1 door shut, 2 door open, 3 camera, 4 bomb, 5 turret,
    # 6 watcher, 7 ray emitter, 8 machine (type 56), 9 lamp decoration, 10 cooling down.
    dev = [0x0000, 0xF666, 0xFA73, 0xF58A, 0xF911, 0xF777, 0xF849, 0xF0CC, 0xF4A6, 0xFFE6, 0xFF00]
    cells = [block(12, 8, 1), block(8, 32, 2), block(2, 32, 2), block(10, 4, 3), block(8, 6, 4), block(12, 10, 5),
             block(10, 10, 6), block(8, 8, 7), block(12, 12, 8), block(6, 6, 9), block(8, 6, 10)]
    anims = [frames([0], 12, 6, 7), [(1, 12, 4, 31)], [(2, 12, 1, 31)], frames([3, 3], 12, 5, 7),
             [(4, 6, 4, 5), (10, 4, 4, 5)], frames([5, 5], 12, 6, 9), frames([6, 6], 12, 5, 9),
             frames([7, 7], 12, 4, 7), [(8, 12, 6, 11), (6, 12, 5, 9)], frames([9], 12, 3, 5),
             frames([0, 0, 0, 0], 24, 6, 7)]
    write('s6', sprite_sheet([dev, shade(dev)], cells, anims))

    # one-shot effects
    write('s3', sprite_sheet([[0, 0xFFF8, 0xFFA4]], [block(4, 4, 1), block(4, 4, 2)],
                             [[(0, 3, 2, 2), (1, 3, 2, 2)]] * 4))                           # impacts
    write('s4', sprite_sheet([[0, 0xFF00]], [block(2, 2, 1)], [[(0, 0, 1, 1)]] * 2))         # line ends
    write('s7', sprite_sheet([[0, 0xFE00, 0xF900]], [block(6, 6, 1), block(4, 4, 2)],
                             [[(0, 6, 3, 3), (1, 6, 2, 2)]] * 2))                           # blood
    write('s8', sprite_sheet([[0, 0xFFF6, 0xF9DF]], [block(12, 12, 1), block(12, 4, 2)],
                             [frames([0, 0], 6, 6, 11), frames([1, 1], 6, 6, 5)]))         # effects, splash
    write('s9', sprite_sheet([[0, 0xFFF0, 0xFF80, 0xFF00, 0xF0F0, 0xFFFF]],
                             [block(6, 6, c) for c in range(1, 6)],
                             [frames([c] * 4, 24, 3, 8) for c in (0, 1, 2, 3, 4, 2)]))     # markers
    write('s10', sprite_sheet([[0, 0xFF80, 0xFFD0]], [block(24, 24, 1), block(16, 16, 2)],
                              [[(0, 6, 12, 23), (1, 6, 8, 15), (0, 6, 12, 23)]]))           # explosions
    write('s11', sprite_sheet([[0, 0xFFF0]], [block(6, 4, 1)],
                              [[(0, 3, 20, 23), (0, 3, 20, 23), (0, 3, 20, 23)]]))         # muzzle flames
    write('s18', sprite_sheet([[0, 0xF0F8]], [block(6, 6, 1)], [frames([0, 0], 24, 3, 5)]))  # dropped item


# ---------------------------------------------------------------- map
# '.' background, '#' wall, '=' brick, '~' water, 'w' deep water, 's' shade, 'o' lamp (layer 1).
# The hero starts at column 6 on the floor (feet on row 16).

def make_grid():
    grid = [['.'] * 96 for _ in range(20)]

    def fill(c0, r0, c1, r1, ch):
        for r in range(r0, r1 + 1):
            for c in range(c0, c1 + 1):
                grid[r][c] = ch
    fill(0, 0, 95, 0, '#')
    fill(0, 0, 0, 19, '#')
    fill(95, 0, 95, 19, '#')
    fill(0, 17, 95, 19, '#')          # floor
    fill(12, 15, 13, 16, '=')         # a two-cell step: the wall that stops the walk, climbed by jump
    fill(14, 13, 20, 16, '=')         # the platform
    fill(14, 5, 20, 12, 's')          # shade over the platform hides the hero from the patrol
    fill(20, 11, 20, 12, '#')         # a parapet at its end, climbed to reach the ledge; a wall
                                      # cell (9) keeps the hero's shade while it climbs
    fill(26, 16, 27, 16, '~')         # a puddle on the patrol
    fill(35, 15, 35, 16, '=')         # a step to kick from
    fill(36, 13, 37, 16, '=')         # a block to stomp from, which hides the patrol from the guard
    fill(35, 5, 37, 12, 's')
    fill(38, 5, 40, 16, 's')
    fill(41, 16, 43, 16, 'w')         # the pool
    fill(41, 17, 43, 17, '~')
    fill(44, 8, 53, 16, 's')          # shade
    fill(69, 1, 69, 12, '#')          # the wall above the door
    fill(86, 8, 94, 8, '#')           # the watcher's ledge
    grid[11][4] = grid[11][67] = 'o'
    return [''.join(r) for r in grid]


MAP = make_grid()
TILES = {'.': 0, '#': 1, '=': 2, '~': 3, 'w': 4, 's': 0, 'o': 0}
OVER = {'s': 1, 'o': 0}


def make_map():
    h, w = len(MAP), len(MAP[0])
    out = bytearray()
    for layer in (0, 1):
        out += bytes([10, 0, 0]) + u16(0) + bytes([16]) + u16(w) + u16(h)
        for row in MAP:
            for ch in row:
                out.append(TILES[ch] if layer == 0 else OVER.get(ch, 255))
    write('m0', out)


# ---------------------------------------------------------------- scripts
# A script has three sections: the start (once), the loop (every tick until the animation
# completes a loop) and the end (once). A section is a list of (condition, actions).
# A condition is None (always), ('step', n), or (arg, negated) for a trigger test:
# low nibble = input test, 0x1000 * kind = terrain test, other bits = state bits.

ALWAYS = None


def trig(inp=0, kind=0, state=0, neg=False):
    return (inp | (kind << 12) | state, neg)


def op(code, value):
    return (code, value)


ACTION_SIZES = [1, 1, 2, 2, 2, 2, 1, 2, 2, 1, 1, 1, 2, 1, 1]
STATE_MASK = 0xFFFF0FFF


def assemble_section(conds, extra_mask):
    body = bytearray()
    mask = extra_mask
    for cond, actions in conds:
        block = bytearray()
        for code, value in actions:
            block.append(code)
            block += bytes([value & 255]) if ACTION_SIZES[code] == 1 else u16(value)
        if cond is None:
            body.append(0)
        elif cond[0] == 'step':
            body += bytes([1, cond[1]])
        else:
            arg, neg = cond
            mask |= arg & STATE_MASK
            if neg:
                arg |= 0x80
            if arg < 0x100:
                body += bytes([2, arg])
            elif arg < 0x10000:
                body.append(3)
                body += u16(arg)
            else:
                body.append(4)
                body += u32(arg)
        body.append(len(block))
        body += block
    return bytes([5 + len(body)]) + u32(mask) + body


def script(start=(), loop=(), end=(), mask=0):
    return b''.join(assemble_section(list(s), mask) for s in (start, loop, end))


def write_set(n, scripts):
    count = max(scripts) + 1
    out = bytearray([count])
    for i in range(count):
        s = scripts.get(i, b'')
        out += u16(len(s)) + s
    write('f%d' % n, out)


# key tests (Sprite.checkTriggers)
LEFT, RIGHT, UP, DOWN, JUMP, FIRE, FRONT, BACK, FRONT_LOW, BACK_LOW = range(1, 11)


def hero_scripts():
    IDLE, WALK, FALL, CLIMB, JUMP_, AIM, AIMING, SHOOT, RELOAD = 0, 1, 2, 3, 4, 5, 6, 8, 13
    GRAB, HOLD, HOLD_WAIT, RELEASE, KICK, STOMP, FIGURE, FIGURE_AIM = 14, 15, 16, 17, 18, 19, 20, 25
    s = {}
    s[IDLE] = script(
        [(ALWAYS, [op(0, 0)]), (trig(kind=10), [op(14, 2)]), (trig(kind=10, neg=True), [op(14, 12)])],
        [(trig(kind=2), [op(1, FALL)]),
         (trig(JUMP, 7), [op(1, CLIMB)]),
         (trig(JUMP, 6), [op(1, JUMP_)]),
         (trig(FIRE), [op(1, AIM)]),
         (trig(FRONT, state=0x100), [op(1, GRAB)]),
         (trig(FRONT, state=0x200), [op(1, GRAB)]),
         (trig(FRONT_LOW), [op(1, KICK)]),
         (trig(BACK_LOW), [op(1, STOMP)]),
         (trig(LEFT), [op(6, 0), op(1, WALK)]),
         (trig(RIGHT), [op(6, 1), op(1, WALK)])],
        [(ALWAYS, [op(1, IDLE)])])
    # one cell a walk; a wall or a shut door two cells ahead keeps the hero in place
    s[WALK] = script(
        [(trig(kind=3), [op(0, 0)]),
         (trig(kind=3, neg=True), [op(0, 1), op(4, 32)]),
         (trig(kind=12), [op(0, 0), op(4, -32)])],
        [(trig(JUMP, 7), [op(10, 2), op(1, CLIMB)]),
         (trig(JUMP, 6), [op(10, 2), op(1, JUMP_)]),
         (trig(FIRE), [op(10, 2), op(1, AIM)])],
        [(ALWAYS, [op(10, 2)]), (trig(kind=2), [op(1, FALL)]), (ALWAYS, [op(1, IDLE)])])
    s[FALL] = script([(ALWAYS, [op(0, 2), op(5, 64)])], [],
                     [(ALWAYS, [op(10, 2)]), (trig(kind=2), [op(1, FALL)]), (ALWAYS, [op(1, IDLE)])])
    s[CLIMB] = script([(ALWAYS, [op(0, 3), op(5, -128), op(4, 64)])], [],
                      [(ALWAYS, [op(10, 2), op(1, IDLE)])])
    s[JUMP_] = script([(ALWAYS, [op(0, 3), op(5, -128)]), (trig(kind=3, neg=True), [op(4, 64)])], [],
                      [(ALWAYS, [op(10, 2)]), (trig(kind=2), [op(1, FALL)]), (ALWAYS, [op(1, IDLE)])])
    # aiming: up and down move the aim (the keys swap when facing right, state bit 0x10)
    s[AIM] = script([(ALWAYS, [op(9, 1), op(8, 0), op(0, 18)])], [], [(ALWAYS, [op(1, AIMING)])])
    s[AIMING] = script(
        [(ALWAYS, [op(0, 18)])],
        [(trig(FIRE, state=0x800), [op(1, RELOAD)]),
         (trig(FIRE), [op(1, SHOOT)]),
         (trig(UP), [op(7, 1024)]), (trig(UP, state=0x10), [op(7, -2048)]),
         (trig(DOWN), [op(7, -1024)]), (trig(DOWN, state=0x10), [op(7, 2048)]),
         (trig(LEFT), [op(9, 0), op(1, IDLE)]),
         (trig(RIGHT), [op(9, 0), op(1, IDLE)])],
        [(ALWAYS, [op(1, AIMING)])])
    s[SHOOT] = script([(ALWAYS, [op(9, 2), op(0, 18)])], [(('step', 1), [op(9, 1)])], [(ALWAYS, [op(1, AIMING)])])
    s[RELOAD] = script([(trig(state=0x100000, neg=True), [op(9, 7)]), (ALWAYS, [op(9, 0), op(0, 6)])], [],
                       [(ALWAYS, [op(1, AIM)])])
    # close moves: grab the enemy in front (or a downed one), make it act, let go, throw down
    s[GRAB] = script([(ALWAYS, [op(9, 4), op(0, 4)])], [], [(ALWAYS, [op(1, HOLD)])])
    s[HOLD] = script(
        [(ALWAYS, [op(0, 4)])],
        [(trig(FRONT_LOW), [op(9, 4), op(1, RELEASE)]),
         (trig(BACK_LOW), [op(12, 504), op(1, RELEASE)]),
         (trig(LEFT), [op(12, 505), op(1, RELEASE)]),
         (trig(RIGHT), [op(12, 505), op(1, RELEASE)]),
         (trig(FRONT), [op(12, 500), op(1, HOLD_WAIT)]),
         (trig(BACK), [op(12, 501), op(1, HOLD_WAIT)]),
         (trig(UP), [op(12, 502), op(1, HOLD_WAIT)]),
         (trig(DOWN), [op(12, 503), op(1, HOLD_WAIT)]),
         (trig(JUMP), [op(12, 506), op(1, HOLD_WAIT)]),
         (trig(FIRE), [op(12, 507), op(1, HOLD_WAIT)])],
        [(ALWAYS, [op(1, HOLD)])])
    s[HOLD_WAIT] = script([(ALWAYS, [op(0, 4)])], [], [(ALWAYS, [op(1, HOLD)])])
    s[RELEASE] = script([(ALWAYS, [op(0, 0)])], [], [(ALWAYS, [op(1, IDLE)])])
    s[KICK] = script([(ALWAYS, [op(9, 5), op(0, 5)])], [], [(ALWAYS, [op(1, IDLE)])])
    s[STOMP] = script([(ALWAYS, [op(9, 3), op(0, 5)])], [], [(ALWAYS, [op(1, IDLE)])])
    # the linked figure (type 7) stands, then raises its weapon
    s[FIGURE] = script([(ALWAYS, [op(0, 0)])], [], [(ALWAYS, [op(1, FIGURE_AIM)])])
    s[FIGURE_AIM] = script([(ALWAYS, [op(0, 41)])], [], [(ALWAYS, [op(1, FIGURE)])])
    # down
    for i in (180, 206, 207):
        s[i] = script([(ALWAYS, [op(9, 0), op(0, 7), op(10, 2)])])
    write_set(0, s)


def enemy_scripts():
    PATROL_A, PATROL_B, SPOT, ALERT, ALERT_B, GUARD, TURN, SHOOT = 1, 2, 3, 4, 5, 6, 7, 8
    SEEN = trig(state=1)
    s = {}
    # patrol between the targets params[7] (value 2) and params[8] (value 3)
    s[PATROL_A] = script([(SEEN, [op(1, SPOT)]), (ALWAYS, [op(14, 2), op(10, 3), op(1, PATROL_B)])])
    s[PATROL_B] = script([(SEEN, [op(1, SPOT)]), (ALWAYS, [op(14, 3), op(10, 3), op(1, PATROL_A)])])
    s[GUARD] = script([(ALWAYS, [op(0, 0)])], [(SEEN, [op(1, SPOT)])], [(ALWAYS, [op(1, GUARD)])])
    # one cell a script: 9 and 11 walk, 10 and 12 run (alarm); a sighting ends the walk
    for i in (9, 11):
        s[i] = script([(SEEN, [op(11, 0)]), (ALWAYS, [op(0, 1), op(4, 32)])], [], [(ALWAYS, [op(10, 2)])])
    for i in (10, 12):
        s[i] = script([(SEEN, [op(11, 0)]), (ALWAYS, [op(0, 14), op(4, 64)])], [], [(ALWAYS, [op(10, 2)])])
    s[TURN] = script([(SEEN, [op(11, 0)]), (ALWAYS, [op(6, 2), op(0, 19)])])
    # spotted: marker, aim, then shoot while the hero stays in sight; back to the base script
    s[SPOT] = script([(ALWAYS, [op(12, 503), op(9, 1), op(0, 3)])], [],
                     [(SEEN, [op(1, SHOOT)]), (ALWAYS, [op(9, 0), op(1, PATROL_A)])])
    s[SHOOT] = script([(ALWAYS, [op(9, 2), op(0, 6)])], [(('step', 1), [op(9, 1)])],
                      [(SEEN, [op(1, SHOOT)]), (ALWAYS, [op(9, 0), op(1, PATROL_A)])], mask=1)
    s[ALERT] = script([(ALWAYS, [op(1, SPOT)])])
    s[ALERT_B] = script([(ALWAYS, [op(1, SPOT)])])
    # hit, down, held
    s[21] = script([(ALWAYS, [op(9, 0), op(0, 15)])])
    s[22] = script([(ALWAYS, [op(0, 0)])])
    for i in (23, 24, 39, 46, 47, 78, 80, 81, 82, 83, 84, 85, 86):
        s[i] = script([(ALWAYS, [op(9, 0), op(0, 16 if i in (23, 24) else 17)])])
    for i in (73, 74, 75, 76, 77, 79):
        s[i] = script([(ALWAYS, [op(0, 18 if i != 75 else 15)])])
    write_set(1, s)


def device_scripts():
    # LOOK (1) fires the seen event with a marker, then cools down (2); a shot one plays 0
    def look(anim, sweep, fire, aim=0):
        act = [op(7, sweep)] if sweep else []
        seen = (trig(state=1), [op(12, 500), op(1, 2), op(12, fire)])
        return {0: script([(ALWAYS, [op(0, 0)])]),
                1: script([(ALWAYS, [op(0, anim)] + ([op(8, aim)] if aim else []))], [(ALWAYS, act), seen] if act else [seen], [(ALWAYS, [op(1, 1)])]),
                2: script([(ALWAYS, [op(0, 10)])], [(ALWAYS, act)] if act else [], [(ALWAYS, [op(1, 1)])], mask=1)}
    write_set(41, look(5, 0, 503))      # turret, type 5
    write_set(9, look(3, 256, 501, 20 << 8))     # camera, type 52: looks down and to the right
    write_set(17, look(6, 0, 503))      # watcher, type 53
    write_set(25, look(7, 512, 501))    # ray emitter, type 54
    write_set(33, {1: script([(ALWAYS, [op(0, 8)])], [], [(ALWAYS, [op(1, 1)])])})   # machine, type 56


# ---------------------------------------------------------------- objects and events

ALARM_ON, ALARM_OFF, DOOR, CLEAR, TIMER = 10, 11, 12, 13, 14
EVENTS = [(ALARM_ON, 1, 0), (ALARM_OFF, 2, 0), (DOOR, 3, 5), (CLEAR, 4, 0), (TIMER, 3, 6)]


def at(col, row):
    return [col * CELL + CELL // 2, row * CELL + CELL - 1]


def make_objects():
    # Triggers (types 10, 11, 12, 50) take the line sheet, whose still frame never reloads, so
    # the box that configure gives them stays.
    objs = [
        # type, sheet slot, data: group, x, y, flags, ...
        (1, 2, [0] + at(6, 16) + [0x80, 0]),                                   # hero
        (2, 5, [0] + at(3, 16) + [4, 5, 0, 0, 0, 0, 0, 0]),                    # guard facing the wall
        (2, 5, [0] + at(30, 16) + [4, 0, 0, 0, 0, 0, -9, 4]),                  # patrol, cols 21-34
        (2, 5, [0] + at(57, 16) + [4, 5, 0, 0, 0, 0, 0, 0]),                   # guard beside the bomb
        (51, 6, [0] + at(55, 16) + [0, ALARM_ON]),                             # bomb
        (10, 4, [0, 60 * CELL, 12 * CELL, 0, 16, 40, ALARM_ON]),               # area: alarm on, once
        (12, 4, [0] + at(60, 12) + [2, TIMER]),                                # alarm trigger
        (11, 4, [6, 90, ALARM_OFF, 2]),                                            # timer: alarm off
        (10, 4, [0, 64 * CELL, 12 * CELL, 2, 16, 40, DOOR]),                   # area: door switch
        (50, 4, [0, 67 * CELL, 11 * CELL, 0, 8, 8, DOOR]),                     # shootable switch
        (55, 6, [5] + at(69, 16) + [4]),                                       # door
        (10, 4, [0, 92 * CELL, 12 * CELL, 0, 16, 40, CLEAR]),                  # exit
        (52, 6, [0] + at(72, 10) + [0, 0, ALARM_ON, ALARM_OFF]),               # camera
        (5, 6, [0] + at(84, 16) + [0x80, 0, ALARM_ON, 0]),                     # turret
        (53, 6, [0] + at(85, 7) + [0, 0, ALARM_ON, ALARM_OFF]),                # watcher
        (54, 6, [0] + at(78, 9) + [0, 0, ALARM_ON, ALARM_OFF, 768, 2, 80, 0x0F8F, 0]),   # rays
        (56, 6, [0] + at(82, 16) + [0, 0]),                                    # machine
        (7, 2, [0] + at(9, 16) + [0, 20, 0]),                                  # linked figure
        (90, 6, [0] + at(90, 9) + [16 * CELL, 16, -1, 0x00FF]),                # beam, rows 9-16
        (6, 6, [0] + at(4, 13) + [0, 0, 9, 1]),                                # decoration
    ]
    out = bytearray([len(objs)])
    for t, slot, data in objs:
        out += bytes([t, slot, len(data)])
        for v in data:
            out += u16(v)
    out.append(len(EVENTS))
    for i, action, arg in EVENTS:
        out += u16(i) + bytes([action, arg])
    write('o0', out)


def make_sounds():
    samples = bytes([128] * 400)
    wav = b'RIFF' + u32(36 + len(samples)) + b'WAVEfmt ' + u32(16) + u16(1) + u16(1) + u32(8000) + u32(8000) \
        + u16(1) + u16(8) + b'data' + u32(len(samples)) + samples
    for i in (0, 2, 4, 5, 6, 7, 8, 9, 10, 11, 12):
        write('%d.wav' % i, wav)


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    make_sheets()
    make_map()
    hero_scripts()
    enemy_scripts()
    device_scripts()
    make_objects()
    make_sounds()
