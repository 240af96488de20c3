#!/usr/bin/env python3
"""Writes the placeholder sprite resources: src/main/resources/a.bin and the 11 .img sheets.

All art is flat colour rectangles. Run from anywhere: python3 tools/gen_sprites.py

.img layout (read by Stage.load), big-endian:
    u16 frameCount
    frameCount x { u16 x, u16 y, u16 w, u16 h, s16 dx, s16 dy }
    s32 pngLength, pngLength bytes of PNG (RGBA)
(x, y, w, h) is the frame's rectangle in the PNG; (dx, dy) the offset of its top left corner from
the actor position.

a.bin layout (read by GameCanvas.loadLevelResources and Button.load), big-endian:
    u16 N
    N x { s8 recordType (0: own body), s64 key }
    N x { u16 bodyLength, body }
    body: s32 value, u16 A, A x u8 actionIndex, u8 M, M x 4 x s16 motion,
          A x { u8 F, F x u16 (frameId << 5 | hold) }
"""

import os
import struct
import zlib

ROOT = os.path.normpath(os.path.join(os.path.dirname(os.path.abspath(__file__)), ".."))
OUT = os.path.join(ROOT, "src", "main", "resources")

# Sheet names in GameCanvas.gliNames order; index n is actor type n.
SHEETS = ["boxes.img", "select_rect.img", "toolsbox.img", "teng.img", "sprite.img",
          "spriteEFC.img", "hua.img", "loadingStr.img", "spite_C.img", "spite_G.img", "kuang.img"]

# One flat colour per tile colour (level) 0..5: green, white, red, yellow, blue, magenta. Levels
# 1..4 fire the white, red, yellow and blue magics, whose HUD icons have the same colours.
TILE_COLOURS = [0x28B428, 0xD8D8D8, 0xE02828, 0xF0D820, 0x2860E8, 0xC040D0]
WHITE = 0xFFFFFF
BLACK = 0x000000


# --------------------------------------------------------------------------- images

class Img:
    """An RGBA picture built from flat rectangles; pixels start transparent."""

    def __init__(self, w, h):
        self.w = w
        self.h = h
        self.px = [[None] * w for _ in range(h)]

    def fill(self, x, y, w, h, rgb):
        for j in range(max(0, y), min(self.h, y + h)):
            row = self.px[j]
            for i in range(max(0, x), min(self.w, x + w)):
                row[i] = rgb
        return self

    def ring(self, x, y, w, h, t, rgb):
        """Hollow rectangle of bar thickness t."""
        self.fill(x, y, w, t, rgb)
        self.fill(x, y + h - t, w, t, rgb)
        self.fill(x, y, t, h, rgb)
        self.fill(x + w - t, y, t, h, rgb)
        return self

    def key(self):
        return (self.w, self.h, tuple(tuple(r) for r in self.px))


def solid(w, h, rgb):
    return Img(w, h).fill(0, 0, w, h, rgb)


def tint(rgb, amount):
    """Mixes rgb with white by amount (0..1)."""
    r, g, b = (rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255
    r = int(r + (255 - r) * amount)
    g = int(g + (255 - g) * amount)
    b = int(b + (255 - b) * amount)
    return (r << 16) | (g << 8) | b


def shade(rgb, amount):
    """Mixes rgb with mid grey by amount (0..1), for dimmed icons."""
    r, g, b = (rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255
    r = int(r + (110 - r) * amount)
    g = int(g + (110 - g) * amount)
    b = int(b + (110 - b) * amount)
    return (r << 16) | (g << 8) | b


def png_bytes(img):
    raw = bytearray()
    for row in img.px:
        raw.append(0)
        for p in row:
            if p is None:
                raw += b"\x00\x00\x00\x00"
            else:
                raw += bytes(((p >> 16) & 255, (p >> 8) & 255, p & 255, 255))

    def chunk(tag, data):
        body = tag + data
        return struct.pack(">I", len(data)) + body + struct.pack(">I", zlib.crc32(body) & 0xFFFFFFFF)

    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", img.w, img.h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(bytes(raw), 9))
            + chunk(b"IEND", b""))


class Sheet:
    """Frames of one .img: each frame is a picture (shared when equal), an optional crop of it and
    the drawing offset."""

    def __init__(self):
        self.frames = []    # (picture index, crop (x, y, w, h) or None, dx, dy)
        self.pictures = []
        self.index = {}

    def add(self, img, dx, dy, crop=None):
        k = img.key()
        if k not in self.index:
            self.index[k] = len(self.pictures)
            self.pictures.append(img)
        self.frames.append((self.index[k], crop, dx, dy))
        return len(self.frames) - 1

    def build(self):
        # Shelf packing, tallest pictures first, rows at most 128 px wide (wider pictures get a row).
        order = sorted(range(len(self.pictures)), key=lambda i: -self.pictures[i].h)
        limit = max([128] + [p.w for p in self.pictures])
        places = {}
        x = y = row_h = width = 0
        for i in order:
            p = self.pictures[i]
            if x + p.w > limit:
                y += row_h
                x = row_h = 0
            places[i] = (x, y)
            x += p.w
            row_h = max(row_h, p.h)
            width = max(width, x)
        height = y + row_h
        atlas = Img(max(1, width), max(1, height))
        for i, (px, py) in places.items():
            p = self.pictures[i]
            for j in range(p.h):
                atlas.px[py + j][px:px + p.w] = p.px[j]
        out = bytearray(struct.pack(">H", len(self.frames)))
        for pic, crop, dx, dy in self.frames:
            px, py = places[pic]
            p = self.pictures[pic]
            cx, cy, cw, ch = crop if crop else (0, 0, p.w, p.h)
            out += struct.pack(">HHHHhh", px + cx, py + cy, cw, ch, dx, dy)
        data = png_bytes(atlas)
        out += struct.pack(">i", len(data)) + data
        return bytes(out)


# --------------------------------------------------------------------------- actor classes

# Falling speed in 8.8 fixed point per tick (6 px): a tile or box moves down this much per tick
# while its falling animation (tile 32 L + 2 or 32 L + 19, box 12 u + 3) plays.
FALL_SPEED = 1536


class ActorClass:
    """Animation table of one actor type: a list of animations, each a list of (frameId, hold)."""

    def __init__(self, count):
        self.anims = [None] * count
        self.rows = [0] * count

    def set(self, anim, frames, row=0):
        """row 1 makes the animation move down at FALL_SPEED (a falling tile or box)."""
        assert frames, "every animation needs a frame"
        for fid, hold in frames:
            assert 0 <= fid < 1024 and 0 <= hold < 32
        self.anims[anim] = list(frames)
        self.rows[anim] = row

    def body(self, value):
        assert all(a is not None for a in self.anims), "animation left undefined"
        out = bytearray(struct.pack(">iH", value, len(self.anims)))
        out += bytes(self.rows)                      # row 0 still, row 1 falling
        out += struct.pack(">B", 2) + struct.pack(">hhhh", 0, 0, 0, 0)
        out += struct.pack(">hhhh", 0, FALL_SPEED, 0, 0)
        for frames in self.anims:
            assert len(frames) < 256
            out += struct.pack(">B", len(frames))
            for fid, hold in frames:
                out += struct.pack(">H", (fid << 5) | hold)
        return bytes(out)


# Tiles and boxes sit at the cell position (66 + 23 * column, 220 - 22 * line); cells are 23 x 22,
# so a 21 x 20 block drawn 1 px in leaves a visible gap (of CELL_BG) between neighbours.
CELL_W, CELL_H = 21, 20


# Nothing else paints the board, so every cell frame covers its whole 23 x 22 cell with this
# colour around the block; a frame then erases what earlier frames (a falling tile, the cursor
# ring) left in the cell.
CELL_BG = 0x1C2C44


def cell_frame(sheet, img, size_w=CELL_W, size_h=CELL_H):
    """Adds img centred in the cell block area, on a backing that fills the whole cell."""
    cell = solid(CELL_W + 2, CELL_H + 2, CELL_BG)
    x0, y0 = 1 + (CELL_W - size_w) // 2, 1 + (CELL_H - size_h) // 2
    for j in range(img.h):
        for i in range(img.w):
            if img.px[j][i] is not None:
                cell.px[y0 + j][x0 + i] = img.px[j][i]
    return sheet.add(cell, 0, 0)


def tile_sheet():
    """Type 0: board tiles. Colour L uses animations 32 L .. 32 L + 31; 192 is the shared vanish."""
    sheet = Sheet()
    cls = ActorClass(193)
    for level, colour in enumerate(TILE_COLOURS):
        light = tint(colour, 0.55)

        def awakened(base, w=CELL_W, h=CELL_H, mark=9):
            """Block with a white mark (black edged) in the middle: an awakened tile."""
            img = solid(w, h, base)
            mx, my = (w - mark - 2) // 2, (h - mark - 1) // 2
            img.fill(mx, my, mark + 2, mark + 1, BLACK)
            img.fill(mx + 1, my + 1, mark, mark - 1, WHITE)
            return img

        N = cell_frame(sheet, solid(CELL_W, CELL_H, colour))
        LIT = cell_frame(sheet, solid(CELL_W, CELL_H, light))
        S = cell_frame(sheet, solid(15, 14, colour), 15, 14)
        T = cell_frame(sheet, solid(9, 8, colour), 9, 8)
        A = cell_frame(sheet, awakened(colour))
        AL = cell_frame(sheet, awakened(light))
        AS = cell_frame(sheet, awakened(colour, 15, 14, 5), 15, 14)
        base = level * 32
        plain = {
            0: [(N, 0)],                                  # idle
            1: [(N, 2)],                                  # drop start
            2: [(N, 1)],                                  # falling
            3: [(N, 1)],                                  # landing
            6: [(LIT, 4), (N, 4)],                        # focus (under the cursor)
            7: [(S, 1), (LIT, 1)],                        # grab
            8: [(LIT, 3), (N, 2)],                        # held
            9: [(S, 1), (N, 1)],                          # release
            13: [(S, 1), (N, 1)],                         # bounce
            14: [(LIT, 1), (S, 1), (T, 1)],               # vanish, then 192
        }
        awake = {
            15: [(A, 0)],
            18: [(A, 2)],
            19: [(A, 1)],
            20: [(A, 1)],
            21: [(A, 3), (AL, 3)],                        # win
            22: [(A, 3), (AS, 3)],                        # time up
            23: [(AL, 4), (A, 4)],
            24: [(AS, 1), (AL, 1)],
            25: [(AL, 3), (A, 2)],
            26: [(AS, 1), (A, 1)],
            30: [(AS, 1), (A, 1)],
            31: [(AL, 1), (AS, 1), (T, 1)],
        }
        for k in range(32):
            if k in plain:
                frames = plain[k]
            elif k in awake:
                frames = awake[k]
            else:
                frames = [(A, 0)] if k >= 15 else [(N, 0)]
            cls.set(base + k, frames, 1 if k in (2, 19) else 0)
    v1 = cell_frame(sheet, solid(17, 16, WHITE), 17, 16)
    v2 = cell_frame(sheet, solid(11, 10, WHITE), 11, 10)
    v3 = cell_frame(sheet, solid(5, 4, WHITE), 5, 4)
    cls.set(192, [(v1, 1), (v2, 1), (v3, 1)])
    return sheet, cls


def cursor_sheet():
    """Type 1: board cursor, a hollow frame on the edge of the 23 x 22 cell (black edge, coloured
    bars); it stays inside the cell, whose tile frame erases it when the cursor moves on."""
    sheet = Sheet()
    cls = ActorClass(4)

    def ring(colour):
        return Img(23, 22).ring(0, 0, 23, 22, 1, BLACK).ring(1, 1, 21, 20, 2, colour)

    normal = sheet.add(ring(WHITE), 0, 0)
    blocked = sheet.add(ring(0x909090), 0, 0)
    holding = sheet.add(ring(0xFF8C00), 0, 0)
    refused = sheet.add(ring(0xFF0000), 0, 0)
    cls.set(0, [(normal, 0)])
    cls.set(1, [(blocked, 0)])
    cls.set(2, [(holding, 0)])
    cls.set(3, [(refused, 2), (holding, 2), (refused, 2)])
    return sheet, cls


def box_sheet():
    """Type 2: item boxes on the board. Kind u uses animations 12 u .. 12 u + 11; 53..56 are the
    lightning flashes, 68/69 the combo flash."""
    sheet = Sheet()
    cls = ActorClass(70)
    brown, light_brown = 0x8B5A2B, 0xC89A62

    def glyph(img, kind):
        if kind == 0:                                   # time: white square
            img.fill(6, 5, 9, 10, WHITE)
        elif kind == 1:                                 # cross: plus sign
            img.fill(3, 8, 15, 4, WHITE)
            img.fill(8, 3, 5, 14, WHITE)
        elif kind == 2:                                 # eye: horizontal bar
            img.fill(3, 7, 15, 6, WHITE)
        else:                                           # lightning: two diagonal squares
            img.fill(5, 4, 6, 6, WHITE)
            img.fill(10, 10, 6, 6, WHITE)
        return img

    S = cell_frame(sheet, solid(15, 14, brown), 15, 14)
    T = cell_frame(sheet, solid(9, 8, brown), 9, 8)
    first_idle = None
    for kind in range(4):
        N = cell_frame(sheet, glyph(solid(CELL_W, CELL_H, brown), kind))
        LIT = cell_frame(sheet, glyph(solid(CELL_W, CELL_H, light_brown), kind))
        if first_idle is None:
            first_idle = N
        table = {
            0: [(N, 0)],
            1: [(S, 1), (N, 1)],                          # appears, then idle
            2: [(N, 1)],
            3: [(N, 1)],
            4: [(N, 1)],
            5: [(LIT, 4), (N, 4)],                        # focus
            6: [(S, 1), (LIT, 1)],                        # grab
            7: [(LIT, 3), (N, 2)],                        # held
            8: [(S, 1), (N, 1)],                          # release
            11: [(LIT, 1), (S, 1), (T, 1)],               # used up
        }
        for k in range(12):
            cls.set(kind * 12 + k, table.get(k, [(N, 0)]), 1 if k == 3 else 0)
    for anim in range(48, 53):
        cls.set(anim, [(first_idle, 0)])
    flash_w = cell_frame(sheet, solid(CELL_W, CELL_H, WHITE))
    for p in range(4):
        colour = tint(0xFFE020, 0.2 * p)
        f1 = cell_frame(sheet, solid(CELL_W, CELL_H, colour))
        f2 = cell_frame(sheet, solid(15, 14, colour), 15, 14)
        cls.set(53 + p, [(flash_w, 1), (f1, 1), (f2, 1), (T, 1)])
    for anim in range(57, 68):
        cls.set(anim, [(first_idle, 0)])
    combo = cell_frame(sheet, solid(CELL_W, CELL_H, 0xFF60A0))
    combo_s = cell_frame(sheet, solid(15, 14, 0xFF60A0), 15, 14)
    cls.set(68, [(combo_s, 0)])
    cls.set(69, [(flash_w, 1), (combo, 2), (combo_s, 1), (T, 1)])
    return sheet, cls


# Types 3, 4, 8 and 9 are placed by TileSprite.init at fixed pixels left of and below the board:
# the vine at (28, 168), red magic at (200, 250) or (200, 260), blue magic at (0, 190), white
# magic (type 8) at (20, 100) and yellow magic (type 9) at (30, 160).
VINE_POS = (28, 168)


def vine_sheet():
    """Type 3: the vine. Frame f (0..70) is a green bar 8 px wide at x 48, growing upward from
    y 300 to at most 200 px tall; the actor's frame id is set directly, animation 11 only starts
    it."""
    sheet = Sheet()
    cls = ActorClass(12)
    tallest = 4 + 70 * 28 // 10
    bar = solid(8, tallest, 0x2E8B3A)
    for f in range(71):
        h = 4 + f * 28 // 10
        sheet.add(bar, 48 - VINE_POS[0], 300 - h - VINE_POS[1], (0, 0, 8, h))
    for anim in range(12):
        cls.set(anim, [(0, 0)])
    return sheet, cls


def icon(colour, bright):
    img = Img(16, 16).fill(0, 0, 16, 16, BLACK)
    return img.fill(1, 1, 14, 14, colour if bright else shade(colour, 0.6))


def magic_frames(sheet, colour):
    """A 16 x 16 icon drawn from the actor position: idle (dim), two armed blink frames and a
    white flash."""
    dim = sheet.add(icon(colour, False), 0, 0)
    on = sheet.add(icon(colour, True), 0, 0)
    lit = sheet.add(icon(tint(colour, 0.5), True), 0, 0)
    flash = sheet.add(icon(WHITE, True), 0, 0)
    return dim, on, lit, flash


def magic_sheet():
    """Type 4: red magic (animations 0..2: idle, armed, fire) and blue magic (4 idle, 7 armed,
    9 fire) icons, two actors placed apart by TileSprite.init."""
    sheet = Sheet()
    cls = ActorClass(10)
    r_dim, r_on, r_lit, r_flash = magic_frames(sheet, 0xFF3030)
    b_dim, b_on, b_lit, b_flash = magic_frames(sheet, 0x3070FF)
    cls.set(0, [(r_dim, 0)])
    cls.set(1, [(r_on, 3), (r_lit, 3)])
    cls.set(2, [(r_flash, 1), (r_lit, 1), (r_on, 1), (r_flash, 1)])
    cls.set(3, [(r_dim, 0)])
    cls.set(4, [(b_dim, 0)])
    cls.set(5, [(b_on, 0)])
    cls.set(6, [(b_dim, 0)])
    cls.set(7, [(b_on, 3), (b_lit, 3)])
    cls.set(8, [(b_on, 0)])
    cls.set(9, [(b_flash, 1), (b_lit, 1), (b_on, 1), (b_flash, 1)])
    return sheet, cls


def single_magic_sheet(colour):
    """Types 8 and 9: one magic icon; animations 0 idle, 1 armed, 2 fire."""
    sheet = Sheet()
    cls = ActorClass(3)
    dim, on, lit, flash = magic_frames(sheet, colour)
    cls.set(0, [(dim, 0)])
    cls.set(1, [(on, 3), (lit, 3)])
    cls.set(2, [(flash, 1), (lit, 1), (on, 1), (flash, 1)])
    return sheet, cls


def effect_sheet():
    """Type 5: cell effects 0, 1, 3, 4 (a shrinking flash on the cell) and the banner 2, a bar
    across the board centred on cell (3, 3)."""
    sheet = Sheet()
    cls = ActorClass(5)
    for anim, colour in ((0, WHITE), (1, 0xFFFF80), (3, 0xFFC0E0), (4, 0x80D0FF)):
        f1 = cell_frame(sheet, solid(CELL_W, CELL_H, colour))
        f2 = cell_frame(sheet, solid(15, 14, colour), 15, 14)
        f3 = cell_frame(sheet, solid(9, 8, colour), 9, 8)
        cls.set(anim, [(f1, 1), (f2, 1), (f3, 1)])
    frames = []
    for w in (60, 110, 150):
        img = solid(w, 24, 0x303030).fill(2, 2, w - 4, 20, 0xF0B030)
        frames.append(sheet.add(img, 146 - w // 2 - 135, -2))
    cls.set(2, [(frames[0], 1), (frames[1], 1), (frames[2], 12), (frames[1], 1), (frames[0], 1)])
    return sheet, cls


def menu_sheet():
    """Type 6: the seven main-menu actors, one animation each: frame 0 unselected, 1 turning,
    2 selected (held by the menu)."""
    sheet = Sheet()
    cls = ActorClass(7)
    off = sheet.add(Img(20, 20).fill(0, 0, 20, 20, BLACK).fill(2, 2, 16, 16, 0x909090), -10, -10)
    mid = sheet.add(Img(20, 20).fill(0, 0, 20, 20, BLACK).fill(2, 2, 16, 16, 0xE0A0C0), -10, -10)
    on = sheet.add(Img(20, 20).fill(0, 0, 20, 20, BLACK).fill(2, 2, 16, 16, 0xFF4090), -10, -10)
    for anim in range(7):
        cls.set(anim, [(off, 1), (mid, 2), (on, 2)])
    return sheet, cls


def loading_sheet():
    """Type 7: loading animation at (123, 192): a bar with a lit segment moving along it."""
    sheet = Sheet()
    cls = ActorClass(1)
    frames = []
    for k in range(4):
        img = solid(40, 6, 0x404040).fill(k * 10, 0, 10, 6, 0xFF9900)
        frames.append((sheet.add(img, -20, -3), 2))
    cls.set(0, frames)
    return sheet, cls


def focus_sheet():
    """Type 10: the training focus frame, a blinking hollow rectangle whose top left is 2 px above
    and left of the focus position: 0 one cell, 1 two cells side by side, 2 two cells stacked
    (the position is the upper cell), 3 three cells side by side."""
    sheet = Sheet()
    cls = ActorClass(4)
    sizes = [(1, 1), (2, 1), (1, 2), (3, 1)]
    for anim, (cols, lines) in enumerate(sizes):
        w, h = cols * 23 + 2, lines * 22 + 2
        red = sheet.add(Img(w, h).ring(0, 0, w, h, 3, 0xFF2020), -2, -2)
        white = sheet.add(Img(w, h).ring(0, 0, w, h, 3, WHITE), -2, -2)
        cls.set(anim, [(red, 4), (white, 2)])
    return sheet, cls


def controller_class():
    """Type 11: the board controller, never drawn and without a sheet."""
    cls = ActorClass(1)
    cls.set(0, [(0, 0)])
    return cls


def main():
    os.makedirs(OUT, exist_ok=True)
    built = [
        tile_sheet(),
        cursor_sheet(),
        box_sheet(),
        vine_sheet(),
        magic_sheet(),
        effect_sheet(),
        menu_sheet(),
        loading_sheet(),
        single_magic_sheet(0xFFFFFF),   # spite_C: white magic, levelData column 11
        single_magic_sheet(0xFFE020),   # spite_G: yellow magic, levelData column 10
        focus_sheet(),
    ]
    classes = []
    for name, (sheet, cls) in zip(SHEETS, built):
        for frames in cls.anims:
            for fid, _ in frames:
                assert fid < len(sheet.frames), (name, fid)
        data = sheet.build()
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)
        classes.append(cls)
    classes.append(controller_class())

    out = bytearray(struct.pack(">H", len(classes)))
    for i in range(len(classes)):
        out += struct.pack(">bq", 0, i)
    for i, cls in enumerate(classes):
        body = cls.body(i)
        out += struct.pack(">H", len(body)) + body
    with open(os.path.join(OUT, "a.bin"), "wb") as f:
        f.write(out)


if __name__ == "__main__":
    main()
