/*
 * Declares the trace calls that CTermTrace implements over a tracer and CTermTraceFile over a
 * local file, so that callers can use either one.
 */
package taltalix.common;

/**
 * Trace of a session: lines, exceptions, titles and steps, written only when the trace is on.
 */
public interface ITermTrace {

	/** @return true if the trace is on */
	boolean traceOn();

	/** Opens a step: the following lines belong to it until {@link #traceEndStep()}. */
	void traceBeginStep(String aStep);

	/** @return the text of the step closed, "" if none */
	String traceEndStep();

	void traceWrite(String aLine);

	void traceWrite(Throwable e);

	void traceWrite(String aMsg, Throwable e);

	/** Writes a line that stands out as a title. */
	void traceWriteTitle(String aTitle);
}
