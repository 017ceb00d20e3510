// Replacement of an outside library that cannot be had here: the interface of the activity logs.
package com.ixvodex.util.logging;

import java.util.logging.Level;

/**
 * An activity log: one line per event, with the id of the emitter (e.g. "SrvMgr", "Sess12").
 */
public interface IActivityLogger {

	/**
	 * Logs the line at the level.
	 * @param aWho the emitting object.
	 * @param aId the id of the emitter, written on the line.
	 */
	void log(Object aWho, String aId, Level aLevel, String aLine);

	/**
	 * Logs the line as an error.
	 */
	void logError(Object aWho, String aId, String aLine);

	/**
	 * Logs the line as an error, with the stack of e on the same line; e may be null.
	 */
	void logError(Object aWho, String aId, String aLine, Throwable e);

	/**
	 * Logs the line as an information.
	 */
	void logInfo(Object aWho, String aId, String aLine);
}
