#!/usr/bin/env python3
"""Packs the game's resource tables (the /dat and /map files).

Table layout, as GameScreen.loadTable and loadResource read it: a signed count byte; per entry a
name-length byte, the name bytes, a signed big-endian short offset from the file start and a
signed short length; then the blocks back to back in table order.

  respack.py pack OUT DIR     pack every file of DIR, in name order, as entries named by the file
                              names; a file ending in .map.json is first compiled to map bytes and
                              its entry is named without that ending

A .map.json file holds the layout that TileMap.loadMap reads:
  {"index": 0, "imageCount": 6, "sheets": [[0, [0, 1, 2, 3]]],
   "animOffset": 4, "anims": [[0, 2, 256]], "ground": 0,
   "tiles": ["0 0 1 o2", ...], "flags": ["0 0 1 0", ...]}
tiles and flags are given row by row, one string a row, and stored column by column; a tile
written oN is overlay N drawn over the ground tile. sheets lists [png number, [tile index in that
sheet, ...]]; anims lists [first slot, frame count, delay].
"""
import json, os, struct, sys


def compile_map(m):
    rows = [r.split() for r in m["tiles"]]
    flags = [[int(v) for v in r.split()] for r in m["flags"]]
    h, w = len(rows), len(rows[0])
    out = bytearray(struct.pack(">bbbbb", m["index"], w, h, m["imageCount"], len(m["sheets"])))
    for png, tiles in m["sheets"]:
        out += struct.pack(">bb", png, len(tiles)) + bytes(tiles)
    out += struct.pack(">bb", len(m.get("anims", [])), m.get("animOffset", 0))
    for start, length, delay in m.get("anims", []):
        out += struct.pack(">bb", start, length) + struct.pack("<H", delay)
    out += struct.pack(">b", m["ground"])
    for x in range(w):
        for y in range(h):
            t = rows[y][x]
            out += struct.pack(">b", int(t[1:]) - 128 if t.startswith("o") else int(t))
    for x in range(w):
        for y in range(h):
            out += struct.pack(">b", flags[y][x])
    return bytes(out)


def pack(out, folder):
    entries = []
    for f in sorted(os.listdir(folder)):
        with open(os.path.join(folder, f), "rb") as fh:
            data = fh.read()
        if f.endswith(".map.json"):
            f, data = f[:-len(".map.json")], compile_map(json.loads(data))
        entries.append((f.encode("ascii"), data))
    offset = 1 + sum(1 + len(n) + 4 for n, _ in entries)
    head, body = bytearray(struct.pack(">b", len(entries))), bytearray()
    for name, data in entries:
        head += struct.pack(">b", len(name)) + name + struct.pack(">hh", offset, len(data))
        body += data
        offset += len(data)
    with open(out, "wb") as fh:
        fh.write(head + body)


if __name__ == "__main__":
    if len(sys.argv) == 4 and sys.argv[1] == "pack":
        pack(sys.argv[2], sys.argv[3])
    else:
        sys.exit(__doc__)
