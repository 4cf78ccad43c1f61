/*
 * Holds a byte sequence, such as a protocol frame, in a single array that every mutating method
 * (assign, fill, push, pop, mask, clear) replaces with a newly allocated one rather than editing
 * in place. Buffers can be built from raw arrays, single bytes, or space-separated hex text, and
 * toString writes that same hex form back. subbyte and indexOf extract and locate sub-sequences.
 * getLRC gives an XOR checksum, and maskbyte/unmaskbyte insert and strip an escape byte before
 * chosen bytes.
 */
package ru.seltevo.frk.utils;

import java.util.StringTokenizer;

/**
 * набор байт
 *
 */
public class BGByteBuffer {
	/**
	 * getBytes returns this array itself, so a caller's reference becomes stale after the next
	 * mutation.
	 */
	private byte[] bytes;

	public BGByteBuffer() {
		bytes = new byte[0];
	}

	public BGByteBuffer(byte[] bytes) {
		this(bytes, bytes.length);
	}

	public BGByteBuffer(byte[] bytes, int length) {
		assign(bytes, length);
	}

	public BGByteBuffer(BGByteBuffer bytes) {
		this(bytes.getBytes());
	}

	public BGByteBuffer(byte b) {
		bytes = new byte[1];
		bytes[0] = b;
	}

	/**
	 * Each space-separated token is parsed base 16 and byteValue keeps the low 8 bits, so "0A FF"
	 * gives {0x0A, 0xFF} and "1FF" also gives 0xFF; a non-hex token throws NumberFormatException.
	 */
	public BGByteBuffer(String hex) {
		StringTokenizer t = new StringTokenizer(hex, " ");
		int i = 0;
		bytes = new byte[t.countTokens()];
		while (t.hasMoreElements()) {
			Integer v = Integer.valueOf(t.nextToken(), 16);
			bytes[i] = v.byteValue();
			i++;
		}
	}

	public static BGByteBuffer fromSring(String in) {
		return new BGByteBuffer(in.getBytes());
	}

	public void assign(byte[] src, int len) {
		// len is clipped to the source length, e.g. a 3-byte source with len 10 copies 3 bytes.
		int l = Math.min(len, src.length);
		bytes = new byte[l];
		System.arraycopy(src, 0, bytes, 0, l);
	}

	public void assign(BGByteBuffer src) {
		assign(src.getBytes(), src.getBytes().length);
	}

	public void fillBytes(byte b, int count) {
		bytes = new byte[count];
		for (int i = 0; i < count; i++)
			bytes[i] = b;
	}

	@Override
	public String toString() {
		StringBuffer s = new StringBuffer();
		for (int inc = 0; inc < bytes.length; inc++) {
			s.append(toString(bytes[inc])).append(" ");
		}
		// trim drops the trailing separator, so the result parses back through the hex constructor
		// unchanged.
		return s.toString().trim();
	}

	public static String toString(byte b) {
		return toString(byte2int(b));
	}

	public static String toString(int hex) {
		String s = Integer.toHexString(hex).toUpperCase();
		// Values 0..15 yield one hex digit and get a leading zero, so 5 becomes "05" and every
		// byte renders as two characters.
		if (s.length() == 1)
			s = "0" + s;
		return s;
	}

	public byte[] getBytes() {
		return bytes;
	}

	/**
	 * Overloads equals rather than overriding equals(Object), so hash-based collections still
	 * compare buffers by identity.
	 */
	public boolean equals(BGByteBuffer src) {
		if (bytes.length != src.getBytes().length)
			return false;
		for (int i = 0; i < bytes.length; i++)
			if (bytes[i] != src.getBytes()[i])
				return false;
		return true;
	}

	public boolean equals(String src) {
		return equals(new BGByteBuffer(src));
	}

	/**
	 * end is exclusive; begin == end yields an empty buffer, while an out-of-range or reversed
	 * pair returns null.
	 */
	public BGByteBuffer subbyte(int begin, int end) {
		if (begin < 0)
			return null;
		if (end > bytes.length)
			return null;
		if (begin > end)
			return null;
		byte[] newb = new byte[end - begin];
		System.arraycopy(bytes, begin, newb, 0, end - begin);
		return new BGByteBuffer(newb);
	}

	public int indexOf(BGByteBuffer bb) {
		return searchBytes(bytes, 0, bytes.length, bb.getBytes(), 0, bb.getBytes().length, 0);
	}

	public int indexOf(byte[] tbytes, int len) {
		return searchBytes(bytes, 0, bytes.length, tbytes, 0, len, 0);
	}

	public BGByteBuffer pushEnd(byte[] add, int len) {
		// At most len bytes of add are appended; the same clipping applies in pushBegin.
		int newlen = Math.min(add.length, len);
		byte[] b = new byte[bytes.length + newlen];
		System.arraycopy(bytes, 0, b, 0, bytes.length);
		System.arraycopy(add, 0, b, bytes.length, newlen);
		bytes = b;
		return this;
	}

	public BGByteBuffer pushEnd(String val) {
		BGByteBuffer bb = new BGByteBuffer(val);
		return pushEnd(bb.getBytes(), bb.getBytes().length);
	}

	public BGByteBuffer pushEnd(byte val) {
		byte[] tb = new byte[1];
		tb[0] = val;
		return pushEnd(tb, 1);
	}

	public BGByteBuffer pushEnd(BGByteBuffer val) {
		return pushEnd(val.getBytes(), val.getBytes().length);
	}

	public BGByteBuffer pushBegin(byte[] add, int len) {
		int newlen = Math.min(add.length, len);
		byte[] b = new byte[bytes.length + newlen];
		System.arraycopy(add, 0, b, 0, newlen);
		System.arraycopy(bytes, 0, b, newlen, bytes.length);
		bytes = b;
		return this;
	}

	public BGByteBuffer pushBegin(BGByteBuffer val) {
		return pushBegin(val.getBytes(), val.getBytes().length);
	}

	public BGByteBuffer pushBegin(String val) {
		BGByteBuffer bb = new BGByteBuffer(val);
		return pushBegin(bb.getBytes(), bb.getBytes().length);
	}

	public BGByteBuffer pushBegin(byte val) {
		byte[] tb = new byte[1];
		tb[0] = val;
		return pushBegin(tb, 1);
	}

	public BGByteBuffer popBegin(int n) {
		BGByteBuffer bvalue;
		if (n > bytes.length)
			n = bytes.length;
		bvalue = this.subbyte(0, n);
		byte[] b = new byte[bytes.length - n];
		System.arraycopy(bytes, n, b, 0, bytes.length - n);
		bytes = b;
		return bvalue;
	}

	public byte popBeginByte() {
		if (bytes.length < 1) {
			throw new IndexOutOfBoundsException("buffer empty");
		}
		byte b = bytes[0];
		byte[] nb = new byte[bytes.length - 1];
		System.arraycopy(bytes, 1, nb, 0, bytes.length - 1);
		bytes = nb;
		return b;
	}

	/**
	 * поиск подпоследовательности байт
	 */
	private static int searchBytes(byte[] source, int sourceOffset, int sourceCount, byte[] target, int targetOffset,
			int targetCount, int fromIndex) {
		// Trace: source 01 02 03, target 02 03 gives max = 1; i = 1 matches the first byte, then j
		// runs 2 to end 3, so 1 is returned. A target longer than the source makes max < i and
		// yields -1.
		if (fromIndex >= sourceCount) {
			return (targetCount == 0 ? sourceCount : -1);
		}
		if (fromIndex < 0) {
			fromIndex = 0;
		}
		if (targetCount == 0) {
			return fromIndex;
		}

		byte first = target[targetOffset];
		int max = sourceOffset + (sourceCount - targetCount);

		for (int i = sourceOffset + fromIndex; i <= max; i++) {
			/* Look for first character. */
			if (source[i] != first) {
				// Advances i to the next occurrence of the target's first byte, stopping past max
				// if none remains.
				while (++i <= max && source[i] != first)
					;
			}

			/* Found first character, now look at the rest of target */
			if (i <= max) {
				int j = i + 1;
				int end = j + targetCount - 1;
				for (int k = targetOffset + 1; j < end && source[j] == target[k]; j++, k++)
					;

				if (j == end) {
					/* Found whole string. */
					return i - sourceOffset;
				}
			}
		}
		return -1;
	}

	public static int byte2int(byte a) {
		if (a < 0) {
			// Maps a signed byte to 0..255, e.g. -1 becomes 0x100 - 1 = 255.
			return 0x100 + a;
		} else {
			return a;
		}
	}

	public byte getLRC() {
		byte LRC = 0x00;
		for (int inc = 0; inc < bytes.length; inc++) {
			// XOR of all bytes; an empty buffer gives 0, and 01 02 03 gives 00.
			LRC = (byte) (LRC ^ bytes[inc]);
		}
		return LRC;
	}

	// перед каждым байтом, равным mask, вставляет байт byte1
	public void maskbyte(byte mask, byte byte1) {
		// Worst case every byte matches mask and doubles, so twice the length always suffices; the
		// copy below trims to the filled count l.
		byte[] result = new byte[bytes.length * 2];
		int l = 0;
		for (int i = 0; i < bytes.length; i++) {
			if (bytes[i] == mask) {
				result[l] = byte1;
				l++;
			}
			result[l] = bytes[i];
			l++;
		}
		bytes = new byte[l];
		System.arraycopy(result, 0, bytes, 0, l);
	}

	public void unmaskbyte(byte mask) {
		byte[] result = new byte[bytes.length];
		int l = 0;
		boolean maskfound = false;
		for (int i = 0; i < bytes.length; i++) {
			// A mask byte is dropped and the byte after it is kept even if it equals mask, so with
			// mask 10 the input 10 10 02 becomes 10 02, while a trailing lone mask byte is lost.
			if ((bytes[i] == mask) && (!maskfound)) {
				maskfound = true;
			} else {
				result[l] = bytes[i];
				l++;
				maskfound = false;
			}
		}
		bytes = new byte[l];
		System.arraycopy(result, 0, bytes, 0, l);
	}

	public void clear() {
		bytes = new byte[0];
	}

}
