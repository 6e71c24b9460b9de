#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources (run from the project root).

Everything is a blank placeholder: each image is one plain colour per palette. The formats are
the ones GameCanvas reads: a file of entries starts with one little-endian int size per entry.
"""
import random, struct, os

OUT = 'src/main/resources/'


def table_file(name, entries):
    with open(OUT + name, 'wb') as f:
        f.write(b''.join(struct.pack('<i', len(e)) for e in entries))
        f.write(b''.join(entries))


# ---- images: width, height (LE shorts), palette count, one ARGB int (BE) per palette
def image(width, height, colors):
    return struct.pack('<HHB', width, height, len(colors)) + b''.join(struct.pack('>I', c) for c in colors)


# ---- font
CHARS = ' \u00a0' + 'abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789' + '.,:;!?\'"-+/()*#%&=_<>@' + '\u00e4\u00f6\u00fc'
SMALL = set('acemnorsuvwxz')
DOTS = set('.,:;\'"-_=')


def font_metrics(line_height, base, space, spacing, cap, x_height, width):
    records = b''
    for idx, ch in enumerate(CHARS):
        h = x_height if ch in SMALL else 2 if ch in DOTS else cap
        w = 2 if ch in DOTS or ch in "!'|il" else width
        # index, advance, height, origin x, origin y, baseline
        records += bytes([idx, w, h, 0, 0, h])
    return bytes([line_height, base, space, spacing]) + struct.pack('>HH', len(CHARS), 0) + records


def font():
    charmap = struct.pack('>H', len(CHARS)) + b''.join(struct.pack('>H', ord(c)) for c in CHARS)
    # palettes 2p (normal) and 2p + 1 (highlight) for theme p: day, then night
    colors = [0xFF303030, 0xFFC04000, 0xFFE0E0E0, 0xFFFFD040]
    table_file('fn0', [charmap,
                       font_metrics(12, 10, 4, 1, 8, 6, 5), image(16, 16, colors),
                       font_metrics(16, 13, 5, 1, 11, 8, 7), image(16, 16, colors)])


# ---- sprites
# shapes of piece types, as PieceData has them: (width, height) in cells
SHAPES = [(1, 2), (2, 1), (1, 3), (3, 1), (2, 2), (1, 4), (4, 1), (2, 3), (3, 2)]
PIECE_COLORS = [0xE04040, 0x40A040, 0x4060E0, 0xE0A020, 0xA040C0, 0x20B0B0, 0xE07030, 0x808080]


def sprite(modules, frames):
    """modules: (x, y, w, h) in the image; frames: lists of (module, dx, dy)."""
    flags = 1 | 2 | 0x100 | 0x200 | 0x80 | 0x400 | 0x800 | 0x4000 | 0x8000
    d = struct.pack('<I', flags) + bytes([len(modules)])
    for k in range(4):
        d += b''.join(struct.pack('<h', m[k]) for m in modules)
    d += bytes([len(frames)])
    boxes = []
    for f in frames:
        xs = [dx for _, dx, _ in f] + [dx + modules[m][2] for m, dx, _ in f]
        ys = [dy for _, _, dy in f] + [dy + modules[m][3] for m, _, dy in f]
        boxes.append((max(xs) - min(xs), max(ys) - min(ys)))
    # frame widths and heights
    d += b''.join(struct.pack('<h', b[0]) for b in boxes)
    d += b''.join(struct.pack('<h', b[1]) for b in boxes)
    d += bytes(len(frames)) + bytes(len(frames))
    d += b''.join(struct.pack('<h', len(f)) for f in frames)
    d += b''.join(struct.pack('<h', m) for f in frames for m, _, _ in f)
    d += b''.join(struct.pack('<h', dx) for f in frames for _, dx, _ in f)
    d += b''.join(struct.pack('<h', dy) for f in frames for _, _, dy in f)
    return d + bytes([0, 0])


def box(w, h, centred=True):
    """one frame of one w x h module, centred on the drawing point or hanging from it."""
    return sprite([(0, 0, w, h)], [[(0, -(w // 2), -(h // 2)) if centred else (0, 0, 0)]])


def sprites_and_images():
    day_night = lambda day, night: [0xFF000000 | day, 0xFF000000 | night]
    s, i = [], []
    for k, c in enumerate([0x3060C0, 0xC06030, 0x30A060]):
        s.append(box(200, 100)); i.append(image(200, 100, [0xFF000000 | c]))      # 0-2 splash
    s.append(sprite([(0, 0, 300, 58)], [[(0, -150, 2)]]))                        # 3 header
    i.append(image(300, 58, day_night(0xC8BFA0, 0x35554C)))
    bars = {4: 0x404040, 5: 0x404040, 6: 0xD0D0D0, 7: 0xD0D0D0, 8: 0xA8A8A8, 9: 0xA8A8A8, 10: 0x608070, 11: 0x608070}
    for n in range(4, 12):                                                       # 4-11 edge bars
        if n % 2 == 0:
            s.append(sprite([(0, 0, 435, 3)], [[(0, 0, -1)]])); i.append(image(435, 3, [0xFF000000 | bars[n]]))
        else:
            s.append(sprite([(0, 0, 3, 435)], [[(0, -1, 0)]])); i.append(image(3, 435, [0xFF000000 | bars[n]]))
    # 12 keyboard keys: 1 delete, 2 space, 3 shift, 4 finish
    s.append(sprite([(0, 0, 8, 8), (0, 0, 16, 8), (0, 0, 30, 4), (0, 0, 8, 12), (0, 0, 12, 12)],
                    [[(0, -4, -4)], [(1, -8, -4)], [(2, -15, -2)], [(3, -4, -6)], [(4, -6, -6)]]))
    i.append(image(30, 12, day_night(0x505050, 0xE0E0E0)))
    s.append(box(10, 6)); i.append(image(10, 6, day_night(0x606060, 0xD0D0D0)))  # 13 arrow
    s.append(box(200, 20, False)); i.append(image(200, 20, day_night(0x50A050, 0x80D080)))  # 14 progress
    # 15 level marks: 0 open, 1 solved, 2 closed, 3 lock
    s.append(sprite([(0, 0, 8, 8), (0, 0, 10, 10), (0, 0, 6, 6), (0, 0, 12, 14)],
                    [[(0, -4, -4)], [(1, -5, -5)], [(2, -3, -3)], [(3, -6, -7)]]))
    i.append(image(12, 14, day_night(0x606060, 0xD0D0D0)))
    for n in range(16, 47):
        s.append(box(8, 8)); i.append(image(8, 8, day_night(0x808080, 0xA0A0A0)))
    night = [((c >> 17 & 0x7F) << 16) | ((c >> 9 & 0x7F) << 8) | (c >> 1 & 0x7F) for c in PIECE_COLORS]
    piece_palettes = [0xFF000000 | c for c in PIECE_COLORS + night]
    for t in range(28):                                                          # 47-74 pieces
        if t in (21, 23):                                                        # 68, 70 decor
            s.append(box(12, 12, False)); i.append(image(12, 12, piece_palettes))
            continue
        w, h = SHAPES[t % len(SHAPES)]
        s.append(sprite([(0, 0, 6 * w, 6 * h), (0, 0, 16 * w, 16 * h)], [[(0, 0, 0)], [(1, 0, 0)]]))
        i.append(image(16 * w, 16 * h, piece_palettes))
    i.append(image(60, 20, day_night(0x3060C0, 0x6090F0)))                      # 75 icon
    table_file('s0', s)
    table_file('i0', i)


# ---- levels
GROUPS = [27, 26, 32, 25]


def tilings(cells, pieces, limit):
    """every placement of the piece types on the board cells (a set of (c, r)), up to limit."""
    found = []
    free = set(cells)

    def go(remaining, placed):
        if len(found) > limit:
            return
        if not free:
            found.append(sorted(placed))
            return
        c0, r0 = min(free, key=lambda p: (p[1], p[0]))
        for t in sorted(set(remaining)):
            w, h = SHAPES[t % len(SHAPES)]
            part = {(c0 + x, r0 + y) for x in range(w) for y in range(h)}
            if part <= free:
                free.difference_update(part)
                rest = list(remaining); rest.remove(t)
                go(rest, placed + [(t, r0 * 12 + c0)])
                free.update(part)
    go(list(pieces), [])
    return found


def level(rng, size):
    types = [t for t in range(28) if t not in (21, 23)]
    while True:
        cols, rows = rng.randint(2, 3 + size), rng.randint(2, 2 + size // 2)
        free = {(c, r) for c in range(cols) for r in range(rows)}
        pieces, cells = [], set(free)
        ok = True
        while free:
            c0, r0 = min(free, key=lambda p: (p[1], p[0]))
            options = [t for t in types if {(c0 + x, r0 + y) for x in range(SHAPES[t % 9][0]) for y in range(SHAPES[t % 9][1])} <= free]
            if not options:
                ok = False
                break
            t = rng.choice(options)
            w, h = SHAPES[t % 9]
            free -= {(c0 + x, r0 + y) for x in range(w) for y in range(h)}
            pieces.append(t)
        if not ok or len(pieces) < 2:
            continue
        found = tilings(cells, pieces, 7)
        if 1 <= len(found) <= 7:
            return cols, rows, cells, pieces, found


def levels():
    rng = random.Random(7)
    n = 0
    for g, count in enumerate(GROUPS):
        records = []
        for k in range(count):
            cols, rows, cells, pieces, found = level(rng, 1 + g)
            rec = [len(pieces), 0, 0, (cols - 1) * 17, rows * 17, len(found)]
            for r in range(rows):
                mask = sum(1 << c for c in range(cols) if (c, r) in cells)
                rec += [mask >> 8, mask & 0xFF]
            for variant in found:
                for t, cell in variant:
                    rec += [t, cell]
            records.append(bytes(rec))
            n += 1
        table_file('p%d0' % (g + 1), records)


# ---- texts
TEXTS = {
    0: '', 1: 'Paused\nPress 5 to go on', 2: 'Fill the Board',
    9: 'Up', 10: 'Down', 11: 'Left', 12: 'Right', 13: 'Fire', 24: '-', 86: 'OK',
    26: 'Yes', 27: 'No', 28: 'Please turn the screen to landscape', 29: 'Options', 30: 'Exit', 31: 'Select', 32: 'Back',
    33: 'Sound', 35: 'Language', 37: 'Leave the game?', 38: 'Exit the game?', 39: 'Are you sure?',
    40: 'On', 41: 'Off', 42: 'Music', 43: 'Effects', 44: 'Music and effects', 45: 'Loading...',
    46: 'Resume', 48: 'Easy', 49: 'Medium', 50: 'Hard', 51: 'Expert',
    58: 'Guest', 59: 'Play', 60: 'Change profile', 63: 'About', 64: 'Help', 65: 'Statistics', 66: 'Profile',
    68: 'Theme', 69: 'Day', 70: 'Night', 71: 'Manage profiles', 72: 'Reset this profile?', 74: 'Delete this profile?',
    75: 'This name is taken.\nPress back and pick another.', 78: 'Retry', 80: 'Quit level', 81: 'Delete profile',
    82: 'Reset profile', 88: 'Solved', 90: 'Locked', 91: 'Level groups', 92: 'Solutions', 93: 'Found',
    94: 'Not solved yet', 95: 'Locked', 96: 'Levels', 97: 'Solutions', 98: 'Plays', 99: 'Play time',
    100: 'Pause', 101: 'Solved!', 108: 'Welcome', 109: 'Quit this level?', 110: 'Enter your name',
    111: 'How to play', 112: 'Controls', 113: 'Statistics',
    114: 'Fill the board with all the pieces.\n\nThe piece you hold follows the arrow keys. Fire drops it where '
         'all its cells are free board cells. Fire on a placed piece takes it back.\n\n* or # picks another '
         'piece from the tray.\n\nA level is solved when the board is covered. Most levels have more than one '
         'solution: find them all.\n\nEach solved level opens the next one of its group. A group full of open '
         'levels opens four levels of the next group.\n\nThe right softkey pauses the game: resume, retry, '
         'options, help or quit.\n\nKeys:\n'
         '2 or up: up\n8 or down: down\n4 or left: left\n6 or right: right\n5 or fire: drop, take back\n'
         '* or #: next piece\nRight softkey: pause\n\nThe statistics count the levels and solutions you found, your plays and your play time.',
    116: 'Keys:\n\u00ff\x01\n\u00ff\x02\n\u00ff\x03\n\u00ff\x04\n\u00ff\x05\n\u00ff\x06 \u00ff\x07 - next piece',
    117: 'The statistics count solved levels, solutions found, plays and play time of the profile.',
    118: 'Options: the theme, the twitch of the lines, sound, profile and language.',
    125: 'Select', 250: 'Restart this level?',
    262: 'Fill the Board\nVersion \u00ff\x0b', 322: 'Twitch', 347: 'Paused', 370: 'Fill the Board', 371: 'More games',
}
for lvl in range(110):
    TEXTS[134 + lvl] = 'Level %d' % (lvl + 1)

# the second language: the same ids, in German
TEXTS_DE = {
    0: '', 1: 'Pause\nWeiter mit 5', 2: 'F\u00fclle das Brett',
    9: 'Hoch', 10: 'Runter', 11: 'Links', 12: 'Rechts', 13: 'Feuer', 24: '-', 86: 'OK',
    26: 'Ja', 27: 'Nein', 28: 'Bitte dreh den Bildschirm ins Querformat', 29: 'Optionen', 30: 'Beenden', 31: 'W\u00e4hlen',
    32: 'Zur\u00fcck', 33: 'Ton', 35: 'Sprache', 37: 'Das Spiel verlassen?', 38: 'Das Spiel beenden?', 39: 'Bist du sicher?',
    40: 'An', 41: 'Aus', 42: 'Musik', 43: 'Effekte', 44: 'Musik und Effekte', 45: 'L\u00e4dt...',
    46: 'Weiter', 48: 'Leicht', 49: 'Mittel', 50: 'Schwer', 51: 'Experte',
    58: 'Gast', 59: 'Spielen', 60: 'Profil wechseln', 63: 'Info', 64: 'Hilfe', 65: 'Statistik', 66: 'Profil',
    68: 'Design', 69: 'Tag', 70: 'Nacht', 71: 'Profile verwalten', 72: 'Dieses Profil zur\u00fccksetzen?',
    74: 'Dieses Profil l\u00f6schen?', 75: 'Dieser Name ist vergeben.\nDr\u00fcck Zur\u00fcck und w\u00e4hl einen anderen.',
    78: 'Neu starten', 80: 'Stufe verlassen', 81: 'Profil l\u00f6schen', 82: 'Profil zur\u00fccksetzen', 88: 'Gel\u00f6st',
    90: 'Gesperrt', 91: 'Stufengruppen', 92: 'L\u00f6sungen', 93: 'Gefunden', 94: 'Noch nicht gel\u00f6st', 95: 'Gesperrt',
    96: 'Stufen', 97: 'L\u00f6sungen', 98: 'Spiele', 99: 'Spielzeit',
    100: 'Pause', 101: 'Gel\u00f6st!', 108: 'Willkommen', 109: 'Diese Stufe verlassen?', 110: 'Gib deinen Namen ein',
    111: 'So wird gespielt', 112: 'Steuerung', 113: 'Statistik',
    114: 'F\u00fclle das Brett mit allen Teilen.\n\nDas Teil in deiner Hand folgt den Pfeiltasten. Feuer legt es ab, wo '
         'alle seine Felder freie Felder des Bretts sind. Feuer auf einem gelegten Teil nimmt es zur\u00fcck.\n\n* oder # '
         'nimmt ein anderes Teil aus der Ablage.\n\nEine Stufe ist gel\u00f6st, wenn das Brett bedeckt ist. Die meisten '
         'Stufen haben mehr als eine L\u00f6sung: finde sie alle.\n\nJede gel\u00f6ste Stufe \u00f6ffnet die n\u00e4chste '
         'ihrer Gruppe. Eine Gruppe voller offener Stufen \u00f6ffnet vier Stufen der n\u00e4chsten Gruppe.\n\nDie rechte '
         'Softtaste h\u00e4lt das Spiel an: weiter, neu starten, Optionen, Hilfe oder verlassen.\n\nTasten:\n'
         '2 oder hoch: hoch\n8 oder runter: runter\n4 oder links: links\n6 oder rechts: rechts\n'
         '5 oder Feuer: ablegen, zur\u00fccknehmen\n* oder #: n\u00e4chstes Teil\nRechte Softtaste: Pause\n\n'
         'Die Statistik z\u00e4hlt die Stufen und L\u00f6sungen, die du gefunden hast, deine Spiele und deine Spielzeit.',
    116: 'Tasten:\n\u00ff\x01\n\u00ff\x02\n\u00ff\x03\n\u00ff\x04\n\u00ff\x05\n\u00ff\x06 \u00ff\x07 - n\u00e4chstes Teil',
    117: 'Die Statistik z\u00e4hlt gel\u00f6ste Stufen, gefundene L\u00f6sungen, Spiele und Spielzeit des Profils.',
    118: 'Optionen: das Design, das Zittern der Linien, Ton, Profil und Sprache.',
    125: 'W\u00e4hlen', 250: 'Diese Stufe neu starten?',
    262: 'F\u00fclle das Brett\nVersion \u00ff\x0b', 322: 'Zittern', 347: 'Pausiert', 370: 'F\u00fclle das Brett',
    371: 'Weitere Spiele',
}
for lvl in range(110):
    TEXTS_DE[134 + lvl] = 'Stufe %d' % (lvl + 1)


def encode(text):
    out = []
    it = iter(text)
    for ch in it:
        if ch == '\u00ff':
            out += [255, ord(next(it))]
        elif ch == '\n':
            out.append(254)
        else:
            out.append(CHARS.index(ch))
    return out


def texts():
    # I: the count of languages, the highest key, then each key and its name
    languages = [(0, 'English', TEXTS), (1, 'Deutsch', TEXTS_DE)]
    index = bytes([len(languages), len(languages) - 1])
    for key, name, table in languages:
        with open(OUT + 'PACK%d_0' % key, 'wb') as f:
            f.write(struct.pack('>hh', 0, 376))
            for i in range(376):
                codes = encode(table.get(i, ''))
                f.write(struct.pack('>h', len(codes)) + bytes(codes))
        index += bytes([key]) + struct.pack('>H', len(name.encode())) + name.encode()
    with open(OUT + 'I', 'wb') as f:
        f.write(index)


# ---- music: a short MIDI loop, format 0
def music():
    def var(n):
        out = [n & 0x7F]
        while n > 0x7F:
            n >>= 7
            out.insert(0, 0x80 | n & 0x7F)
        return bytes(out)
    events = b'\x00\xff\x51\x03\x07\xa1\x20\x00\xc0\x00'
    for note in [60, 64, 67, 72, 67, 64]:
        events += b'\x00' + bytes([0x90, note, 80]) + var(240) + bytes([0x80, note, 0])
    events += b'\x00\xff\x2f\x00'
    with open(OUT + 'a0', 'wb') as f:
        f.write(b'MThd' + struct.pack('>IHHH', 6, 0, 1, 480) + b'MTrk' + struct.pack('>I', len(events)) + events)


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    font()
    sprites_and_images()
    levels()
    texts()
    music()
