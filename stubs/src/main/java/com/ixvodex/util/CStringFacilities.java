// Replacement of an outside library that cannot be had here: descriptions, formats and times as text.
package com.ixvodex.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Descriptions ("label=[value]"), formats and times as text.
 */
public final class CStringFacilities {

	private CStringFacilities() {
	}

	/**
	 * Appends "label=[value]" to aSB, after a space when aSB is not empty.
	 * @return aSB
	 */
	public static StringBuilder addInStringDescr(StringBuilder aSB, String aLabel, Object aValue) {
		if (aSB.length() != 0) aSB.append(' ');
		return aSB.append(aLabel).append("=[").append(aValue).append(']');
	}

	/**
	 * @return the name of the class without its package.
	 */
	public static String getClasseName(Class<?> aClass) {
		return aClass.getSimpleName();
	}

	/**
	 * @return aFormat with its %s filled, as {@link String#format(String, Object...)}.
	 */
	public static String sprintf(String aFormat, Object... aArgs) {
		return String.format(aFormat, aArgs);
	}

	/**
	 * @return the local date as "yyyy/MM/dd".
	 */
	public static String time2StringAAAAMMJJ(long aTimeMs) {
		return new SimpleDateFormat("yyyy/MM/dd").format(new Date(aTimeMs));
	}

	/**
	 * @return the local time as "HH:mm:ss".
	 */
	public static String time2StringHHMMSS(long aTimeMs) {
		return new SimpleDateFormat("HH:mm:ss").format(new Date(aTimeMs));
	}

	/**
	 * @return the duration as "days hours:minutes:seconds.milliseconds", e.g. "001 02:03:04.005".
	 */
	public static String time2StringJJJHHMMSSmmm(long aDurationMs) {
		long wSec = aDurationMs / 1000;
		return String.format("%03d %02d:%02d:%02d.%03d", wSec / 86400, (wSec / 3600) % 24, (wSec / 60) % 60, wSec % 60,
				aDurationMs % 1000);
	}

	/**
	 * @return the duration as "minutes:seconds.milliseconds", the minutes not bounded, e.g. "75:04.005".
	 */
	public static String time2StringMMSSmmm(long aDurationMs) {
		long wSec = aDurationMs / 1000;
		return String.format("%02d:%02d.%03d", wSec / 60, wSec % 60, aDurationMs % 1000);
	}

	/**
	 * @return "label=[value]".
	 */
	public static String toStringDescr(String aLabel, Object aValue) {
		return addInStringDescr(new StringBuilder(), aLabel, aValue).toString();
	}
}
