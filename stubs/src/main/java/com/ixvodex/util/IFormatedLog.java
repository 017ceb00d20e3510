// Replacement of an outside library that cannot be had here: the interface of the formatted logs.
package com.ixvodex.util;

/**
 * A log that writes formatted lines and errors, each tied to the object that emits it.
 */
public interface IFormatedLog {

	/**
	 * Logs an error with the stack of the exception.
	 */
	void logErr(Object aWho, String aMsg, Throwable e);

	/**
	 * Logs an error with a detail text.
	 */
	void logErr(Object aWho, String aMsg, String aDetail);

	/**
	 * Logs a line.
	 */
	void logLine(Object aWho, String aLine);

	/**
	 * Logs a line with the stack of the exception.
	 */
	void logLine(Object aWho, String aLine, Throwable e);
}
