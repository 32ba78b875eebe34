"""Stand-in for the e-bike controller board (MRC: motor board with a BIOS, a display and a BLE
module), a device that cannot be had here. It sits at the far end of a pseudo-terminal and answers
the updater's serial frames as the Java code (Commands, MicroLoader, LoaderForm) expects them:
application mode (variables read and written by name, database type, records read and written by
index, display firmware update 64..70, BLE module AT lines while USB_Trough_BT is 1) and BIOS mode
(22 FWVer/HWVer, 0xB1 header, 0xB2/0xB3 pages, 0xB6/0xB5 jump back to the application).

Start:  python3 stubs/device/board.py LINK --profile FILE [--bios] [--set NAME=VALUE ...]
  LINK        symlink to create towards the pty (e.g. /dev/ttyUSB90, or COM12 in the current
              folder); an existing file or link there is replaced.
  --profile   JSON file with "board", "bios_version", "bios_header", "db_version", "variables"
              (name -> text) and "records" (in index order: name, type 0 byte/1 short/2 int/
              3 float/4 string, sign 0 signed/1 unsigned/2 hex, eeprom, readonly, decimals,
              descr, coeff = index of the coefficient record or 255). A record's value is the
              variable of the same name; "about" is ignored.
  --bios      start in BIOS mode.     --set NAME=VALUE   override one variable (repeatable).
It prints one line "board ready on LINK -> /dev/pts/N" and runs until SIGTERM/SIGINT, which
remove the link. Standard library only.
"""
import argparse, binascii, fcntl, json, os, pty, select, signal, struct, sys, termios, time, tty

FMT = {0: 'B', 1: 'H', 2: 'I'}          # unsigned layouts of the integer types
SFMT = {0: 'b', 1: 'h', 2: 'i'}         # signed layouts
SIZE = {0: 1, 1: 2, 2: 4, 3: 4}


def cstr(b):
	"""Text up to the first NUL."""
	return b.split(b'\0', 1)[0].decode('latin-1')


def marker(image, key):
	"""Value of the marker 'key=...' (ended by a NUL) inside an image, or None."""
	i = image.find(key.encode() + b'=')
	if i < 0:
		return None
	return cstr(image[i + len(key) + 1:]).strip() or None


def f32text(x):
	"""Shortest text that gives back the same 32-bit float."""
	want = struct.pack('<f', x)
	for p in range(1, 10):
		s = '%.*g' % (p, x)
		if struct.pack('<f', float(s)) == want:
			return s
	return repr(x)


def number(text):
	text = text.strip()
	try:
		return int(text, 16) if text.lower().startswith('0x') else int(text)
	except ValueError:
		try:
			return int(round(float(text)))
		except ValueError:
			return 0


def log(msg):
	print('board: ' + msg, file=sys.stderr, flush=True)


class Board:
	def __init__(self, profile, bios, send):
		self.name = profile['board']
		self.bios_version = profile.get('bios_version', '1.00')
		self.header = profile.get('bios_header', 'MRC A 01.00 ')
		self.db_version = profile.get('db_version', '1.02')
		self.vars = {k: str(v) for k, v in profile['variables'].items()}
		self.records = profile['records']
		self.send = send
		self.bios = bios
		self.jump_flag = 0
		self.pages = {}                 # BIOS: address -> block bytes
		self.firmware = b''             # last motor firmware received
		self.display_image = b''
		self.ble_app = b''
		self.ble_file = None            # BLE file being written (bytearray) or None
		self.disp_reset()
		self.st, self.last = 'cmd', 0.0

	# ---------- frames ----------
	def reply(self, cmd, data=b''):
		data = bytes(data)
		assert len(data) < 128, 'reply too long'
		f = bytes([cmd, len(data)]) + data
		x = 0
		for b in f:
			x ^= b
		self.send(f + bytes([x]))

	def feed(self, b):
		"""Byte-stream state machine: cmd, len (two bytes for 0xB3), data, XOR; or an AT line."""
		now = time.monotonic()
		if self.st != 'cmd' and now - self.last > 0.5:
			self.st = 'cmd'             # a frame left half way is dropped
		self.last = now
		st = self.st
		if st == 'cmd':
			if b == 0:
				return                  # padding between frames
			if b == ord('a') and self.vars.get('USB_Trough_BT') == '1':
				self.line, self.st = bytearray(b'a'), 'at'
				return
			self.cmd, self.x, self.n, self.buf = b, b, 0, bytearray()
			self.st = 'lenh' if b == 0xB3 else 'len'
		elif st == 'at':
			self.line.append(b)
			if self.line.endswith(b'\r\n'):
				self.st = 'cmd'
				self.at_command(self.line[:-2].decode('latin-1'))
			elif len(self.line) > 2048:
				self.st = 'cmd'
		elif st == 'lenh':
			self.n, self.x, self.st = b << 8, self.x ^ b, 'len'
		elif st == 'len':
			self.n |= b
			self.x ^= b
			self.st = 'data' if self.n else 'xor'
		elif st == 'data':
			self.buf.append(b)
			self.x ^= b
			if len(self.buf) >= self.n:
				self.st = 'xor'
		elif st == 'xor':
			self.st = 'cmd'
			ok = b == self.x
			if self.bios:
				self.bios_command(self.cmd, bytes(self.buf), ok)
			elif ok:
				self.app_command(self.cmd, bytes(self.buf))

	# ---------- variables and records ----------
	def record_value(self, r):
		text = self.vars.get(r['name'], '' if r['type'] == 4 else '0')
		t = r['type']
		if t == 4:
			return text.encode('latin-1')[:31] + b'\0'
		if t == 3:
			try:
				return struct.pack('<f', float(text))
			except ValueError:
				return struct.pack('<f', 0.0)
		return struct.pack('<' + FMT[t], number(text) & ((1 << (8 * SIZE[t])) - 1))

	def bytes_to_text(self, r, val):
		t, sign = r['type'], r.get('sign', 1)
		if t == 4:
			return cstr(val)
		val = bytes(val[:SIZE[t]]).ljust(SIZE[t], b'\0')
		if t == 3:
			return f32text(struct.unpack('<f', val)[0])
		if sign == 2:
			return '0x%0*X' % (2 * SIZE[t], struct.unpack('<' + FMT[t], val)[0])
		return str(struct.unpack('<' + (SFMT if sign == 0 else FMT)[t], val)[0])

	def write_by_name(self, name, text):
		rec = next((r for r in self.records if r['name'] == name), None)
		coeff = rec.get('coeff', 255) if rec else 255
		if rec and rec['type'] != 4 and coeff != 255 and coeff < len(self.records):
			try:
				c = struct.unpack('<f', struct.pack('<f', float(self.vars.get(self.records[coeff]['name'], '1'))))[0]
				v = float(text) / c
				text = f32text(v) if rec['type'] == 3 else str(int(round(v)))
			except (ValueError, ZeroDivisionError):
				pass                    # text kept as sent
		self.vars[name] = text

	def record_reply(self, cmd, i):
		if not 0 <= i < len(self.records):
			return None
		r = self.records[i]
		head = struct.pack('<H', i) if cmd == 35 else bytes([(i - 255 if cmd == 8 else i) & 0xFF])
		head += bytes([1 if r.get('eeprom') else 0, r.get('sign', 1), r['type'],
			1 if r.get('readonly') else 0, r.get('decimals', 0)])
		body = self.record_value(r)
		tail = r['name'].encode('latin-1') + b'\0' + bytes([r.get('coeff', 255)])
		descr = r.get('descr', '').encode('latin-1')[:127 - len(head) - len(body) - len(tail) - 1]
		return head + body + descr + b'\0' + tail

	# ---------- application mode ----------
	def app_command(self, cmd, d):
		if cmd == 22:
			name = cstr(d)
			if name in self.vars:
				self.reply(22, (name + '\0' + self.vars[name])[:126].encode('latin-1') + b'\0')
		elif cmd == 23:
			parts = d.split(b'\0')
			self.write_by_name(parts[0].decode('latin-1'), parts[1].decode('latin-1') if len(parts) > 1 else '')
			self.reply(2)
		elif cmd in (2, 6, 33) and len(d) >= (2 if cmd == 33 else 1):
			i, val = (d[0] | d[1] << 8, d[2:]) if cmd == 33 else (d[0] + (255 if cmd == 6 else 0), d[1:])
			if i < len(self.records):
				r = self.records[i]
				self.vars[r['name']] = self.bytes_to_text(r, val)
			self.reply(2)
		elif cmd == 19:
			self.reply(19, self.db_version.encode() + b'\0\x01')
		elif cmd in (4, 8, 35) and len(d) >= (2 if cmd == 35 else 1):
			i = d[0] | d[1] << 8 if cmd == 35 else d[0] + (255 if cmd == 8 else 0)
			data = self.record_reply(cmd, i)
			if data is not None:
				self.reply(cmd, data)
		elif cmd == 12:
			self.bios, self.jump_flag, self.pages = True, 0, {}
			log('reboot: BIOS mode')
		elif cmd in (64, 65, 66, 67, 70):
			self.display_command(cmd, d)
		# 17 (OnDb), 68 (EOT) and anything else: no reply

	# ---------- display firmware ----------
	def disp_reset(self):
		self.disp_in = {66: bytearray(), 67: bytearray()}
		self.disp_kept, self.disp_size, self.disp_next = bytearray(), None, 1

	def display_command(self, cmd, d):
		if cmd == 64:
			pages = 8
			self.reply(64, str(pages).encode())
			for p in range(pages):
				time.sleep(0.01)
				self.reply(64, str(p).encode())
		elif cmd == 65:
			self.disp_reset()
			self.reply(65, b'C')
		elif cmd in (66, 67):
			buf = self.disp_in[cmd]
			buf += d
			self.reply(cmd, b'N')
			while len(buf) >= 517:
				pkt = bytes(buf[:517])
				del buf[:517]
				data = pkt[3:515]
				good = pkt[0] == 0xA7 and binascii.crc_hqx(data, 0) == (pkt[515] << 8 | pkt[516])
				if cmd == 66:
					good = good and pkt[1] == 0 and pkt[2] == 255
					if good:
						fields = data.split(b'\0')
						self.disp_kept, self.disp_next = bytearray(), 1
						self.disp_size = int(fields[1]) if fields[1].isdigit() else None
						self.reply(66, b'6')
						self.reply(66, b'C')
					else:
						self.reply(66, b'N')
				else:
					n = self.disp_next & 0xFF
					if good and pkt[1] == n and pkt[2] == 255 - n:
						self.disp_kept += data
						self.disp_next += 1
						self.reply(67, b'6')
					else:
						self.reply(67, b'N')
		elif cmd == 70:
			size = self.disp_size if self.disp_size is not None else len(self.disp_kept)
			self.display_image = bytes(self.disp_kept[:size])
			ver = marker(self.display_image, 'displayFw')
			if ver:
				self.vars['displayFw'] = ver
			log('display image of %d bytes, displayFw=%s' % (len(self.display_image), self.vars.get('displayFw')))
			self.reply(70, b'END')

	# ---------- BLE module ----------
	def at_command(self, line):
		low = line.strip().lower()
		ok = True
		if low == 'at':
			pass
		elif low.startswith('at&f'):
			self.ble_file = None
		elif low.startswith('at+fow'):
			self.ble_file = bytearray()
		elif low.startswith('at+fwrh'):
			try:
				self.ble_file += bytes.fromhex(line.split('"')[1])
			except (IndexError, ValueError, TypeError):
				ok = False
		elif low.startswith('at+fcl') and self.ble_file is not None:
			self.ble_app, self.ble_file = bytes(self.ble_file), None
			ver = marker(self.ble_app, 'btFwVer')
			if ver:
				self.vars['btFwVer'] = ver
			self.vars['USB_Trough_BT'] = self.vars['mode_BT'] = '0'
			log('BLE app of %d bytes, btFwVer=%s' % (len(self.ble_app), self.vars.get('btFwVer')))
		else:
			ok = False
		self.send(b'00\r' if ok else b'01\r')

	# ---------- BIOS mode ----------
	def bios_command(self, cmd, d, ok):
		if cmd == 0xB3:                 # a page: 'N' also for a wrong XOR, so the host resends it
			size = d[3] << 8 | d[4] if len(d) >= 6 else -1
			if ok and size == len(d) - 6 and sum(d) & 0xFF == 0:
				self.pages[d[0] << 16 | d[1] << 8 | d[2]] = d[5:-1]
				self.reply(0xB3, b'K')
			else:
				self.reply(0xB3, b'N')
		elif not ok:
			return
		elif cmd == 22:
			name = cstr(d)
			value = {'FWVer': '%s-BIOS-%s' % (self.name, self.bios_version), 'HWVer': self.vars.get('HWVer')}.get(name)
			if value is not None:
				self.reply(22, (name + '\0' + value + '\0').encode('latin-1'))
		elif cmd == 0xB1:
			h = bytearray(19)
			h[2] = 0x80
			h[4:16] = self.header.encode('latin-1')[:12].ljust(12)
			self.reply(0xB1, h)
		elif cmd == 0xB2:
			self.pages = {}
			self.reply(0xB2, b'K')
		elif cmd == 0xB6 and d:
			self.jump_flag = d[0]
		elif cmd == 0xB5 and self.jump_flag:
			self.bios, self.jump_flag = False, 0
			if self.pages:
				self.firmware = b''.join(self.pages[a] for a in sorted(self.pages))
				self.pages = {}
				ver = marker(self.firmware, 'FWVer')
				if ver:
					self.vars['FWVer'] = ver
			log('jump: application mode, FWVer=%s' % self.vars.get('FWVer'))


def main():
	ap = argparse.ArgumentParser(description='Stand-in for the e-bike controller board on a pty.')
	ap.add_argument('link')
	ap.add_argument('--profile', required=True)
	ap.add_argument('--bios', action='store_true')
	ap.add_argument('--set', action='append', default=[], metavar='NAME=VALUE')
	args = ap.parse_args()
	with open(args.profile) as f:
		profile = json.load(f)
	for item in args.set:
		name, _, value = item.partition('=')
		profile['variables'][name] = value

	master, slave = pty.openpty()     # both ends stay open for the whole life
	tty.setraw(slave)
	slave_name = os.ttyname(slave)
	board = Board(profile, args.bios, lambda data: os.write(master, data))
	if os.path.lexists(args.link):
		os.unlink(args.link)
	os.symlink(slave_name, args.link)

	def stop(signum, frame):
		raise SystemExit(0)
	signal.signal(signal.SIGTERM, stop)
	signal.signal(signal.SIGINT, stop)
	print('board ready on %s -> %s' % (args.link, slave_name), flush=True)
	try:
		while True:
			if not select.select([master], [], [], 1.0)[0]:
				try:
					fcntl.ioctl(slave, termios.TIOCNXCL)   # a host gone without closing leaves no lock
				except OSError:
					pass
				continue
			for b in os.read(master, 4096):
				board.feed(b)
	finally:
		if os.path.islink(args.link) and os.readlink(args.link) == slave_name:
			os.unlink(args.link)


if __name__ == '__main__':
	main()
