// Replacement of an outside library that cannot be had here: an X3 format string given to the formatter.
package com.ixvodex.x3.formater;

/**
 * An X3 format, read by {@link IFormater}.
 */
public interface IFormat {

	/** @return the format string, e.g. "K:10", "N:8.2", "D". */
	public String getString();
}
