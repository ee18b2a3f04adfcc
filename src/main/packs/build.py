#!/usr/bin/env python3
"""Builds the game's resource packs from the readable sources beside this script.

Usage: build.py OUTDIR. Writes OUTDIR/EN (texts), OUTDIR/7 (GUI layouts), OUTDIR/6 (tables), OUTDIR/4 (sounds) and
OUTDIR/1 (sprites). A pack is: u16 LE count (= entries + 1), count s32 LE offsets from the first byte after the table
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
        typ, fields = 6, [1, f, 0, f + 1, 0, f + 2, 0, f + 3, 0, 1] + [0] * 9 + [t]
    elif kind == 'T':
        typ, fields = 2, [a, b, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, t, 1]
    elif kind == 'G':
        typ, fields = 1, [a, b, -1, 0, 0, 1, 0, 0]
    elif kind == 'S':
        typ, fields = 101, [a, b, 1, 0, 0, 0, t, 0, 0, 0, m, 0, 0, 0, 0, 0, 0, 0, 0]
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


def sprite(frames):
    """A blank sprite (Sprite.load, version 1503): no modules; frames of the given sizes (flag 0x400: s16 rects);
    one animation of one frame per frame."""
    n = len(frames)
    out = struct.pack('<HI', 1503, 0x400) + struct.pack('<HH', 0, 0) + struct.pack('<H', n) + b'\0' * n
    for w, h in frames:
        out += struct.pack('<4h', 0, 0, w, h)
    out += struct.pack('<H', n) + b''.join(struct.pack('<BBbbB', f, 1, 0, 0, 0) for f in range(n))
    return out + struct.pack('<H', n) + b'\1' * n


def sprites():
    size = {}
    for line in lines('sprites.txt'):
        w = [int(v) for v in line.split()]
        size[w[0]] = [(w[2], w[3])] * w[1] + [tuple(w[i:i + 2]) for i in range(4, len(w), 2)]
    return pack([sprite(size.get(i, [(16, 16)] * 8)) for i in range(201)])


def main(out):
    os.makedirs(out, exist_ok=True)
    for name, make in (('EN', texts), ('7', layouts), ('6', tables), ('4', sounds), ('1', sprites)):
        with open(os.path.join(out, name), 'wb') as f:
            f.write(make())


if __name__ == '__main__':
    main(sys.argv[1])
