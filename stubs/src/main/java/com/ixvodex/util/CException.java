// Replacement of an outside library that cannot be had here: exception texts.
package com.ixvodex.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.stream.Collectors;

/**
 * Exceptions as text.
 */
public final class CException {

	private CException() {
	}

	/**
	 * @return the exception and its stack, one line per frame.
	 */
	public static String eInString(Throwable e) {
		StringWriter wSW = new StringWriter();
		e.printStackTrace(new PrintWriter(wSW));
		return wSW.toString();
	}

	/**
	 * @return the exception and its stack on one line, the lines trimmed and joined by aSep.
	 */
	public static String eInString(Throwable e, char aSep) {
		return eInString(e).lines().map(String::trim).collect(Collectors.joining(String.valueOf(aSep)));
	}
}
