#!/usr/bin/env python3
"""Swaps two type ids of the app's package in a package that aapt linked, and in its R.txt.

aapt 1 always gives attr the type id 01, while R.java pins array at 7f01xxxx. So the arrays
are linked under a spare type id (res/values/public.xml), and this moves them to 01 and attr
to the spare id: in resources.arsc (type chunks, type names, every reference and bag key),
in every compiled XML file (attribute ids and values), and in R.txt.

Usage: restype.py resources.ap_ R.txt 0x1f 0x01
"""
import re, struct, sys, zipfile

APP = 0x7f
REF_TYPES = (0x01, 0x02, 0x07, 0x08)  # reference, attribute, dynamic reference, dynamic attribute


def swap_id(rid, a, b):
    if rid >> 24 != APP:
        return rid
    t = (rid >> 16) & 0xff
    t = b if t == a else a if t == b else t
    return (APP << 24) | (t << 16) | (rid & 0xffff)


def fix_value(buf, at, a, b):
    """A Res_value at `at`: size u16, res0 u8, dataType u8, data u32."""
    if buf[at + 3] in REF_TYPES:
        struct.pack_into('<I', buf, at + 4, swap_id(struct.unpack_from('<I', buf, at + 4)[0], a, b))


def fix_word(buf, at, a, b):
    struct.pack_into('<I', buf, at, swap_id(struct.unpack_from('<I', buf, at)[0], a, b))


def fix_type_chunk(buf, start, a, b):
    _, header_size, _ = struct.unpack_from('<HHI', buf, start)
    entry_count, entries_start = struct.unpack_from('<II', buf, start + 12)
    flags = buf[start + 9]
    if flags & 0x01:  # sparse: u16 index, u16 offset/4
        offsets = [struct.unpack_from('<H', buf, start + header_size + 4 * i + 2)[0] * 4 for i in range(entry_count)]
    elif flags & 0x02:  # 16-bit offsets
        offsets = [struct.unpack_from('<H', buf, start + header_size + 2 * i)[0] for i in range(entry_count)]
        offsets = [o * 4 if o != 0xffff else 0xffffffff for o in offsets]
    else:
        offsets = list(struct.unpack_from('<%dI' % entry_count, buf, start + header_size))
    for off in offsets:
        if off == 0xffffffff:
            continue
        e = start + entries_start + off
        size, eflags = struct.unpack_from('<HH', buf, e)
        if eflags & 0x0001:  # a bag: parent, count, then (name, value) pairs
            fix_word(buf, e + 8, a, b)
            count = struct.unpack_from('<I', buf, e + 12)[0]
            m = e + size
            for _ in range(count):
                fix_word(buf, m, a, b)
                fix_value(buf, m + 4, a, b)
                m += 12
        elif eflags & 0x0008:  # compact entry: the value is in the entry itself
            continue
        else:
            fix_value(buf, e + size, a, b)


def swap_pool_strings(buf, pool, i, j):
    header_size = struct.unpack_from('<H', buf, pool + 2)[0]
    count = struct.unpack_from('<I', buf, pool + 8)[0]
    while max(i, j) >= count:
        raise SystemExit('type string pool has only %d types' % count)
    oi, oj = pool + header_size + 4 * i, pool + header_size + 4 * j
    vi, vj = struct.unpack_from('<I', buf, oi)[0], struct.unpack_from('<I', buf, oj)[0]
    struct.pack_into('<I', buf, oi, vj)
    struct.pack_into('<I', buf, oj, vi)


def fix_arsc(data, a, b):
    buf = bytearray(data)
    pos = struct.unpack_from('<H', buf, 2)[0]
    while pos < len(buf):
        ctype, header_size, size = struct.unpack_from('<HHI', buf, pos)
        if ctype == 0x0200 and struct.unpack_from('<I', buf, pos + 8)[0] == APP:
            type_strings = struct.unpack_from('<I', buf, pos + 268)[0]
            swap_pool_strings(buf, pos + type_strings, a - 1, b - 1)
            c = pos + header_size
            while c < pos + size:
                ct, _, cs = struct.unpack_from('<HHI', buf, c)
                if ct in (0x0201, 0x0202):
                    tid = buf[c + 8]
                    buf[c + 8] = b if tid == a else a if tid == b else tid
                if ct == 0x0201:
                    fix_type_chunk(buf, c, a, b)
                c += cs
        pos += size
    return bytes(buf)


def fix_xml(data, a, b):
    buf = bytearray(data)
    pos = struct.unpack_from('<H', buf, 2)[0]
    while pos < len(buf):
        ctype, header_size, size = struct.unpack_from('<HHI', buf, pos)
        if ctype == 0x0180:  # resource map: one attribute id per name
            for w in range(pos + header_size, pos + size, 4):
                fix_word(buf, w, a, b)
        elif ctype == 0x0102:  # start element
            ext = pos + header_size
            attr_start, attr_size, attr_count = struct.unpack_from('<HHH', buf, ext + 8)
            for k in range(attr_count):
                fix_value(buf, ext + attr_start + k * attr_size + 12, a, b)
        elif ctype == 0x0104:  # CDATA
            fix_value(buf, pos + header_size + 4, a, b)
        pos += size
    return bytes(buf)


def main(apk, rtxt, a, b):
    a, b = int(a, 16), int(b, 16)
    with zipfile.ZipFile(apk) as z:
        entries = [(info, z.read(info)) for info in z.infolist()]
    with zipfile.ZipFile(apk, 'w') as z:
        for info, data in entries:
            if info.filename == 'resources.arsc':
                data = fix_arsc(data, a, b)
            elif info.filename.endswith('.xml') and data[:4] == b'\x03\x00\x08\x00':
                data = fix_xml(data, a, b)
            z.writestr(info, data)
    text = open(rtxt).read()
    text = re.sub(r'0x7f([0-9a-f]{2})([0-9a-f]{4})',
                  lambda m: '0x%08x' % swap_id(int(m.group(0), 16), a, b), text)
    open(rtxt, 'w').write(text)


if __name__ == '__main__':
    main(*sys.argv[1:])
