/*
 * Classifies and names single bytes of terminal input for traces, treating each byte as an
 * unsigned value from 0 to 255.
 */
package taltalix.utils;

import com.ixvodex.util.CBytesFacilities;

/**
 * Helpers on the bytes read from a terminal.
 */
public class CBytesUtils {

	/** Names of the control characters 0x00 to 0x1F */
	private static final String[] CTRL_NAMES = { "NUL", "SOH", "STX", "ETX", "EOT", "ENQ", "ACK", "BEL", "BS", "HT",
			"LF", "VT", "FF", "CR", "SO", "SI", "DLE", "DC1", "DC2", "DC3", "DC4", "NAK", "SYN", "ETB", "CAN", "EM", "SUB",
			"ESC", "FS", "GS", "RS", "US" };

	/**
	 * @return true for a byte coding a graphic character: 0x20 to 0x7E and 0xA0 to 0xFF (not a
	 *         C0 or C1 control, not DEL)
	 */
	public static boolean isCodedGraphicChar(byte aByte) {
		// Masking turns negative bytes into 0x80 to 0xFF; without it, 0xE9 would be -23 and fail
		// both tests.
		int wCode = aByte & 0xFF;
		return (wCode >= 0x20 && wCode < 0x7F) || wCode >= 0xA0;
	}

	/**
	 * @param aByte the byte
	 * @param aHexa true for its hexadecimal value ("1B"), false for its ISO-8859-1 character or
	 *            the name of its control character ("ESC", "DEL", "x9B" for a C1 control)
	 * @return the byte as text, for traces
	 */
	public static String byte2String(byte aByte, boolean aHexa) {
		int wCode = aByte & 0xFF;
		String wHexa = CBytesFacilities.byte2Hexa(aByte);
		if (aHexa) return wHexa;
		if (isCodedGraphicChar(aByte)) return String.valueOf((char) wCode);
		if (wCode < 0x20) return CTRL_NAMES[wCode];
		// The remaining codes are DEL and the C1 controls 0x80 to 0x9F, which get an x before
		// their hexadecimal form.
		return wCode == 0x7F ? "DEL" : "x" + wHexa;
	}
}
