/*
 * Formats each log call as a level, the caller's simple class name and the message. It appends the
 * line with its time to the local log file through the shared file writer, and echoes the timed
 * line on standard output.
 */
package taltalix.common;

import com.ixvodex.util.IFormatedLog;

import java.io.File;

/**
 * Log of the local mode: each line on the console and appended to the local log file
 * (SERVERSLOGS/TALTALIX/LOG/TermServer.log of the data dir).
 */
public class CTermLogLocal implements IFormatedLog {

	private final File pFile;

	public CTermLogLocal(CTermFiles aFiles) {
		pFile = aFiles.getFileLog();
	}

	public void logErr(Object aWho, String aMsg, Throwable e) {
		write("ERROR", aWho, aMsg, CTermTrace.stackTrace(e));
	}

	public void logErr(Object aWho, String aMsg, String aDetail) {
		write("ERROR", aWho, aMsg, aDetail);
	}

	public void logLine(Object aWho, String aLine) {
		// The level is padded to five characters so that INFO and ERROR lines line up.
		write("INFO ", aWho, aLine, null);
	}

	public void logLine(Object aWho, String aLine, Throwable e) {
		write("INFO ", aWho, aLine, CTermTrace.stackTrace(e));
	}

	/** Writes "time level class message" and the detail on the next lines, if any. */
	private void write(String aLevel, Object aWho, String aMsg, String aDetail) {
		// A null caller is written as "-": logLine(null, "started") writes "INFO  - started" after
		// the time.
		StringBuilder wSB = new StringBuilder(aLevel).append(' ').append(aWho == null ? "-" : aWho.getClass().getSimpleName());
		wSB.append(' ').append(aMsg);
		if (aDetail != null && aDetail.length() != 0) wSB.append(System.lineSeparator()).append(aDetail);
		System.out.println(CTermTraceFile.appendLine(pFile, wSB.toString()));
	}
}
