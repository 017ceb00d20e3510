/*
 * Decodes a UTF-8 byte stream one byte per call, keeping the partial code point and the count of
 * continuation bytes still due between calls, so one instance must get the bytes of one stream in
 * order. A lead byte sets how many continuation bytes follow, and each continuation shifts six
 * more bits in. A malformed byte drops the pending sequence and either throws or comes back as one
 * char.
 */
package taltalix.utils;

/**
 * Decodes UTF-8 one byte at a time, as the bytes come from a terminal.
 */
public class CUtf8Listener {

	/** true: a malformed byte throws; false: it is given back as its ISO-8859-1 character */
	private final boolean pStrict;
	/** Code point being read */
	private int pCodePoint = 0;
	/** Continuation bytes still expected */
	private int pRemaining = 0;

	/**
	 * @param aStrict true to throw on a malformed byte, false to give it back as an ISO-8859-1
	 *            character
	 */
	public CUtf8Listener(boolean aStrict) {
		pStrict = aStrict;
	}

	/**
	 * Reads one byte.
	 * @return the character(s) completed by this byte (two for a code point above U+FFFF), null
	 *         while a sequence is incomplete
	 * @throws Exception on a malformed byte in strict mode (the pending sequence is dropped)
	 */
	public char[] read(byte aByte) throws Exception {
		// Java bytes are signed, so the mask brings them to 0..255: 0xC3 arrives as -61.
		int wCode = aByte & 0xFF;
		if (pRemaining == 0) {
			if (wCode < 0x80) return new char[] { (char) wCode };
			if (wCode >= 0xC2 && wCode <= 0xDF) {
				pRemaining = 1;
				pCodePoint = wCode & 0x1F;
			} else if (wCode >= 0xE0 && wCode <= 0xEF) {
				pRemaining = 2;
				pCodePoint = wCode & 0x0F;
			} else if (wCode >= 0xF0 && wCode <= 0xF4) {
				pRemaining = 3;
				pCodePoint = wCode & 0x07;
			} else {
				return malformed(wCode);
			}
			return null;
		}
		if ((wCode & 0xC0) != 0x80) return malformed(wCode);
		// Example, é as C3 A9: the lead keeps 0x03, then (0x03 << 6) | 0x29 gives 0xE9.
		pCodePoint = (pCodePoint << 6) | (wCode & 0x3F);
		if (--pRemaining != 0) return null;
		// An F4 lead can still build values past 0x10FFFF, such as F4 90 80 80; they are rejected
		// here.
		if (pCodePoint > Character.MAX_CODE_POINT) return malformed(wCode);
		return Character.toChars(pCodePoint);
	}

	private char[] malformed(int aCode) throws Exception {
		pRemaining = 0;
		if (pStrict) throw new Exception("Malformed UTF-8 byte [" + Integer.toHexString(aCode) + "]");
		return new char[] { (char) aCode };
	}
}
