#!/usr/bin/env python3
"""Builds the game's resource packs from the readable sources beside this script.

Usage: build.py OUTDIR. Writes OUTDIR/EN (texts), OUTDIR/7 (GUI layouts), OUTDIR/6 (tables), OUTDIR/4 (sounds) and
OUTDIR/1 (sprites), and OUTDIR/0, the empty pack the sound start opens before the sounds. A pack is: u16 LE count (= entries + 1), count s32 LE offsets from the first byte after the table
(the last one is the total size), then the entries (GameLoopBase.openStream / selectEntry).
"""
import os
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))


def pack(entries):
    offsets, pos = [], 0
    for e in entries:
        offsets.append(pos)
        pos += len(e)
    offsets.append(pos)
    return struct.pack('<H', len(offsets)) + struct.pack('<%di' % len(offsets), *offsets) + b''.join(entries)


def lines(name):
    with open(os.path.join(HERE, name), encoding='utf-8') as f:
        for line in f:
            line = line.rstrip('\n')
            if line.strip() and not line.startswith('#'):
                yield line


def texts():
    """TextCache.readTextPack: u8 pack, s32 count, count s32 end offsets, UTF-8 bytes."""
    count, text = [0] * 7, [dict() for _ in range(7)]
    for line in lines('text.txt'):
        word = line.split(' ', 4)
        if word[0] == 'count':
            count[int(word[1])] = int(word[2])
        elif word[0] == 'range':
            p, first, n = int(word[1]), int(word[2]), int(word[3])
            for i in range(n):
                text[p].setdefault(first + i, word[4].replace('%d', str(i + 1)))
        else:
            key, s = line.split(' ', 1)
            p, i = map(int, key.split('.'))
            text[p][i] = s.replace('\\n', '\n')
    entries = []
    for p in range(7):
        n = max([count[p]] + [i + 1 for i in text[p]])
        data = [text[p].get(i, '[%d.%d]' % (p, i)).encode('utf-8') for i in range(n)]
        ends, pos = [], 0
        for d in data:
            pos += len(d)
            ends.append(pos)
        entries.append(struct.pack('<Bi', p, n) + struct.pack('<%di' % n, *ends) + b''.join(data))
    return pack(entries)


# Button frames of sprite 1 by size class: normal, active, selected, disabled
BUTTON_FRAMES = (0, 4, 8)


def item(kind, x, y, a=0, b=0, t=-1, m=0):
    """One layout element: type, 0, x, y, n, then n fields [5..4+n] (GuiElements.loadLayerData)."""
    if kind == 'B':
        f = BUTTON_FRAMES[a]
        typ, fields = 6, [m or 1, f, 0, f + 1, 0, f + 2, 0, f + 3, 0, 0 if t == 1 else 1] + [0] * 9 + [b]
    elif kind == 'T':
        typ, fields = 2, [a, b, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, t, 1 - m]
    elif kind == 'G':
        typ, fields = 1, [a, b, -1, 0, 0, 1, 0, 0]
    elif kind == 'S':
        typ, fields = 101, [a, b, 1, 0, 0, 0, t, 0, 0, 0, m, 0, 0, 0, 0, 0, 0, 0, 0]
    elif kind == 'P':
        typ, fields = 5, [a, b, 1, 0, 255, 0x18, 0x28, 0x40, 255, 0x38, 0x50, 0x70]
    elif kind == 'Z':
        typ, fields = 100, [a, b, 1, t, -2, -3]
    else:
        typ, fields = 3, [a, b]
    return struct.pack('<5h', typ, 0, x, y, len(fields)) + struct.pack('<%dh' % len(fields), *fields)


def layouts():
    lay, cur, rows = [dict() for _ in range(67)], None, None
    for line in lines('layers.txt'):
        w = line.split()
        if w[0] == 'L':
            cur, rows = lay[int(w[1])], None
        elif w[0] == 'rows':
            rows = [int(v) for v in w[1:]]
        elif w[0].startswith('+'):
            n, stride, first, x0, dy = rows
            for r in range(n):
                v = [int(s) for s in w[2:]]
                cur[first + r * stride + int(w[0])] = (w[1], v[0] + x0, v[1] + r * dy) + tuple(v[2:])
        else:
            cur[int(w[0])] = (w[1],) + tuple(int(s) for s in w[2:])
    entries = []
    for items in lay:
        blob = []
        for i in range(max(items) + 1 if items else 0):
            blob.append(item(*items.get(i, ('R', 0, 0, 0, 0))))
        entries.append(b''.join(blob))
    return pack(entries)


def array2d(rows):
    """DrawUtil.readArray int[][]: header 0x26 (2-D int, u8 length), rows of 0x22 (int[], s32 elements)."""
    out = struct.pack('<BB', 0x26, len(rows))
    for r in rows:
        out += struct.pack('<BB', 0x22, len(r)) + struct.pack('<%di' % len(r), *r)
    return out


def tables():
    t = {}
    for line in lines('tables.txt'):
        key, vals = line.split(':', 1)
        t[int(key)] = [[int(v) for v in row.split()] for row in vals.split(',')]
    empty = struct.pack('<BB', 0, 0)
    return pack([array2d(t[i]) if i in t else empty for i in range(max(t) + 1)])


def sounds():
    """31 silent WAVs (8 kHz, 8 bit mono, 80 samples)."""
    data = b'\x80' * 80
    wav = b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) \
        + b'data' + struct.pack('<I', len(data)) + data
    return pack([wav] * 31)


# Palettes (ARGB): unmarked sprites take palette 0 = slate and 1..4 = the card colours (setPalette(variant)); sprites
# marked '*' in sprites.txt start at colour 1 (selectPalette(variant - 1)). The card colours 1..4 are blue, green, red and
# yellow, the order in which GuiHandlers.handleMatchEvent names the colour buttons 26..29. Text palettes of the font.
HUES = (0xFF506080, 0xFF2860D0, 0xFF30A048, 0xFFD02828, 0xFFE8C020, 0xFF9040C0, 0xFF20B0B0, 0xFFF08020, 0xFF808080)
TEXT = (0xFFFFFFFF, 0xFF000000, 0xFFFFE040, 0xFFFF4040, 0xFF40E040, 0xFF4080FF, 0xFFC0C0C0, 0xFFFF9020)
# 5x8 glyphs of ASCII 33..126, five column bytes each (bit 0 = top row; rows 2..6 lower case, row 7 descenders)
GLYPHS = bytes.fromhex(
    '00005f0000 0007000700 147f147f14 242a7f2a12 2313086462 3649552250 0005030000 001c224100 0041221c00 082a1c2a08'
    '08083e0808 0050300000 0808080808 0060600000 2010080402 3e5149453e 00427f4000 4261514946 2141454b31 1814127f10'
    '2745454539 3c4a494930 0171090503 3649494936 064949291e 0036360000 0056360000 0008142241 1414141414 4122140800'
    '0201510906 3249794d3e 7e1111117e 7f49494936 3e41414122 7f4141221c 7f49494941 7f09090101 3e4149497a 7f0808087f'
    '00417f4100 2040413f01 7f08142241 7f40404040 7f021c027f 7f0408107f 3e4141413e 7f09090906 3e4151215e 7f09192946'
    '4649494931 01017f0101 3f4040403f 1f2040201f 3f4038403f 6314081463 0708700807 6151494543 007f414100 0204081020'
    '0041417f00 0402010204 4040404040 0001020400 2054545478 7f48444438 3844444420 384444487f 3854545418 087e090102'
    '18a4a4a47c 7f08040478 00447d4000 4080847d00 7f10284400 00417f4000 7c04180478 7c08040478 3844444438 fc24242418'
    '18242424fc 7c08040408 4854545420 043f444020 3c4040207c 1c2040201c 3c4030403c 4428102844 1ca0a0a07c 4464544c44'
    '0008364100 00007f0000 0041360800 0804081008'.replace(' ', ''))


def label(text, scale):
    """A frame label: text in font glyphs scaled up, colour 5 with a colour 3 shadow down right; (w, h, pixels)."""
    cols = b''.join(GLYPHS[(ord(c) - 33) * 5:(ord(c) - 32) * 5].strip(b'\0') + b'\0' if c != ' ' else b'\0\0' for c in text)
    w, h = len(cols) * scale + scale, 9 * scale
    px = bytearray(w * h)
    for x, c in enumerate(cols):
        for y in range(8):
            for dx in range(scale * scale) if c >> y & 1 else ():
                i = (y * scale + dx // scale) * w + x * scale + dx % scale
                px[i], px[i + scale * w + scale] = 5, px[i + scale * w + scale] or 3
    return w, h, bytes(px)


def rows(w, h):
    """Height of the rows a w x h box is drawn in: Sprite.decodeImage takes modules of at most 64000 pixels
    (Settings.pixelBufferSize), so a larger box is rows of one module, without its border."""
    n = 1
    while w * -(-h // n) > 64000:
        n += 1
    return -(-h // n)


def sprite(frames, colours=HUES, glyphs=None, shades=1, labels={}, marks={}, boxes=True):
    """Sprite.load, version 1503, flags 0x10 u16 module sizes, 0x80 u32 data sizes, 0x400 s16 offsets and rects,
    0x1000000 pixel data (8888 palettes, I256 pixels). Frame i of size w x h is one fmodule of an image module filled
    with colour 1 + i % shades (palette shades: normal, light, dark, grey) in a border of colour 5 (none if not boxes),
    its label (labels: frame -> text) in its top left corner and its markers (marks: frame -> [(x, y)], fmodules of a
    0 x 0 marker module, type 0xFD); one animation of one frame per frame. A font (glyphs = pixel blocks) has one frame
    with one fmodule per glyph module and a marker as fmodule 1: the y of fmodule 1 less that of fmodule 0 is the line
    height (Sprite.computeMetrics reads them as markers), here the glyph height less module 0's; text is drawn that
    far below its y less fmodule 0's y (Sprite.drawText), so the glyphs stand that far up, their top at the line's."""
    n = len(frames)
    if glyphs:
        up = glyphs[1][1] - glyphs[0][1]
        mods, pix = [glyphs[0][:2], (0, 0, 'marker')] + [m[:2] for m in glyphs[1:]], [glyphs[0][2], b''] + [m[2] for m in glyphs[1:]]
        fms = [[(0, 0, -up), (1, 0, 0)] + [(i, 0, -up) for i in range(2, len(mods))]]
        pal = [[0, c, 0xFF000000 if c != 0xFF000000 else 0xFFA0A0A0] for c in colours]
    else:
        mods = sorted(set((w, rows(w, h), i % shades) for i, (w, h) in enumerate(frames))) if boxes else []
        fms, pix = [[(mods.index((w, rows(w, h), i % shades)), 0, y) for y in range(0, h, rows(w, h))] if boxes else []
                    for i, (w, h) in enumerate(frames)], []
        for w, h, k in mods:
            edge, mid = b'\5' * w, b'\5' + bytes([1 + k]) * (w - 2) + b'\5'
            pix.append(edge + mid * (h - 2) + edge if w > 1 and h > 1 and (w, h) in frames else bytes([1 + k]) * (w * h))
        for f, text in sorted(labels.items()):
            lw, lh, px = label(text, 2 if len(text) < 3 else 1)
            fms[f].append((len(mods), 3, 3))
            mods.append((lw, lh))
            pix.append(px)
        for f, xy in sorted(marks.items()):
            fms[f] += [(len(mods), x, y) for x, y in xy]
        if marks:
            mods.append((0, 0, 'marker'))
            pix.append(b'')
        pal = [[0, c, c | 0x404040, c >> 1 & 0xFF7F7F7F | 0xFF000000, 0xFF909090, 0xFFF0F0F0] for c in colours]
    out = struct.pack('<HIH', 1503, 0x1000490, len(mods))
    out += b''.join(struct.pack('<BHH', 0xFD if m[2:] == ('marker',) else 0, m[0], m[1]) for m in mods)
    out += struct.pack('<H', sum(map(len, fms))) + b''.join(struct.pack('<BhhB', *m, 0) for f in fms for m in f)
    out += struct.pack('<H', n) + bytes(map(len, fms)) + b''.join(struct.pack('<4h', 0, 0, w, h) for w, h in frames)
    out += struct.pack('<H', n) + b''.join(struct.pack('<BBbbB', f, 1, 0, 0, 0) for f in range(n))
    out += struct.pack('<H', n) + b'\1' * n
    out += struct.pack('<HBB', 0x8888, len(pal), len(pal[0])) + b''.join(struct.pack('<%dI' % len(p), *p) for p in pal)
    return out + struct.pack('<H', 0x5602) + b''.join(struct.pack('<I', len(p)) + p for p in pix)


def blank(frames, hold=1):
    """A blank sprite: no modules; frames of the given sizes (flag 0x400: s16 rects); one animation per frame, showing
    it hold ticks (GameState.animSpeed)."""
    n = len(frames)
    out = struct.pack('<HI', 1503, 0x400) + struct.pack('<HH', 0, 0) + struct.pack('<H', n) + b'\0' * n
    for w, h in frames:
        out += struct.pack('<4h', 0, 0, w, h)
    out += struct.pack('<H', n) + b''.join(struct.pack('<BBbbB', f, hold, 0, 0, 0) for f in range(n))
    return out + struct.pack('<H', n) + b'\1' * n


def font():
    """The GUI font (entry 201) and its char map (entry 202: char -> fmodule of frame 0, Sprite.charIndexMap; 1 is the marker).
    Module 0 is the blank space: its width is the space advance, its height and a glyph's set the line pitch
    (Sprite.computeMetrics). Glyphs are trimmed to their columns plus one for the shadow (colour 2, down right)."""
    glyphs = [(4, 2, bytes(8))]
    for g in range(94):
        cols = GLYPHS[g * 5:g * 5 + 5].strip(b'\0')
        w = len(cols) + 1
        px = bytearray(w * 11)
        for x, c in enumerate(cols):
            for y in range(8):
                if c >> y & 1:
                    px[(y + 1) * w + x] = 1
                    px[(y + 2) * w + x + 1] = px[(y + 2) * w + x + 1] or 2
        glyphs.append((w, 11, bytes(px)))
    return [sprite([(8, 11)], TEXT, glyphs), bytes([0] * 33 + list(range(2, 96)) + [0] * 129)]


def sprites():
    """Entries 0..200: sprite id n; listed ids get boxes ('*': card palette order, '+': four shades, '-': none, '~': a
    see-through white fill), labels ("label id first text ...": frames first, first + 1, ...) and markers ("mark id
    first last x y ..."); others blank, their animations shown "hold id ticks" long."""
    size, labels, marks, holds = {}, {}, {}, {}
    for line in lines('sprites.txt'):
        w = line.split()
        if w[0] == 'label':
            labels.setdefault(int(w[1]), {}).update((int(w[2]) + i, t) for i, t in enumerate(w[3:]))
        elif w[0] == 'hold':
            holds[int(w[1])] = int(w[2])
        elif w[0] == 'mark':
            xy = [(int(x), int(y)) for x, y in zip(w[4::2], w[5::2])]
            marks.setdefault(int(w[1]), {}).update((f, xy) for f in range(int(w[2]), int(w[3]) + 1))
        else:
            size[w[0]] = [(int(w[2]), int(w[3]))] * int(w[1]) + [(int(a), int(b)) for a, b in zip(w[4::2], w[5::2])]
    out = []
    for i in range(201):
        k = [k for k in (str(i), '*%d' % i, '+%d' % i, '-%d' % i, '~%d' % i) if k in size]
        mark = k and k[0][0]
        out.append(sprite(size[k[0]], (0x60FFFFFF,) if mark == '~' else HUES[mark == '*':], None,
                          4 if mark == '+' else 1, labels.get(i, {}), marks.get(i, {}), mark != '-')
                   if k else blank([(16, 16)] * 8, holds.get(i, 1)))
    return pack(out + font())


def main(out):
    os.makedirs(out, exist_ok=True)
    for name, make in (('EN', texts), ('7', layouts), ('6', tables), ('4', sounds), ('1', sprites), ('0', lambda: pack([]))):
        with open(os.path.join(out, name), 'wb') as f:
            f.write(make())


if __name__ == '__main__':
    main(sys.argv[1])
