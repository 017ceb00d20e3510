// Replacement of an outside library that cannot be had here: dates in the X3 formats.
package com.ixvodex.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates in the X3 formats.
 */
public final class CXDateTime {

	private CXDateTime() {
	}

	/**
	 * @return the local date of the time in milliseconds as "yyyyMMdd".
	 */
	public static String time2StrAAAAMMJJ(long aTimeMs) {
		return new SimpleDateFormat("yyyyMMdd").format(new Date(aTimeMs));
	}
}
