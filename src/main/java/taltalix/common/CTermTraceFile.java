/*
 * Sends a session's trace lines to a local file, adding the thread name to each line. The static
 * appendLine, also used by the local log, opens the file in append mode for each line, under one
 * lock shared by all writers.
 */
package taltalix.common;

import com.ixvodex.tracecli.ITracer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Trace of a session written to the local trace file (local mode), each line with its time and
 * thread. Every session appends to the same file.
 */
public class CTermTraceFile extends CTermTrace {

	private static final Object sLock = new Object();
	private final File pFile;

	/**
	 * @param aTracer the session's tracer (the trace is on only while one is set)
	 * @param aFile the trace file
	 */
	public CTermTraceFile(ITracer aTracer, File aFile) {
		super(aTracer);
		pFile = aFile;
	}

	@Override
	protected void writeLine(String aLine) {
		appendLine(pFile, "[" + Thread.currentThread().getName() + "] " + aLine);
	}

	/**
	 * Appends a line after its time to a file (UTF-8), one writer at a time; a failure is told on
	 * standard error. The local log writes its file with it too.
	 * @return the line written, with its time
	 */
	static String appendLine(File aFile, String aLine) {
		// SimpleDateFormat instances can't be shared between threads, so one is made per call. The
		// time is taken before the lock, so lines from concurrent threads may land slightly out of
		// time order.
		String wLine = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + ' ' + aLine;
		synchronized (sLock) {
			try (Writer wWriter = new OutputStreamWriter(new FileOutputStream(aFile, true), StandardCharsets.UTF_8)) {
				wWriter.write(wLine + System.lineSeparator());
			} catch (Exception e) {
				System.err.println("Can't write file [" + aFile.getAbsolutePath() + "] " + e.getMessage());
			}
		}
		return wLine;
	}
}
