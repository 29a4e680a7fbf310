#!/usr/bin/env python3
"""Writes the game's resource files (placeholders) into src/main/resources.

Formats follow the readers: FlagTable (chunk directory /h, chunk files, image sets),
GameUi (fonts, palettes, sprite sets, level map), ResourceReader (/res/data*.res),
GameBase.getWord (/res/wrdat.res), GameData.loadHeader (entry 75).
Run: python3 tools/make_resources.py
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

TEXT_COUNT = 200        # text ids 0..199 in /res/data.res
TEXT_LINES = {0: 3, 11: 30}   # id -> lines (split at U+00B6) where code indexes more: 0 pause (0) + loading (2), 11 level HUD
TEXT_LINES.update({31: 2, 32: 3, 33: 2, 34: 9, 35: 7, 36: 3, 41: 4, 44: 4, 45: 8, 46: 3, 47: 2, 48: 2, 49: 30})  # menu screens 30 + stage: labels index lines
TEXT_LINES.update({37: 6, 50: 27, 51: 4, 57: 4, 58: 2, 59: 2, 60: 2})   # score 7, level result 20 (labels up to line 26), text page 21, pause menu 27 and its screens 28-30
TEXT_LINES.update({38: 40, 39: 40, 40: 40, 42: 12})   # help pages 8-10 (text box from line 1), about 12 (pages end at '$')
TEXT_TOKENS = {38: '~1', 42: '~1 ~2'}   # text id -> tokens appended to its first line (replaceLine fills them)
TEXT_PREFIX = {(42, 4): '$', (42, 8): '$'}   # (text id, line) -> prefix: about page breaks
MUSIC_ID, EFFECT_ID = 127, 128   # sound ids: /res/data1.res (MIDI), /res/data2.res (WAV)
MAP_COLS, MAP_ROWS, TILE = 20, 20, 24   # every level: 480x480 pixels of one blank tile
def cell(tag, cx, cy, cw=1, ch=1):
    return (tag, cx * TILE, cy * TILE, cw * TILE, ch * TILE)
# Level regions (GameData's level load reads them by category 0xe000 and code 0x1fff). One road
# along row 10 (route nodes, codes 1-15: 2 = east only, 4 = west only, 6 = east+west); enemies
# enter at the spawn point (0x4000 + bit 0x1000, direction 3 = west) on the right, off the first
# screen, walk to a free place of zone group 0 (code 18, the queue), and leave along the road to
# the exit point (code 16) on the left; zone group 1 (code 19) is where the in-level menu sends
# them. Each zone lies on the road and holds its approach point (code 0, where the walk ends) and
# touches its door (code 17). The player (0x8000, type 0) starts on the queue's place, where the
# enemy stops and can be taken (fire opens the in-level menu). Cells the floor
# region does not cover stay blocked (mask 1).
LEVEL_OBJECTS = [
    cell(0x0000, 0, 0, MAP_COLS, MAP_ROWS),        # tag 0: floor (GameUi.buildMask's mask 0, walkable)
    cell(0x5000 | 3 << 9, 18, 10),                 # spawn point of the enemies, facing west
    cell(0x6000 | 32, 18, 10),                     # code 32: entry point
    cell(0x6000 | 16, 1, 10),                      # code 16: exit point (planPath target)
    cell(0x6000 | 4, 18, 10),                      # route node: west only
] + [cell(0x6000 | 6, x, 10) for x in (5, 10, 14)] + [   # route nodes: east+west
    cell(0x6000 | 2, 1, 10),                       # route node: east only
    cell(0x6000 | 18, 13, 10, 3, 1),               # zone, group 0 (the queue)
    cell(0x6000 | 0, 14, 10),                      # its approach point
    cell(0x6000 | 17, 14, 11),                     # its door
    cell(0x6000 | 19, 4, 10, 3, 1),                # zone, group 1
    cell(0x6000 | 0, 5, 10),                       # its approach point
    cell(0x6000 | 17, 5, 11),                      # its door
    cell(0x8000, 14, 10),                          # the player's start: the queue's place
]
# Level 1 (map 182): the same, but its road has nodes at cells 8 and 11 in place of cell 10, and
# between zone group 1 and the queue lie zone group 2 (code 20, zoneRecords record 2: screen 31)
# on cells 7-9 and zone group 3 (code 22, record 3: screen 32) on cells 10-12.
LEVEL1_OBJECTS = [o for o in LEVEL_OBJECTS if o != cell(0x6000 | 6, 10, 10)] + [
    cell(0x6000 | 6, 8, 10),                       # route nodes: east+west
    cell(0x6000 | 6, 11, 10),
    cell(0x6000 | 20, 7, 10, 3, 1),                # zone, group 2
    cell(0x6000 | 0, 8, 10),                       # its approach point
    cell(0x6000 | 17, 8, 11),                      # its door
    cell(0x6000 | 22, 10, 10, 3, 1),               # zone, group 3
    cell(0x6000 | 0, 11, 10),                      # its approach point
    cell(0x6000 | 17, 11, 11),                     # its door
]
MULTI_FRAME = {75: 4, 110: 4, 134: 2}   # animations stepped through: the in-level menu's items (frames 0-3), a blink
ONE_SHOT = (99, 123)    # the in-level menu panels' opening animations (PaletteData.actionTable rows 7-10)
ANIMS = 160             # animations per sprite set (the code selects up to 134)


def u8(v): return struct.pack('<B', v & 0xff)
def u16(v): return struct.pack('<H', v & 0xffff)
def u32(v): return struct.pack('<I', v & 0xffffffff)


# ---- PNG: one colour, 8-bit indexed, PLTE right after IHDR (FlagTable.recolor patches it) ----
def png(w, h, rgb):
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    raw = b''.join(b'\0' + b'\0' * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', bytes(rgb))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def image_set(p):
    # u32 count, u32 slot mask (bit 0: the single image goes to slot 0), count+1 bounds, the PNGs
    return u32(1) + u32(1) + u32(0) + u32(len(p)) + p


# ---- chunk container: u32 N, N+1 absolute LE offsets, data ----
def container(entries):
    off = 4 + 4 * (len(entries) + 1)
    table = [off]
    for e in entries:
        off += len(e)
        table.append(off)
    return u32(len(entries)) + b''.join(u32(o) for o in table) + b''.join(entries)


def font_glyphs(w, h, line_height):
    # u32 skipped, 2 bytes (byte 1 bit 4: 16-bit rects), 1 rect (halves), header (line height,
    # gaps, baseline, descent: MainApp overwrites all but the line height), 256 x (rect, advance)
    rects = u16(0) + u16(0) + u16(w // 2) + u16(h // 2)
    header = u8(0) + u8(line_height) + u8(1) + u8(0) + u8(0) + u8(0)
    glyphs = b''.join(u16(0) + u16(w if c > 32 else 0) for c in range(256))
    return u32(0) + u8(0) + u8(4) + u8(1) + rects + header + glyphs


def palette(colors):
    return u32(0) + b''.join(bytes(c) for c in colors)


def frame_data(w, h):
    # u32 skipped, 3 header bytes (byte 1 bit 4 clear: 8-bit rects), rect 0 in halves
    return u32(0) + u8(0) + u8(0) + u8(1) + u8(0) + u8(0) + u8(w // 2) + u8(h // 2)


def sprite_set(image_ref, frame_ref, frames={}):
    # u16 ref count, (u16 image ref, u16 frame-data ref); ANIMS headers (loop, 1 sequence, offset
    # of the shared frame from the header); the frame: no flags, 1 part, no vertices or anchors;
    # the part (ref record at 2: posA 0, posB 2; no offset; rect 0; layer 0); 2 spare bytes; then
    # 768 zero bytes: GameUi.readPackedPoint reads frame sub of an animation without clamping it to
    # the animation's frame count (the level's blink, animation 134 frame 1, and animation 0 frame
    # 18), so its offset comes from the next headers and may point past the shared frame; a zero
    # byte there has no point flag and reads as no offset.
    refs = u16(1) + u16(image_ref) + u16(frame_ref)
    frame_at = 6 + 4 * ANIMS
    heads = bytearray(b''.join(u8(1) + u8(1) + u16(frame_at - (6 + 4 * a)) for a in range(ANIMS)))
    for a, n in MULTI_FRAME.items():   # frame offsets run on over the next headers, as the readers index them
        heads[4 * a:4 * a + 2 + 2 * n] = u8(1) + u8(n) + u16(frame_at - (6 + 4 * a)) * n
    for a in ONE_SHOT:                 # loop bit clear: the animation ends (Animator flags bit 0)
        heads[4 * a] = 0
    frame = u8(0) + u8(1) + u8(0) + u8(0) + u16(0) + u16(2) + u8(0) + u8(0) + u8(0) + u8(0) + u8(0)
    at = len(refs) + len(heads) + len(frame) + 2 + 768
    for a, f in sorted(frames.items()):   # animations with a frame of their own, after the rest
        heads[4 * a + 2:4 * a + 4] = u16(at - (6 + 4 * a))
        at += len(f)
    return refs + bytes(heads) + frame + u16(0) + b'\0' * 768 + b''.join(f for a, f in sorted(frames.items()))


def vertex(x, y, w, h, follow=0):
    # flags (1: x negative, 2: y negative, 4: x follows the frame's motion), |x|, |y|, w/2, h/2
    return u8((x < 0) | (y < 0) << 1 | follow << 2) + u8(abs(x)) + u8(abs(y)) + u8(w // 2) + u8(h // 2)


def frame_with(vertices, motion=b''):
    # flags (4: vertex table, 2: motion record), 1 part (as in the shared frame), the vertices, no
    # anchors, then the motion record (duration, tick, dx, dy per tick)
    part = u16(0) + u16(2) + u8(0) + u8(0) + u8(0) + u8(0) + u8(0)
    return u8(4 | (2 if motion else 0)) + u8(1) + u8(len(vertices)) + u8(0) + part + b''.join(vertices) + motion


def level_map(blob_id, sheet_id, objects):
    # 'GMYL' header: flags 0, 1 layer, 1 tile ref; one 'RYAL' layer (sheet with 1 palette ref:
    # atlas 1 tile wide, palette -1 = none; offset 0,0; anchor 0) holding an 'ENOZ' region list;
    # then ' DNE'. Regions: tag, x/2, y/2, w/2, h/2 (s16).
    zone = u32(1515146821) + u32(9 + 10 * len(objects)) + u8(len(objects)) + b''.join(
        struct.pack('<H4h', t, x // 2, y // 2, w // 2, h // 2) for t, x, y, w, h in objects)
    body = u8(2) + u16(blob_id) + u8(sheet_id) + u8(1) + u16(1) + u16(0) + u16(0xffff) + u16(0) + u16(0) + u8(0)
    layer = u32(1279351122) + u32(8 + len(body) + len(zone)) + body + zone
    return u32(1280920903) + u32(0) + u8(0) + u8(1) + u8(1) + layer + u32(1162757152)


def map_blob(cols, rows, tile):
    # 'YALP' tile map: cols, rows, no attribute bits, no layer flags, tile size, 1 byte, cells (tile - 1)
    return u32(1347174745) + u32(0) + bytes([cols, rows, 0, 0, tile, tile, 0]) + b'\0' * (cols * rows)


def save_header(header_count, flag_count, item_count, event_count):
    bits = format(header_count, '08b') + format(flag_count, '016b') + format(item_count, '016b') + format(event_count, '016b')
    bits += '0' * (-len(bits) % 8)
    return bytes(int(bits[i:i + 8], 2) for i in range(0, len(bits), 8)) + b'\0' * (4 * header_count)


# ---- /res/data*.res: s32, 31 bytes, s32 base, s32 absolute offsets (BE), entries ----
def res_file(base, entries):
    off = 4 + 31 + 4 + 4 * len(entries)
    table = b''
    for e in entries:
        table += struct.pack('>i', off)
        off += len(e)
    return struct.pack('>i', 0) + b'\0' * 31 + struct.pack('>i', base) + table + b''.join(entries)


def utf(s):
    b = s.encode('utf-8')   # plain ASCII and U+00B6 only; Java's modified UTF-8 agrees on these
    return struct.pack('>H', len(b)) + b


def text(i):
    # "T<i>" (plus its tokens), then "T<i>.1", "T<i>.2"... as further lines
    first = ('T%d %s' % (i, TEXT_TOKENS[i])) if i in TEXT_TOKENS else 'T%d' % i
    return '\u00b6'.join([first] + [TEXT_PREFIX.get((i, k), '') + 'T%d.%d' % (i, k) for k in range(1, TEXT_LINES.get(i, 1))])


def midi():
    track = (b'\x00\xc0\x00' b'\x00\x90\x3c\x40' b'\x60\x80\x3c\x40' b'\x00\xff\x2f\x00')
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def wav():
    data = bytes(0x90 if (i // 8) % 2 else 0x70 for i in range(800))   # 0.1 s square tone, 8 kHz 8-bit mono
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    return (b'RIFF' + struct.pack('<I', 4 + 8 + len(fmt) + 8 + len(data)) + b'WAVE'
            + b'fmt ' + struct.pack('<I', len(fmt)) + fmt + b'data' + struct.pack('<I', len(data)) + data)


def write(path, data):
    p = os.path.join(OUT, path.lstrip('/'))
    os.makedirs(os.path.dirname(p), exist_ok=True)
    with open(p, 'wb') as f:
        f.write(data)


GREY, WHITE, YELLOW = (96, 96, 96), (255, 255, 255), (255, 220, 0)

# Ids (as the code numbers them): 0..74 sprite sets, 75 save header (chunk /a);
# 76..180 image sets (chunk /i; sprite image ref n is id 76 + n, fonts 95-97);
# 181..204 level maps (level + 181), 205.. frame data (ref n is id 205 + n), 215-217 glyph
# tables, 337 font palette, 338 map blob (chunk /b).
a = [sprite_set(0, 0) for _ in range(75)] + [save_header(24, 127, 8, 8)]
# Set 73, the board of screen 32 (GameData.handleStateChange 32, handlePointerEvent): animation 0
# has five target boxes 20 px wide, 10 px apart, around the board's point; animation 11 has the
# pointer, a 2x10 box that moves 2 px a tick from x -80 and starts again after 80 ticks.
a[73] = sprite_set(0, 0, {0: frame_with([vertex(x, -30, 20, 20) for x in (-70, -40, -10, 20, 50)]),
                          11: frame_with([vertex(-80, -25, 2, 10, 1)], u8(80) + u8(1) + u8(2) + u8(0))})
images = {i: image_set(png(24, 24, GREY)) for i in range(76, 181)}
images[76] = image_set(png(16, 16, WHITE))                  # sprite sheet of every sprite set
images[77] = image_set(png(24, 24, (40, 120, 40)))          # tile sheet of the level map
for i in (95, 96, 97):
    images[i] = image_set(png(8, 12, WHITE))                # fonts
b = {i: b'' for i in range(181, 339)}
b[205] = frame_data(16, 16)
for i in (215, 216, 217):
    b[i] = font_glyphs(8, 12, 12)
b[338] = map_blob(MAP_COLS, MAP_ROWS, TILE)
for i in range(181, 205):
    b[i] = level_map(338, 77, LEVEL1_OBJECTS if i == 182 else LEVEL_OBJECTS)
b[337] = palette([YELLOW] + [WHITE] * 15)

# /h: 3-byte records (u16 first id, type char); N entries give N+1 scanned records, so the last
# entry holds two records, the last being the sentinel that lets ids of chunk /b resolve.
write('/h', container([u16(0) + b'a', u16(76) + b'i', u16(181) + b'b' + u16(0xffff) + b'z']))
write('/a', container(a))
write('/i', container([images[i] for i in sorted(images)]))
write('/b', container([b[i] for i in sorted(b)]))
write('/res/data.res', res_file(0, [utf(text(i)) for i in range(TEXT_COUNT)]))
write('/res/data%d.res' % (MUSIC_ID - 126), res_file(MUSIC_ID, [struct.pack('>i', len(midi())) + midi()]))
write('/res/data%d.res' % (EFFECT_ID - 126), res_file(EFFECT_ID, [struct.pack('>i', len(wav())) + wav()]))
write('/res/wrdat.res', b'\0' * 68)
# more-games settings for hosts without the JAD/manifest properties (those win when present)
write('/GMG/gmg.txt', ''.join('%s: %s\n' % kv for kv in [('GMG-Modes', 'On')] + [
    ('GMG-URL' + ('%d' % i if i else ''), 'http://127.0.0.1/gmg/%d' % (i + 1)) for i in range(4)] + [('GMG-BGCOLOR', '000000')]).encode())
for lang in (1, 2):                       # more-games pictures, one per link page (stages 22-25), per language
    for page in 'abcd':
        write('/GMG/l%d/%s.png' % (lang, page), png(64, 48, GREY))
