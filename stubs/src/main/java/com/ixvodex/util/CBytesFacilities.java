// Replacement of an outside library that cannot be had here: bytes as hexadecimal text.
package com.ixvodex.util;

import java.util.HexFormat;

/**
 * Bytes to hexadecimal text and back.
 */
public final class CBytesFacilities {

	private CBytesFacilities() {
	}

	/**
	 * @return the byte as two upper-case hexadecimal digits, e.g. "1B".
	 */
	public static String byte2Hexa(byte aByte) {
		return HexFormat.of().withUpperCase().toHexDigits(aByte);
	}

	/**
	 * @param aHexa pairs of hexadecimal digits, white space ignored, e.g. "1B5B41" or "1B 5B 41".
	 * @throws IllegalArgumentException on an odd count or a character that is not a digit.
	 */
	public static byte[] hexaBufferToBytes(String aHexa) {
		return HexFormat.of().parseHex(aHexa.replaceAll("\\s", ""));
	}
}
