#!/usr/bin/env python3
"""Writes the placeholder data resources into src/main/resources/ (python3, stdlib only):

  /s.bin             the string table (stage rows, training scripts and board, all texts)
  every PNG the game loads (plus /s_num.img and /hint.img, which are PNGs despite the name)
  /game_menu.mid, /game_01.mid  the shortest valid MIDI files

The 11 sprite-sheet .img files and /a.bin are NOT written here (tools/gen_sprites.py does those).

Run from anywhere:  python3 tools/gen_data.py

s.bin layout (read by GameCanvas.loadStrings, DataInputStream big-endian):
    u16 count, then count x writeUTF (u16 byte length + modified UTF-8)

Index layout:
    0..39    stage rows, world w stage s at w*10+s: 12 comma-separated integers
             [0] colours, [1] awakened sprites to clear, [2] 0, [3] seconds,
             [4..7] block items time/cross/eye/lightning (-1 locked, 0 available),
             [8..11] magics blue/red/yellow/white (-1 none, 0 allowed)
    40       "25", the number of training steps
    41..65   training scripts: [0] 0, [1] cursor line, [2] cursor column, [3] focus animation,
             [4],[5] focus x,y in px, [6..] event codes
    66..74   training board, line 0 (bottom) .. line 8 (top), 7 colours each
    75..82   upgrade-cell texts: time, cross, eye, lightning, blue, red, yellow, white
    83       filler
    84..93   loading tips (adventure mode)
    94       loading text, training mode
    95       loading text, challenge mode
    96..97   intro pages
    98..100  story pages
    101..108 filler
    109..133 training step texts (one per script row)
    134      new-game question
"""

import os
import struct
import zlib

ROOT = os.path.normpath(os.path.join(os.path.dirname(os.path.abspath(__file__)), ".."))
OUT = os.path.join(ROOT, "src", "main", "resources")

# --------------------------------------------------------------------------------------------
# Stage rows (0..39)

# Awakened sprites to clear and seconds, per world, per stage.
GOALS = [
    [3, 4, 5, 6, 6, 7, 8, 8, 9, 10],
    [8, 9, 10, 10, 11, 12, 12, 13, 14, 15],
    [12, 13, 14, 15, 16, 16, 17, 18, 19, 20],
    [15, 16, 17, 18, 19, 20, 21, 22, 23, 25],
]
SECONDS = [
    [150, 150, 150, 140, 140, 140, 130, 130, 130, 120],
    [150, 150, 140, 140, 140, 130, 130, 130, 120, 120],
    [160, 160, 150, 150, 150, 140, 140, 140, 130, 130],
    [180, 170, 170, 160, 160, 150, 150, 150, 140, 140],
]


def colours(world, stage):
    # Colour 4 is the blue sprite (its magic is levelData column 8), so every stage that offers
    # the blue magic needs at least 5 colours. 6 colours from the second half of world 3 (index 2) on.
    if world < 2:
        return 5
    if world == 2:
        return 5 if stage < 5 else 6
    return 6


def items(world, stage):
    """Block items [time, cross, eye, lightning]: 0 available, -1 locked."""
    if world == 0:
        n = 1 if stage < 4 else (2 if stage < 7 else 3)
    elif world == 1:
        n = 3 if stage < 4 else 4
    else:
        n = 4
    return [0 if i < n else -1 for i in range(4)]


def magics(world, stage):
    """Magics in levelData order [blue (col 8), red (col 9), yellow (col 10), white (col 11)]."""
    # Unlock order: blue (the one the tutorial shows), red, white, yellow.
    if world == 0:
        unlocked = ["blue"] if stage < 3 else (["blue", "red"] if stage < 7 else ["blue", "red", "white"])
    elif world == 1 and stage < 5:
        unlocked = ["blue", "red", "white"]
    else:
        unlocked = ["blue", "red", "yellow", "white"]
    return [0 if m in unlocked else -1 for m in ("blue", "red", "yellow", "white")]


def stage_rows():
    rows = []
    for w in range(4):
        for s in range(10):
            row = [colours(w, s), GOALS[w][s], 0, SECONDS[w][s]] + items(w, s) + magics(w, s)
            rows.append(row)
    return rows


# --------------------------------------------------------------------------------------------
# Training board (66..74): BOARD[line][column], line 0 is the bottom row (y 220).
# Colour 4 (blue) appears only where the tutorial uses it. Cell (6,1) is spawned awakened.

BOARD = [
    [3, 2, 0, 3, 1, 0, 2],  # line 0
    [1, 0, 3, 1, 2, 4, 3],  # line 1: (1,5) blue
    [2, 3, 1, 2, 0, 4, 1],  # line 2: (2,5) blue
    [0, 1, 2, 0, 4, 1, 0],  # line 3: (3,4) blue is grabbed and moved right onto (3,5)
    [3, 2, 0, 1, 0, 3, 2],  # line 4
    [1, 0, 4, 3, 2, 1, 3],  # line 5: (5,2) blue is grabbed and moved up onto (6,2)
    [4, 4, 2, 1, 3, 0, 2],  # line 6: (6,0) blue, (6,1) awakened blue
    [2, 1, 3, 0, 1, 2, 0],  # line 7
    [0, 3, 1, 2, 0, 3, 1],  # line 8 (top)
]

# --------------------------------------------------------------------------------------------
# Training script (41..65) and texts (109..133).
#
# How the interpreter (GameCanvas.updateFrame) runs a step: when a key listed in columns 6.. is
# newly pressed, levelCount goes up, the next step's text is wrapped, and placeTrainingActors
# moves the cursor to the NEXT row's cell (columns 1, 2) and the focus frame to the NEXT row's
# (3, 4, 5). Only then, in the same frame, the cursor actor acts on the key (move, grab, swap),
# and only if the code was not 25 (code 25 sets 'triggered', so fullRedraw stays false and the
# cursor ignores the key). In training the cursor acts on no other frame.
# So row k+1's cursor cell must be where the cursor stood while step k was shown (the key of
# step k then acts from there). Rows below list the cell shown during each step; the cursor
# columns are derived from it.

UP, LEFT, FIRE, RIGHT, DOWN, NEXT = 12, 14, 15, 16, 18, 25
KEY5 = 5  # 1 << (5 + 4) = 512, the bit keyMask gives key '5' (code 53)


def cell_px(line, col):
    return 66 + 23 * col, 220 - 22 * line


# Focus animations of kuang.img (tools/gen_sprites.py): 0 one cell, 1 two cells side by side,
# 2 two cells stacked (position = upper cell), 3 three cells side by side; the position is the
# cell position (66 + 23 col, 220 - 22 line) or a screen point for HUD parts.
NO_FOCUS = (-1, 0, 0)


def focus_cell(anim, line, col):
    x, y = cell_px(line, col)
    return (anim, x, y)


GOAL_HUD = (3, 10, 8)      # comboCount / goal numbers at y 10, x 10..70 (drawHud)
HASH_HUD = (1, 12, 30)     # '#' count: icon at (12,31), number at x 35..53 (drawHud)

GRAB_1 = (5, 2)            # first blue tile to grab (line, column)
GRAB_2 = (3, 4)            # second blue tile to grab

# (codes, action, focus, text). action: None, 'up', 'down', 'left', 'right', 'grab'.
STEPS = [
    ([NEXT], None, NO_FOCUS,
     "欢迎来到精灵世界！\n跟着提示学习操作，\n按5键或确定键继续。"),
    ([NEXT], None, focus_cell(0, 6, 1),
     "框中带眼睛的是觉醒精灵，\n消除足够数量的觉醒精灵\n就能过关。"),
    ([NEXT], None, GOAL_HUD,
     "屏幕上方显示已消除的\n觉醒精灵和过关所需数量。"),
    ([UP], "up", focus_cell(0, *GRAB_1),
     "按2键或上方向键，\n光标向上移动一格。"),
    ([UP], "up", focus_cell(0, *GRAB_1),
     "很好！再按一次上键。"),
    ([LEFT], "left", focus_cell(0, *GRAB_1),
     "按4键或左方向键，\n把光标移到框中的精灵上。"),
    ([FIRE, KEY5], "grab", focus_cell(0, *GRAB_1),
     "按5键或确定键，\n抓起这个精灵。"),
    ([UP], "up", focus_cell(3, 6, 0),
     "按上键和上面的精灵交换，\n让三个同色精灵连成一线。"),
    ([NEXT], None, NO_FOCUS,
     "消除成功！觉醒精灵也被\n消除了，正式游戏中会计数。\n按5键继续。"),
    ([NEXT], None, NO_FOCUS,
     "连续两次用同色精灵消除，\n就能施展这种颜色的魔法。\n再来一次吧！"),
    ([DOWN], "down", focus_cell(0, *GRAB_2),
     "按8键或下方向键，\n光标向下移动。"),
    ([DOWN], "down", focus_cell(0, *GRAB_2),
     "继续向下移动。"),
    ([DOWN], "down", focus_cell(0, *GRAB_2),
     "再向下移动一格。"),
    ([RIGHT], "right", focus_cell(0, *GRAB_2),
     "按6键或右方向键，\n光标向右移动。"),
    ([RIGHT], "right", focus_cell(0, *GRAB_2),
     "再向右移动一格，\n移到框中的精灵上。"),
    ([FIRE, KEY5], "grab", focus_cell(0, *GRAB_2),
     "按5键或确定键，\n抓起这个精灵。"),
    ([RIGHT], "right", focus_cell(2, 2, 5),
     "按右键交换，和框中两个\n同色精灵竖着连成一线。"),
    ([NEXT], None, NO_FOCUS,
     "连续两次消除蓝色精灵，\n施展了蓝色魔法，\n随机消除了一片精灵！"),
    ([NEXT], None, NO_FOCUS,
     "红、黄、白色精灵也有\n各自的魔法，关卡中会\n陆续开放。"),
    ([NEXT], None, NO_FOCUS,
     "一次消除四个以上同色\n精灵，可以得到道具方块。"),
    ([NEXT], None, NO_FOCUS,
     "把光标移到道具方块上，\n按5键就能使用道具。"),
    ([NEXT], None, HASH_HUD,
     "找不到能消除的精灵时，\n按#键重新填充精灵池，\n框中是剩余次数。"),
    ([NEXT], None, NO_FOCUS,
     "游戏中按左软键暂停，\n可以查看帮助和设置。"),
    ([NEXT], None, NO_FOCUS,
     "每过一关得到升级点，\n可以加强道具和魔法。"),
    ([NEXT], None, NO_FOCUS,
     "教学结束，祝你游戏愉快！\n按5键开始游戏。"),
]

START_CELL = (3, 3)  # cursor cell shown during step 0

MOVES = {"up": (1, 0), "down": (-1, 0), "left": (0, -1), "right": (0, 1)}


def shown_cells():
    """Cell the cursor shows during each step."""
    cells = [START_CELL]
    for codes, action, _, _ in STEPS[:-1]:
        line, col = cells[-1]
        if action in MOVES:
            dl, dc = MOVES[action]
            line, col = line + dl, col + dc
        cells.append((line, col))
    return cells


def script_rows():
    cells = shown_cells()
    rows = []
    for k, (codes, action, focus, _) in enumerate(STEPS):
        # Row 0 places the cursor at level start; row k (k >= 1) is placed when step k-1's key
        # is pressed, before that key acts, so it holds the cell shown during step k-1.
        line, col = cells[0] if k == 0 else cells[k - 1]
        anim, fx, fy = focus
        rows.append([0, line, col, anim, fx, fy] + list(codes))
    return rows


# --------------------------------------------------------------------------------------------
# Texts

UPGRADE_TEXTS = [  # cells 0..7 = levelData columns 4..11
    "时间道具：延长过关时间，\n升级后延长得更多。",
    "十字道具：消除所在直线\n上的精灵，升级后威力更大。",
    "眼睛道具：提示可以移动\n消除的精灵，升级后更持久。",
    "雷电道具：随机消除一种\n颜色的精灵，升级后更多。",
    "蓝色魔法：随机消除一片\n精灵，升级后范围更大。",
    "红色魔法：延长过关时间，\n升级后延长得更多。",
    "黄色魔法：直接消除觉醒\n精灵，升级后数量更多。",
    "白色魔法：把普通精灵变为\n觉醒精灵，升级后更多。",
]

TIPS = [
    "提示：一次消除四个以上\n同色精灵，可以得到道具。",
    "提示：连续两次消除同色\n精灵，可以施展精灵魔法。",
    "提示：找不到可消除的精灵\n时，按#键重新填充精灵池。",
    "提示：时间道具可以延长\n过关时间。",
    "提示：十字道具会消除所在\n直线上的精灵。",
    "提示：眼睛道具会提示可以\n消除的精灵。",
    "提示：雷电道具会随机消除\n一种颜色的精灵。",
    "提示：每过一关得到一个\n升级点，可以升级道具。",
    "提示：白色魔法能把普通\n精灵变成觉醒精灵。",
    "提示：游戏中按左软键\n可以暂停游戏。",
]

LOADING_TRAINING = "教学模式：\n跟着提示学习游戏的\n基本操作。"
LOADING_CHALLENGE = "挑战模式：\n在60秒内消除尽可能多\n的精灵吧！"

INTRO = [
    "欢迎来到精灵的世界！\n\n移动光标抓起精灵，\n和相邻的精灵交换位置，\n三个以上同色精灵连成\n一线就会被消除。",
    "带眼睛的是觉醒精灵。\n\n在时间用完之前，\n消除足够数量的觉醒精灵，\n就能通过关卡。",
]

STORY = [
    "森林深处住着许多精灵。\n有一天，魔藤爬满了森林，\n精灵们陷入了沉睡。",
    "只有唤醒觉醒的精灵，\n魔藤才会退去。",
    "勇敢的旅人，\n请帮助精灵们，\n让森林重新恢复生机吧！",
]

NEW_GAME = "开始新游戏吗？\n已保存的进度将被清除。"

FILLER = "（备用）"


def all_strings():
    s = [None] * 135
    for i, row in enumerate(stage_rows()):
        s[i] = ",".join(str(v) for v in row)
    s[40] = str(len(STEPS))
    for k, row in enumerate(script_rows()):
        s[41 + k] = ",".join(str(v) for v in row)
    for line in range(9):
        s[66 + line] = ",".join(str(v) for v in BOARD[line])
    for i, t in enumerate(UPGRADE_TEXTS):
        s[75 + i] = t
    s[83] = FILLER
    for i, t in enumerate(TIPS):
        s[84 + i] = t
    s[94] = LOADING_TRAINING
    s[95] = LOADING_CHALLENGE
    s[96], s[97] = INTRO
    s[98], s[99], s[100] = STORY
    for i in range(101, 109):
        s[i] = FILLER
    for k, step in enumerate(STEPS):
        s[109 + k] = step[3]
    s[134] = NEW_GAME
    assert all(x is not None for x in s)
    return s


def modified_utf8(text):
    out = bytearray()
    for ch in text:
        c = ord(ch)
        if 0 < c < 0x80:
            out.append(c)
        elif c < 0x800:  # also NUL, as 0xC0 0x80
            out += bytes((0xC0 | (c >> 6), 0x80 | (c & 0x3F)))
        elif c < 0x10000:
            out += bytes((0xE0 | (c >> 12), 0x80 | ((c >> 6) & 0x3F), 0x80 | (c & 0x3F)))
        else:  # supplementary: a surrogate pair, each written as 3 bytes
            c -= 0x10000
            for u in (0xD800 | (c >> 10), 0xDC00 | (c & 0x3FF)):
                out += bytes((0xE0 | (u >> 12), 0x80 | ((u >> 6) & 0x3F), 0x80 | (u & 0x3F)))
    assert len(out) <= 0xFFFF
    return bytes(out)


def s_bin(strings):
    out = bytearray(struct.pack(">H", len(strings)))
    for t in strings:
        b = modified_utf8(t)
        out += struct.pack(">H", len(b)) + b
    return bytes(out)


# --------------------------------------------------------------------------------------------
# Checks of the data against the code's readers

def check_stage_rows():
    rows = stage_rows()
    assert len(rows) == 40
    prev_items = prev_magic = 0
    for i, r in enumerate(rows):
        assert len(r) == 12
        assert 3 <= r[0] <= 6, i                       # rowOffsets has 6 entries
        assert r[1] >= 1 and r[1] <= 99, i             # divisor in TileSprite case 3; 2 HUD digits
        assert r[2] == 0 and 60 <= r[3] <= 600, i
        assert all(v in (-1, 0) for v in r[4:12]), i
        assert any(v != -1 for v in r[4:8]), i         # pickSpawn loops until it finds one
        if r[8] != -1:
            assert r[0] >= 5, i                        # blue magic needs colour 4
        n_items = sum(1 for v in r[4:8] if v == 0)
        n_magic = sum(1 for v in r[8:12] if v == 0)
        if i % 10:                                     # grows inside a world
            assert n_items >= prev_items and n_magic >= prev_magic, i
        prev_items, prev_magic = n_items, n_magic


def runs(board):
    """Cells in a horizontal or vertical run of 3 or more equal colours (None = empty)."""
    found = set()
    for l in range(9):
        for c in range(7):
            v = board[l][c]
            if v is None:
                continue
            if c + 2 < 7 and board[l][c + 1] == v and board[l][c + 2] == v:
                k = c
                while k < 7 and board[l][k] == v:
                    found.add((l, k))
                    k += 1
            if l + 2 < 9 and board[l + 1][c] == v and board[l + 2][c] == v:
                k = l
                while k < 9 and board[k][c] == v:
                    found.add((k, c))
                    k += 1
    return found


def swap(board, a, b):
    nb = [list(r) for r in board]
    (la, ca), (lb, cb) = a, b
    nb[la][ca], nb[lb][cb] = nb[lb][cb], nb[la][ca]
    return nb


def fall(board, cleared):
    """Clears cells and lets the columns fall; new top cells are None (random in the game)."""
    nb = [list(r) for r in board]
    for l, c in cleared:
        nb[l][c] = "x"
    for c in range(7):
        col = [nb[l][c] for l in range(9) if nb[l][c] != "x"]
        col += [None] * (9 - len(col))
        for l in range(9):
            nb[l][c] = col[l]
    return nb


def check_training():
    assert len(BOARD) == 9 and all(len(r) == 7 for r in BOARD)
    assert all(0 <= v <= 5 for r in BOARD for v in r)
    assert not runs(BOARD), "training board has a ready-made line"
    rows = script_rows()
    assert len(rows) == 25 and len(STEPS) == 25
    cells = shown_cells()
    for k, r in enumerate(rows):
        assert 0 <= r[1] <= 8 and 0 <= r[2] <= 6, k       # cursor always on the board
        assert r[3] in (-1, 0, 1, 2, 3), k                 # kuang.img has animations 0..3
        codes = r[6:]
        assert codes and all(c in (5, 12, 14, 15, 16, 18, 25) for c in codes), k
        action = STEPS[k][1]
        # A step that must act on the board never uses 25 (that code keeps the cursor still),
        # and a text step uses 25 only.
        assert (action is None) == (codes == [25]), k
    # Simulate the tutorial on the board.
    board = [list(r) for r in BOARD]
    holding = None
    matches = []
    grabbed_colours = []
    for k, (codes, action, _, _) in enumerate(STEPS):
        line, col = cells[k]
        if action == "grab":
            assert holding is None
            holding = (line, col)
            grabbed_colours.append(board[line][col])
        elif action in MOVES and holding is not None:
            dl, dc = MOVES[action]
            target = (line + dl, col + dc)
            assert 0 <= target[0] < 9 and 0 <= target[1] < 7
            board = swap(board, holding, target)
            found = runs(board)
            assert found, "step %d: the swap makes no line" % k
            # the moved tile forms the line and no other line appears
            assert target in found and holding not in found, k
            assert len(found) == 3, "step %d: exactly three in a line" % k
            matches.append(sorted(found))
            board = fall(board, found)
            # cascades from the deterministic tiles that fell
            assert not runs(board), "step %d: a cascade" % k
            # new random tiles arrive only at the top; keep lines 0..5 out of any cascade:
            # a run reaching line 5 or below would need two equal tiles stacked at lines 4/5
            # or at lines 6/7 under a new tile.
            for c in range(7):
                assert board[4][c] != board[5][c], (k, c)
                if board[8][c] is None:
                    assert board[7][c] != board[6][c] or board[6][c] is None, (k, c)
            holding = None
        else:
            assert action is None or action in MOVES, k
            if action in MOVES:
                assert holding is None
    assert len(matches) == 2
    # the first line contains the awakened tile (6,1); both lines are made by moving a tile of
    # colour 4 (blue), so the second one fires the blue magic, which training always allows
    assert (6, 1) in matches[0]
    assert grabbed_colours == [4, 4]
    # the second line lies below every cell touched by the first line's fall
    assert all(l <= 5 for l, _ in matches[1])


def text_width(line):
    """Worst-case pixel width: 16 px for a CJK glyph, 8 px for ASCII."""
    return sum(8 if ord(ch) < 0x80 else 16 for ch in line)


def check_text(text, width, max_lines):
    lines = text.split("\n")
    assert len(lines) <= max_lines, (text, len(lines))
    for line in lines:
        assert text_width(line) <= width, (line, text_width(line), width)


def check_texts():
    for t in UPGRADE_TEXTS:
        check_text(t, 215, 3)       # drawn at y 202, 222, 242; button row at y 271
    for t in TIPS:
        check_text(t, 220, 5)       # loading screen, y 100 on
    check_text(LOADING_TRAINING, 220, 5)
    check_text(LOADING_CHALLENGE, 220, 5)
    for t in INTRO:
        check_text(t, 230, 9)       # y 70 on
    for t in STORY:
        check_text(t, 240, 6)       # y 160 on
    for codes, _, _, t in STEPS:
        check_text(t, 220, 3)       # y 223, 243, 263 inside the dialog centred at y 250
    check_text(NEW_GAME, 225, 3)


# --------------------------------------------------------------------------------------------
# PNG writer (colour type 2, 8-bit RGB, flat rectangles)

def png(w, h, rects, base):
    """rects: list of (x, y, w, h, rgb) painted over a base fill, in order."""
    pix = [[base] * w for _ in range(h)]
    for (x, y, rw, rh, rgb) in rects:
        for j in range(max(0, y), min(h, y + rh)):
            row = pix[j]
            for i in range(max(0, x), min(w, x + rw)):
                row[i] = rgb
    raw = bytearray()
    for row in pix:
        raw.append(0)
        for p in row:
            raw += bytes(((p >> 16) & 255, (p >> 8) & 255, p & 255))

    def chunk(tag, data):
        body = tag + data
        return struct.pack(">I", len(data)) + body + struct.pack(">I", zlib.crc32(body) & 0xFFFFFFFF)

    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(bytes(raw), 9))
            + chunk(b"IEND", b""))


def shades(base, n):
    """n flat shades of base, alternating lighter and darker so neighbouring cells differ."""
    r, g, b = (base >> 16) & 255, (base >> 8) & 255, base & 255
    out = []
    for k in range(n):
        f = (1.15 if k % 2 else 0.88) + 0.02 * ((k // 2) % 3)
        out.append((min(255, int(r * f)) << 16) | (min(255, int(g * f)) << 8) | min(255, int(b * f)))
    return out


def cells_h(w, h, n, base):
    cw = w // n
    cols = shades(base, n)
    return [(i * cw, 0, cw if i < n - 1 else w - i * cw, h, cols[i]) for i in range(n)]


def cells_v(w, h, n, base):
    ch = h // n
    cols = shades(base, n)
    return [(0, i * ch, w, ch if i < n - 1 else h - i * ch, cols[i]) for i in range(n)]


def cells_grid(w, h, nx, ny, base):
    """nx x ny cells; each row uses a darker family than the one above, so rows differ too."""
    cw, ch = w // nx, h // ny
    out = []
    for j in range(ny):
        f = 1.0 - 0.3 * j / max(1, ny - 1)
        row_base = (int(((base >> 16) & 255) * f) << 16) | (int(((base >> 8) & 255) * f) << 8) | int((base & 255) * f)
        cols = shades(row_base, nx)
        out += [(i * cw, j * ch, cw, ch, cols[i]) for i in range(nx)]
    return out


def cells_rects(boxes, base):
    cols = shades(base, len(boxes))
    return [(x, y, w, h, cols[i]) for i, (x, y, w, h) in enumerate(boxes)]


# Colours (placeholder families, one per screen group)
HUD = 0x3A6EA5
MENU = 0x8A5A2B
PANEL = 0x5B7F3A
DIGIT = 0x707070
ACCENT = 0xB04060
DARK = 0x203040


def images():
    """(path, w, h, base colour, rects). Sizes cover every region the code cuts."""
    L = []

    def add(path, w, h, base, rects=None):
        L.append((path, w, h, base, rects or []))

    # ---- level resources (advanceLoading, scene 9)
    add("/s_num.img", 120, 10, DIGIT, cells_h(120, 10, 12, DIGIT))      # digits 0..9, cells x100, x110
    add("/hint.img", 33, 23, ACCENT, cells_rects(
        [(0, 0, 19, 14), (19, 0, 14, 14), (0, 14, 10, 9), (10, 14, 9, 9), (19, 14, 14, 9)], ACCENT))
    add("/helpHint.png", 36, 12, 0xE0C040, cells_h(36, 12, 3, 0xE0C040))  # 3 frames
    add("/conNum.png", 240, 24, 0xD07020, cells_h(240, 24, 10, 0xD07020))  # 24-px digits
    add("/gameCon.png", 80, 24, 0xC05050, cells_h(80, 24, 2, 0xC05050))  # 2 halves
    add("/cool.png", 80, 30, 0x50A0C0, cells_h(80, 30, 2, 0x50A0C0))     # 2 halves
    add("/gameScoreANI.png", 110, 12, 0xE0E040, cells_h(110, 12, 10, 0xE0E040))  # 11-px digits
    add("/cyclone.png", 240, 40, 0x4080C0, cells_h(240, 40, 4, 0x4080C0))  # 4 frames
    add("/cyclontANT.png", 100, 40, 0x6090D0)
    add("/tengUpANT.png", 120, 30, 0x3C8C3C, cells_h(120, 30, 6, 0x3C8C3C))  # 6 frames
    add("/gameTime_0.png", 132, 15, 0xC03030, cells_h(132, 15, 11, 0xC03030))  # 12-px cells, colon x120
    add("/gameTime_1.png", 132, 15, 0x3060C0, cells_h(132, 15, 11, 0x3060C0))
    for i, c in enumerate((0xF0A030, 0xF0C060, 0xF0E090)):
        add("/keyEFC_%d.png" % i, 20, 20, c)
    add("/op_pause.png", 40, 20, 0x505050)
    add("/op_skip.png", 40, 20, 0x585858)
    add("/op_replay.png", 40, 20, 0x606060)
    add("/hintNum.png", 90, 13, DIGIT, cells_h(90, 13, 10, DIGIT))       # 9-px digits
    # /l0/l0_0 .. l0_10 (hudImages)
    add("/l0/l0_0.png", 168, 46, HUD,                                    # 4 frames 42x21 + lower band
        cells_rects([(0, 0, 42, 21), (42, 0, 42, 21), (84, 0, 42, 21), (126, 0, 42, 21),
                     (0, 21, 168, 25)], HUD))
    add("/l0/l0_1.png", 12, 26, HUD)                                     # right column tile
    add("/l0/l0_2.png", 240, 45, 0x2E5A88)                               # header
    add("/l0/l0_3.png", 240, 20, 0x2A5080)                               # bottom piece
    add("/l0/l0_4.png", 24, 20, 0x335C8C)                                # bottom row tile
    add("/l0/l0_5.png", 92, 61, HUD, cells_rects([(0, 0, 77, 61), (77, 0, 15, 46), (77, 46, 15, 15)], HUD))
    add("/l0/l0_6.png", 12, 20, 0x2F5585)                                # right piece
    add("/l0/l0_7.png", 165, 14, DIGIT, cells_h(165, 14, 11, DIGIT))     # 15-px digits + icon x150
    add("/l0/l0_8.png", 60, 40, 0x30588A)                                # left column tile
    add("/l0/l0_9.png", 240, 20, 0x284C7A)                               # bottom centre
    add("/l0/l0_10.png", 12, 24, 0x36608F)                               # right edge tile

    # ---- start-up resources (loadLevelResources)
    add("/shifou.png", 166, 49, MENU, cells_rects(
        [(0, 0, 166, 25), (0, 25, 166, 24), (36, 27, 21, 22), (98, 27, 21, 22)], MENU))
    add("/anniu.png", 162, 49, MENU, cells_h(162, 49, 3, MENU))          # soft keys 54x49
    add("/messageBox_1.png", 220, 84, DARK)

    # ---- world map / upgrade screen
    add("/gs_world.png", 240, 320, 0x406040)
    add("/gs_opBG.png", 50, 20, 0x404040)
    add("/gs_go.png", 12, 12, 0xF0F0F0)
    add("/gs_rim_0.png", 16, 160, 0x604020)
    add("/gs_rim_1.png", 16, 160, 0x6A4828)
    add("/gs_adorn_0.png", 20, 20, 0x806040)
    add("/gs_adorn_1.png", 20, 20, 0x8A6A48)
    add("/cm_4.png", 240, 24, 0x505080)
    add("/cm_5.png", 240, 30, 0x484878)
    add("/cm_7.png", 16, 16, 0xF0D020)
    add("/ug_1.png", 120, 20, PANEL)
    add("/ug_2.png", 208, 52, PANEL, cells_grid(208, 52, 8, 2, PANEL))   # 8 icons x (open, locked)
    add("/ug_3.png", 40, 16, PANEL)
    add("/ug_4.png", 12, 8, 0xC0C0C0, cells_h(12, 8, 2, 0xC0C0C0))       # arrow, pressed arrow
    add("/ug_5.png", 88, 50, PANEL, cells_h(88, 50, 2, PANEL))           # cell frame, highlight
    add("/ug_6.png", 36, 14, 0x4A6A30)
    add("/ug_7.png", 100, 6, 0x90B070)
    add("/ug_8.png", 80, 8, DIGIT, cells_h(80, 8, 10, DIGIT))            # 8-px digits
    add("/ug_9.png", 140, 16, DIGIT, cells_h(140, 16, 10, DIGIT))        # 14-px digits
    add("/ug_10.png", 44, 50, 0xA0C080)
    add("/kaishi.png", 60, 40, 0x7A5A30)

    # ---- logos, menus, panels
    add("/logo0.png", 120, 60, 0x202020)
    add("/logo1.png", 120, 60, 0x282828)
    add("/logo2.png", 120, 60, 0x303030)
    add("/logo/last.png", 240, 320, 0x102030)
    add("/game_cg_BG.png", 240, 320, 0x183048)
    add("/kuan.png", 178, 228, 0x6A4A2A)                                 # panel pieces up to 178x228
    add("/bangzhu.png", 100, 24, 0x7A5A3A)
    add("/guanyu.png", 100, 24, 0x7A5A3A)
    add("/paihangfont.png", 60, 20, 0x7A5A3A)
    add("/mcdf.png", 77, 19, MENU, cells_rects([(0, 0, 38, 19), (38, 0, 39, 19)], MENU))  # 2 tabs
    add("/shezhilingjian.png", 118, 113, 0x5A6A7A)                       # settings pieces
    add("/jiashuyouxi.png", 190, 40, 0x6A5A7A)
    add("/pai.png", 127, 86, MENU, cells_rects([(0, 0, 127, 60), (0, 60, 127, 26)], MENU))
    add("/paihangbang.png", 130, 96, MENU, cells_rects([(0, 0, 64, 96), (64, 0, 66, 96)], MENU))
    add("/shugan.png", 242, 180, 0x4A3A2A)
    add("/chibang.png", 23, 23, 0xE0E0E0)
    add("/jiaoye.png", 20, 20, 0x4A8A3A)

    # ---- pause / result / continue screens
    add("/pause_markStr.png", 100, 24, 0x5A3A5A)
    add("/pause_str.png", 80, 80, 0x6A4A6A, cells_v(80, 80, 4, 0x6A4A6A))    # 4 stacked labels
    add("/pause_selectBox.png", 100, 22, 0x9A7A9A)
    add("/gameIn_op.png", 40, 40, 0x404040, cells_v(40, 40, 2, 0x404040))    # 2 stacked soft keys
    add("/win_markStr.png", 120, 24, 0x8A6A20)
    add("/win_line.png", 160, 4, 0xA08030)
    add("/win_str.png", 80, 76, 0x8A7030, cells_v(80, 76, 4, 0x8A7030))     # rows at y 0/19/38/57
    add("/win_num.png", 192, 16, DIGIT, cells_h(192, 16, 12, DIGIT))        # 16-px digits, cell x176
    add("/gameNew.png", 120, 90, 0x5A5A8A, cells_v(120, 90, 3, 0x5A5A8A))   # 3 stacked bands
    add("/timeOver.png", 120, 40, 0xA03030)
    return L


def check_images(imgs):
    by = {p: (w, h) for p, w, h, _, _ in imgs}
    need = {  # minimum sizes from the literal drawRegion / digit cuts in the code
        "/s_num.img": (120, 10), "/hint.img": (33, 23), "/hintNum.png": (90, 13),
        "/l0/l0_0.png": (168, 46), "/l0/l0_5.png": (92, 61), "/l0/l0_7.png": (165, 14),
        "/gameTime_0.png": (129, 1), "/gameTime_1.png": (129, 1), "/win_num.png": (192, 16),
        "/win_str.png": (1, 76), "/kuan.png": (178, 228), "/mcdf.png": (77, 19),
        "/shezhilingjian.png": (118, 113), "/shifou.png": (166, 49), "/anniu.png": (162, 49),
        "/pai.png": (127, 86), "/paihangbang.png": (130, 96), "/chibang.png": (23, 23),
        "/jiashuyouxi.png": (190, 40), "/conNum.png": (240, 1), "/gameScoreANI.png": (110, 1),
        "/ug_8.png": (80, 1), "/ug_9.png": (140, 1),
    }
    for p, (mw, mh) in need.items():
        w, h = by[p]
        assert w >= mw and h >= mh, (p, w, h, mw, mh)
    # strips cut in equal parts: the parts must be exact, and the digit strips at the cell
    # width the code passes (width / 11 is also the digit width of the time strips)
    assert by["/gameTime_0.png"][0] // 11 == 12 and by["/gameTime_1.png"][0] // 11 == 12
    assert by["/win_str.png"][1] // 4 == 19
    for p, parts in (("/helpHint.png", 3), ("/cyclone.png", 4), ("/tengUpANT.png", 6),
                     ("/gameCon.png", 2), ("/cool.png", 2), ("/ug_4.png", 2), ("/ug_5.png", 2)):
        assert by[p][0] % parts == 0, p
    for p, parts in (("/pause_str.png", 4), ("/gameIn_op.png", 2), ("/gameNew.png", 3)):
        assert by[p][1] % parts == 0, p
    assert by["/ug_2.png"][0] % 8 == 0 and by["/ug_2.png"][1] % 2 == 0


# --------------------------------------------------------------------------------------------
# MIDI: format 0, one track, one note on / off, end of track

def midi():
    track = bytes([0x00, 0x90, 0x3C, 0x40,     # note on C4
                   0x60, 0x80, 0x3C, 0x40,     # 96 ticks later note off
                   0x00, 0xFF, 0x2F, 0x00])    # end of track
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(track)) + track)


# --------------------------------------------------------------------------------------------

def write(rel, data):
    path = os.path.join(OUT, rel.lstrip("/"))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)
    return path


def main():
    check_stage_rows()
    check_training()
    check_texts()
    strings = all_strings()
    written = [write("/s.bin", s_bin(strings))]
    imgs = images()
    check_images(imgs)
    assert len(set(p for p, *_ in imgs)) == len(imgs)
    for path, w, h, base, rects in imgs:
        written.append(write(path, png(w, h, rects, base)))
    m = midi()
    written.append(write("/game_menu.mid", m))
    written.append(write("/game_01.mid", m))
    for p in written:
        print("%7d  %s" % (os.path.getsize(p), os.path.relpath(p, ROOT)))
    print("%d files" % len(written))


if __name__ == "__main__":
    main()
