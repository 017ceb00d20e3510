// Replacement of an outside library that cannot be had here: string cutting, padding, trimming and conversions.
package com.ixvodex.util;

/**
 * String cutting, padding, trimming and conversions.<br>
 * strLeft/strRight/strLeftBack give "" when the separator is not found.
 */
public final class CXStringUtils {

	private CXStringUtils() {
	}

	/**
	 * Appends aFormat filled with aArgs to aSB, after ", " when aSB is not empty.
	 * @return aSB
	 */
	public static StringBuilder appendInSB(StringBuilder aSB, String aFormat, Object[] aArgs) {
		if (aSB.length() != 0) aSB.append(", ");
		return aSB.append(String.format(aFormat, aArgs));
	}

	/**
	 * @return the exception and its stack.
	 */
	public static String getExceptionStack(Exception e) {
		return CException.eInString(e);
	}

	/**
	 * @return aStr on exactly aSize characters: padded with aFill on the right, or cut on the right.
	 */
	public static String strAdjustLeft(String aStr, int aSize, char aFill) {
		if (aStr.length() >= aSize) return aStr.substring(0, Math.max(aSize, 0));
		return aStr + strFromChar(aFill, aSize - aStr.length());
	}

	/**
	 * @return aStr on exactly aSize characters: padded with aFill on the left, or cut on the right.
	 */
	public static String strAdjustRight(String aStr, int aSize, char aFill) {
		if (aStr.length() >= aSize) return aStr.substring(0, Math.max(aSize, 0));
		return strFromChar(aFill, aSize - aStr.length()) + aStr;
	}

	/**
	 * @return aCount times aChar; "" when aCount is not positive.
	 */
	public static String strFromChar(char aChar, int aCount) {
		return aCount <= 0 ? "" : String.valueOf(aChar).repeat(aCount);
	}

	/**
	 * @return aStr without its leading and trailing blanks (characters up to the space); null stays null.
	 */
	public static String strFullTrim(String aStr) {
		return aStr == null ? null : aStr.trim();
	}

	/**
	 * @return aStr without the leading and trailing characters found in aChars; null stays null.
	 */
	public static String strFullTrim(String aStr, String aChars) {
		if (aStr == null) return null;
		int wBegin = 0;
		int wEnd = aStr.length();
		while (wBegin < wEnd && aChars.indexOf(aStr.charAt(wBegin)) != -1) wBegin++;
		while (wEnd > wBegin && aChars.indexOf(aStr.charAt(wEnd - 1)) != -1) wEnd--;
		return aStr.substring(wBegin, wEnd);
	}

	/**
	 * @return true when aStr is an int.
	 */
	public static boolean strIsInt(String aStr) {
		try {
			Integer.parseInt(aStr);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * @return the part of aStr before the first aSep.
	 */
	public static String strLeft(String aStr, char aSep) {
		int wIdx = aStr.indexOf(aSep);
		return wIdx == -1 ? "" : aStr.substring(0, wIdx);
	}

	/**
	 * @return the part of aStr before the last aSep.
	 */
	public static String strLeftBack(String aStr, String aSep) {
		int wIdx = aStr.lastIndexOf(aSep);
		return wIdx == -1 ? "" : aStr.substring(0, wIdx);
	}

	/**
	 * @return the part of aStr after the first aSep.
	 */
	public static String strRight(String aStr, char aSep) {
		return strRight(aStr, String.valueOf(aSep));
	}

	/**
	 * @return the part of aStr after the first aSep.
	 */
	public static String strRight(String aStr, String aSep) {
		int wIdx = aStr.indexOf(aSep);
		return wIdx == -1 ? "" : aStr.substring(wIdx + aSep.length());
	}

	/**
	 * @return aStr, trimmed, as an int; aDefValue when it is null or not an int.
	 */
	public static int strToInt(String aStr, int aDefValue) {
		try {
			return aStr == null ? aDefValue : Integer.parseInt(aStr.trim());
		} catch (NumberFormatException e) {
			return aDefValue;
		}
	}

	/**
	 * @return aStr, trimmed, as a long; aDefValue when it is null or not a long.
	 */
	public static long strToLong(String aStr, long aDefValue) {
		try {
			return aStr == null ? aDefValue : Long.parseLong(aStr.trim());
		} catch (NumberFormatException e) {
			return aDefValue;
		}
	}
}
