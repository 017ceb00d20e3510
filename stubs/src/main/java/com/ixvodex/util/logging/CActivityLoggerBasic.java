// Replacement of an outside library that cannot be had here: the rotating activity log over java.util.logging.
package com.ixvodex.util.logging;

import com.ixvodex.util.CException;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Activity log written in rotating files by java.util.logging, one line per event:
 * "yyyy-MM-dd HH:mm:ss.SSS;LEVEL;id;line".
 */
public class CActivityLoggerBasic implements IActivityLogger {

	private final Logger pLogger;

	private CActivityLoggerBasic(Logger aLogger) {
		pLogger = aLogger;
	}

	/**
	 * @param aName the name of the logger; a logger of that name made before loses its files.
	 * @param aPattern the file pattern of {@link FileHandler} ("%g": the number of the file); its directory must exist.
	 * @param aLevel the lowest level written (a {@link Level} name or number); null or empty: INFO.
	 * @param aSizeLimit the size of a file, in bytes, before the next one.
	 * @param aFileCount the number of files in the rotation.
	 */
	public static IActivityLogger newLogger(String aName, String aPattern, String aLevel, int aSizeLimit, int aFileCount)
			throws IOException {
		Logger wLogger = Logger.getLogger(aName);
		for (Handler wOld : wLogger.getHandlers()) {
			wLogger.removeHandler(wOld);
			wOld.close();
		}
		FileHandler wHandler = new FileHandler(aPattern, aSizeLimit, aFileCount, true);
		wHandler.setEncoding("UTF-8");
		wHandler.setFormatter(new Formatter() {
			@Override
			public String format(LogRecord aRec) {
				return String.format("%1$tF %1$tT.%1$tL;%2$s;%3$s%n", aRec.getMillis(), aRec.getLevel(), aRec.getMessage());
			}
		});
		wLogger.setUseParentHandlers(false);
		wLogger.setLevel(aLevel == null || aLevel.isEmpty() ? Level.INFO : Level.parse(aLevel.trim()));
		wLogger.addHandler(wHandler);
		return new CActivityLoggerBasic(wLogger);
	}

	public void log(Object aWho, String aId, Level aLevel, String aLine) {
		pLogger.log(aLevel, aId + ';' + aLine);
	}

	public void logError(Object aWho, String aId, String aLine) {
		log(aWho, aId, Level.SEVERE, aLine);
	}

	public void logError(Object aWho, String aId, String aLine, Throwable e) {
		log(aWho, aId, Level.SEVERE, e == null ? aLine : aLine + ';' + CException.eInString(e, '|'));
	}

	public void logInfo(Object aWho, String aId, String aLine) {
		log(aWho, aId, Level.INFO, aLine);
	}
}
