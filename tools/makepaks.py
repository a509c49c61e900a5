#!/usr/bin/env python3
# Writes the game's data packs and images into src/main/resources/ from the readable sources in
# src/main/packs/ (texts, table map) and the data below. Run: cd /work/main && python3 tools/makepaks.py
# The byte layouts follow the readers in GameScreen; every pak ends its offset list with the data
# length, so each entry's size is known. The art is flat placeholder colour.
import math, os, re, struct, sys, zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SRC = os.path.join(ROOT, 'src/main/packs')
OUT = os.path.join(ROOT, 'src/main/resources')


def fail(msg):
	sys.exit('makepaks: ' + msg)


def u16(*v):
	return struct.pack('<%dH' % len(v), *v)


def s16(*v):
	return struct.pack('<%dh' % len(v), *v)


def pak(entries):
	# u16 count, count x u32 offsets from the end of the header, the data; the last offset is a
	# sentinel equal to the data length.
	offs = [0]
	for e in entries:
		offs.append(offs[-1] + len(e))
	return u16(len(offs)) + struct.pack('<%dI' % len(offs), *offs) + b''.join(entries)


# ---- PNG: 8-bit palette images, palette index 0 transparent ----

def chunk(kind, data):
	return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def png_parts(w, h, pix, colours):
	# Returns head (signature, IHDR), middle (PLTE) and tail (tRNS, IDAT, IEND).
	head = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
	plte = chunk(b'PLTE', b''.join(struct.pack('>I', c)[1:] for c in [0] + colours))
	raw = b''.join(b'\0' + bytes(pix[y * w:(y + 1) * w]) for y in range(h))
	return head, plte, chunk(b'tRNS', b'\0') + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')


def png(w, h, pix, colours):
	return b''.join(png_parts(w, h, pix, colours))


def flat(w, h, colour):
	return png(w, h, [1] * (w * h), [colour])


def sheet(rects):
	# A sheet as large as its rectangles (x, y, w, h, colour), each one flat colour.
	w = max(r[0] + r[2] for r in rects)
	h = max(r[1] + r[3] for r in rects)
	colours = []
	pix = [0] * (w * h)
	for x, y, rw, rh, c in rects:
		if c not in colours:
			colours.append(c)
		for yy in range(y, y + rh):
			pix[yy * w + x:yy * w + x + rw] = [colours.index(c) + 1] * rw
	return png(w, h, pix, colours)


def image(data, variants=1):
	# SPRITE.pak image entry, plainest form: the whole PNG as head, no tail, empty variants.
	return u16(len(data), 0, 0) + data + u16(variants)


# ---- Texts: "N<TAB>text" a line, \n and \\ escaped. TEXT_EN.pak entry 0 is the front end's
# bank, entry 1 the in-game bank (entry 0 with text_play.txt's strings), entry 2 the credits ----

def texts(name, least, base=None):
	# With a base (entry 0) the file only replaces the strings it numbers, and may be absent.
	path = os.path.join(SRC, name)
	out = list(base or [])
	if base and not os.path.exists(path):
		return out
	for no, line in enumerate(open(path, encoding='ascii').read().split('\n'), 1):
		if not line:
			continue
		n, _, text = line.partition('\t')
		text = re.sub(r'\\(.)', lambda m: {'n': '\n', '\\': '\\'}[m.group(1)], text)
		if base is None and n == str(len(out)):
			out.append(text)
		elif base and n.isdigit() and int(n) < len(out):
			out[int(n)] = text
		else:
			fail('%s:%d: bad index %s' % (name, no, n))
	if len(out) < least:
		fail('%s: %d strings, need %d' % (name, len(out), least))
	return out


def text_entry(strings):
	return u16(len(strings)) + b''.join(u16(len(s)) + s.encode('ascii') for s in strings)


# ---- Table map (ANIM0.pak entry 0) from table.txt ----

W, H = 128, 210
BLOCKING = {1, 2, 5, 22, 23, 24, 25, 28, 30, 31, 57, 58, 59, 61, 63, 69, 73, 74, 75, 79, 80, 81}


def table():
	path = os.path.join(SRC, 'table.txt')
	values, first, tables, rows = {'.': 0}, 255, [], []
	for no, line in enumerate(open(path, encoding='ascii').read().split('\n'), 1):
		m = re.fullmatch(r'=(.) (\d+)|@B (\d+)|@T((?: \d+)*)', line.strip())
		if not line.strip() or line.startswith('//'):
			continue
		if m and m.group(1):
			values[m.group(1)] = int(m.group(2))
		elif m and m.group(3):
			first = int(m.group(3))
		elif m:
			tables.append([int(v) for v in m.group(4).split()])
		elif len(line) != W:
			fail('table.txt:%d: row of %d chars, need %d' % (no, len(line), W))
		else:
			rows.append(line)
	if len(rows) != H:
		fail('table.txt: %d rows, need %d' % (len(rows), H))
	try:
		design = [values[c] for r in rows for c in r]
	except KeyError as e:
		fail('table.txt: undefined map char %s' % e)
	tables = tables or [[]]
	if len(set(map(len, tables))) != 1:
		fail('table.txt: @T lines differ in length')
	stored = design
	for y in range(1, H):
		if all(stored[p] == stored[p - 1] for p in range(y * W, y * W + W)):
			fail('table.txt: stored row %d starts no run (make it differ from the row before)' % y)
	data = b'\0' * 4 + u16(W, H) + bytes([first]) + u16(len(tables), len(tables[0])) + bytes(stored)
	for t in tables:
		data += s16(0, 0) + u16(W, 0) + bytes(t)
	return data, design


# ---- The font: printable ASCII 33..126, glyph k = code 33 + k ----
# Each glyph is a width digit and 8 rows (7 above the baseline, 1 descender), each row a
# base-32 digit whose bit 16 is the leftmost pixel.
GLYPHS = (
	'1ggggg0g03kk00000050avava005eke5e4005pq48j3005cicihe001gg00000028ggggg802g88888g050level00'
	'3008s800020000088g3000s00001000000g04224c8gg05ehjlphe038o8888s05eh168gv05eh161he0526aiv220'
	'5vgu11he0568guhhe05v12488805ehhehhe05ehhf12c0100g00g0020080088g4248g8420400u0u0004g84248g0'
	'5eh1240405ehnlnge05ehhvhhh05uhhuhhu05ehggghe05uhhhhhu05vgguggv05vgguggg05ehgnhhf05hhhvhhh0'
	'3s88888s0572222ic05hikokih05ggggggv05hrllhhh05hhpljhh05ehhhhhe05uhhuggg05ehhhlid05uhhukih0'
	'5fgge11u05v44444405hhhhhhe05hhhhha405hhhllla05hha4ahh05hha444405v1248gv02ogggggo04gg8c4220'
	'2o88888o054ah0000050000000v2g8000000400eiiie04ggsiiis0400eggge0422eiiie0400ciuge0468s88880'
	'400eiie2c4ggsiiii01g0ggggg034044444o4ggikoki02gggggg80500qllll0400siiii0400ciiic0400siisgg'
	'400eiie22300koggg0400egc2s0488s88860400iiiie0500hhha40500hhlla0400iicii0400iiie2c400u2cgu0'
	'3488g88401gggggggg3g88488g05008l2000'
	'504eve400')  # the last glyph (not in FONT.pak) is the menu marker, bank 8 sequence 5, 2 px low
FONT_COLOURS = [0xFFFF00, 0xFFFFFF, 0xFFB02A]  # images[5], [6], [7]


def font():
	n = len(GLYPHS) // 9
	w, h = 16 * 6, (n + 15) // 16 * 8
	pix, frames = [0] * (w * h), []
	for k in range(n):
		g, x0, y0 = GLYPHS[9 * k:9 * k + 9], k % 16 * 6, k // 16 * 8
		for y in range(8):
			bits = int(g[1 + y], 32)
			for x in range(5):
				if bits & 16 >> x:
					pix[(y0 + y) * w + x0 + x] = 1
		frames.append((x0, y0, int(g[0]), 8, 0, 2 if k == n - 1 else 0))
	head, _, tail = png_parts(w, h, pix, [0])
	mids = [png_parts(w, h, pix, [c])[1] for c in FONT_COLOURS]
	entry = u16(len(head), len(tail), len(mids[0])) + head + tail + u16(len(mids)) + b''.join(mids)
	record = u16(n - 1, 255) + s16(1, 9, 3) + u16(*range(33, 33 + n - 1))
	return entry, record * 5, anim(frames, [list(range(n - 1))] * 5 + [[n - 1]])


# ---- ANIM.pak: u16 frame count; per frame s16 sheet x, y, width, height and the offset of its
# top-left corner from the draw point; u16 sequence count; per sequence u16 length, u16 frames ----

def anim(frames, seqs):
	return (u16(len(frames)) + b''.join(s16(*f) for f in frames) + u16(len(seqs))
		+ b''.join(u16(len(s), *s) for s in seqs))


class Bank:
	# Collects frames cut from a sheet of flat rectangles and sequences of them.
	def __init__(self, *rects):
		self.rects, self.frames, self.seqs = rects, [], []

	def frame(self, r, dx, dy):
		self.frames.append(tuple(self.rects[r][:4]) + (dx, dy))
		return len(self.frames) - 1

	def seq(self, frames):
		self.seqs.append(frames)

	def move(self, r, n, x0, y0, x1, y1):
		# n frames of rectangle r stepping from (x0, y0) to (x1, y1).
		self.seq([self.frame(r, x0 + (x1 - x0) * i // (n - 1), y0 + (y1 - y0) * i // (n - 1)) for i in range(n)])

	def entry(self):
		return anim(self.frames, self.seqs)

	def image(self, variants=1):
		return image(sheet(self.rects), variants)


def table_bank(design):
	# Bank 1 with images[2]. Frames 0-123 are the lamps, drawn relative to map point (61, 91) and
	# spread over open map points; frame 31 is the plunger (its 5x14 clip is map x 120-124,
	# y 192-205, its anchor (61, 85 + pull)).
	b = Bank((0, 0, 3, 3, 0xFFE000), (3, 0, 5, 14, 0xC0C0C0), (8, 0, 8, 8, 0xFF8000))
	open_ = [(x, y) for y in range(8, H, 6) for x in range(4, W, 6)
		if not any(design[(y + j) * W + x + i] for i in range(-2, 3) for j in range(-2, 3))]
	for i in range(124):
		x, y = open_[i * len(open_) // 124]
		b.frame(0, x - 1 - 61, y - 1 - 91)
	b.frames[31] = b.rects[1][:4] + (59, 107)
	mark = b.frame(2, 0, 0)
	for s in range(97):
		b.seq([mark])
	return b


def ball_bank(size, colour):
	# Balls (bank 10) and the kicker (bank 14): centred on the position; sequences 2 and 3 are
	# waited for, 4 is the freeze.
	b = Bank((0, 0, size, size, colour))
	f = b.frame(0, -(size // 2), -(size // 2))
	for n in (1, 1, 8, 8, 1, 8):
		b.seq([f] * n)
	return b


def mini2_bank():
	# Bank 6, drawn at (0, 2): 0 bullet icon, 1 player idle, 2/3 firing left/right, 4-7 an enemy
	# approaching in lane 0-3 (lanes 0, 1 left, 2, 3 right), 8-11 its death, 12 the player's death.
	b = Bank((0, 0, 16, 20, 0x40A0FF), (16, 0, 12, 12, 0xFF4040), (16, 12, 12, 6, 0x806060),
		(28, 0, 3, 8, 0xFFFF80), (0, 20, 20, 8, 0x204080))
	b.seq([b.frame(3, 17, 22)])
	for x in (56, 54, 58):
		b.seq([b.frame(0, x, 114)] * 4)
	lanes = ((4, 38, 40, 94), (4, 116, 40, 116), (112, 38, 76, 94), (112, 116, 76, 116))
	for x0, y0, x1, y1 in lanes:
		b.move(1, 40, x0, y0, x1, y1)
	for x0, y0, x1, y1 in lanes:
		b.seq([b.frame(2, (x0 + x1) // 2, (y0 + y1) // 2)] * 6)
	b.seq([b.frame(4, 54, 128)] * 10)
	return b


def mini1_bank():
	# Bank 5, drawn at (0, 2), every sequence 12 frames: 0 the watcher, 1/4 the player facing
	# side 0/1, 3/6 turning to side 1/0, 2/5 hit facing side 0/1, 7/8 spare, 9/10 a thrower coming
	# from side 0/1 (its hit test is frame 7).
	b = Bank((0, 0, 16, 24, 0x40A0FF), (16, 0, 16, 24, 0xFF4040), (32, 0, 12, 12, 0xFFA000),
		(32, 12, 16, 12, 0x60C060))
	hurt = lambda x: b.seq([b.frame(i % 2, x, 98) for i in range(12)])
	b.seq([b.frame(3, 56, 44)] * 12)
	b.seq([b.frame(0, 52, 98)] * 12)
	hurt(52)
	b.move(0, 12, 52, 98, 60, 98)
	b.seq([b.frame(0, 60, 98)] * 12)
	hurt(60)
	b.move(0, 12, 60, 98, 52, 98)
	b.seq([b.frame(0, 56, 98)] * 12)
	b.seq([b.frame(0, 56, 98)] * 12)
	b.move(2, 12, 0, 104, 38, 104)
	b.move(2, 12, 116, 104, 78, 104)
	return b


def boss_bank():
	# Bank 13 with images[22], drawn at (0, 0) behind the hit count in the title bar.
	b = Bank((0, 0, 30, 14, 0x00A000), (0, 14, 30, 14, 0x006000))
	for r in (0, 1):
		b.seq([b.frame(r, 49, 3)] * 4)
	return b


def snake_bank():
	# Bank 15 with images[25]: sequences 0-7 head, 8-15 body, 16-23 tail, 24-31 removal (+ direction).
	b = Bank((0, 0, 7, 7, 0x00FF60), (7, 0, 5, 5, 0x00C040), (12, 0, 3, 3, 0x008020), (15, 0, 7, 7, 0xFF00FF))
	for r, n in ((0, 2), (1, 2), (2, 2), (3, 6)):
		f = b.frame(r, -(b.rects[r][2] // 2), -(b.rects[r][2] // 2))
		for d in range(8):
			b.seq([f] * n)
	return b


def lamp_slots(n=48):
	# SPRITE entry 3: n slots of one frame lighting no lamp.
	return u16(n, 2 * n, n) + bytes([1] * n) + bytes(n)


def midi(i):
	notes = [60 + i, 64 + i, 67 + i, 72 + i]
	ev = b'\0\xc0' + bytes([i * 8]) + b''.join(b'\0\x90' + bytes([k, 96]) + b'\x30\x80' + bytes([k, 0]) for k in notes)
	ev += b'\0\xff\x2f\0'
	return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev


def video(starts, loop=(), cycle=()):
	# Entry 0: u32 table length, u32 frame length, the script table, then two frame blocks of
	# empty 1x1 frames: one frame at 0 and 8 frames (about 1.6 s) at 7. Every script is one stage
	# that ends. A start in loop gets 4 stages that go back to stage 3, the first two the longer
	# block (the last-chance draw, which a press moves on to stage 2); a start in cycle gets 12
	# stages that go back to stage 0 (the final score, which shows the top score from stage 6 on).
	tab = bytearray(max(starts) + 18)
	for s in starts:
		stages = 4 if s in loop else 12 if s in cycle else 1
		tab[s] = stages
		if s in loop:
			tab[s + 1] = tab[s + 5] = 7
		tab[s + 1 + 4 * stages] = 3 if s in loop else 0 if s in cycle else 0xFF
	frames = u16(1, 1, 1) + b'\0' + u16(8, 1, 1) + bytes(8)
	return struct.pack('<II', len(tab), len(frames)) + bytes(tab) + frames


BASIC = (0, 50, 56, 88, 128, 242, 264, 274, 376, 382, 388, 420, 432, 438, 444, 450, 468, 474, 480,
	492, 498, 504, 510)


def main():
	os.makedirs(OUT, exist_ok=True)
	menu = texts('text_en.txt', 210)
	mapdata, design = table()
	glyphs, fonts, fontanim = font()
	# The overlay shows the walls, but not over the plunger's clip (map x 120-124, y 192-205).
	overlay = png(W, H, [int(v in BLOCKING and not (120 <= i % W <= 124 and 192 <= i // W <= 205))
		for i, v in enumerate(design)], [0xA0A0C0])
	tb, balls, kicker, boss, snake = table_bank(design), ball_bank(5, 0xF0F0F0), ball_bank(7, 0x00E0E0), boss_bank(), snake_bank()
	m1, m2 = mini1_bank(), mini2_bank()
	files = {
		'TEXT_EN.pak': pak([text_entry(menu), text_entry(texts('text_play.txt', 210, menu)), text_entry(texts('credits.txt', 64))]),
		'FONT.pak': pak([fonts]),
		'MATH.pak': pak([struct.pack('<257i', *[4 * math.floor(64 * f(2 * math.pi * i / 256) + 0.5) for i in range(257)])
			for f in (math.cos, math.sin)] + [bytes(257 * 4), bytes(256 * 4)]),
		'SPRITE.pak': pak([image(flat(W, H, 0x203050)), image(overlay), tb.image(), lamp_slots(), glyphs,
			balls.image(127), boss.image(), kicker.image(), m2.image(), image(flat(96, 40, 0x3060C0)),
			image(flat(96, 40, 0xC03030)), snake.image(), m1.image()]),
		'ANIM0.pak': pak([mapdata]),
		'ANIM.pak': pak([tb.entry(), balls.entry(), kicker.entry(), fontanim, m2.entry(), boss.entry(),
			snake.entry(), m1.entry()]),
		'VIDEO_LOGO.pak': pak([video([0])]),
		'VIDEO_MENU.pak': pak([video([0, 6])]),
		'VIDEO_BASIC.pak': pak([video(BASIC, (450,), (0,))]),
		'BGM.pak': pak([midi(i) for i in range(13)]),
		'splash.png': flat(128, 160, 0x402060),
		'lastchance.png': flat(100, 14, 0xFFB02A),
		'newlogo': flat(20, 8, 0xFF6000),
	}
	for name, data in files.items():
		with open(os.path.join(OUT, name), 'wb') as f:
			f.write(data)


main()
