// Replacement of an outside library that cannot be had here: the time stamps of the X3 cache.
package com.ixvodex.x3web.cache;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Time stamps of the X3 cache.
 */
public final class CCacheCli {

	private static final DateTimeFormatter STAMP_FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

	private CCacheCli() {
	}

	/**
	 * @param aTimeStamp an X3 time stamp "yyyyMMddHHmmss", local time.
	 * @return its milliseconds since 1970.
	 * @throws java.time.format.DateTimeParseException on another form.
	 */
	public static long timeStampToMillisecs(String aTimeStamp) {
		return LocalDateTime.parse(aTimeStamp, STAMP_FORMAT).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}
}
