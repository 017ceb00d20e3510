/*
 * Writes a session's trace lines through an ITracer, indenting each by the number of open steps
 * kept on a stack. The public writers are synchronized so that the step stack and the lines
 * written stay consistent across threads. Subclasses change only where a line goes, by overriding
 * writeLine.
 */
package taltalix.common;

import com.ixvodex.tracecli.ITracer;
import com.ixvodex.util.CException;

import taltalix.utils.CStackLifo;

/**
 * Trace of a session over an ITracer: lines are indented by the depth of the open steps, and
 * written only while the trace is on and the tracer writes.
 */
public class CTermTrace implements ITermTrace {

	private static final String INDENT = "  ";

	private volatile ITracer pTracer;
	private volatile boolean pTraceOn = false;
	/** Names of the open steps, as many as the lines' indent */
	private final CStackLifo<String> pSteps = new CStackLifo<String>();

	public CTermTrace(ITracer aTracer) {
		pTracer = aTracer;
	}

	public ITracer getITracer() {
		return pTracer;
	}

	/**
	 * @param aTracer new tracer, null to stop tracing
	 * @param aTraceOn trace on or off
	 */
	public synchronized void setITracer(ITracer aTracer, boolean aTraceOn) {
		pTracer = aTracer;
		pTraceOn = aTraceOn;
	}

	public void setTraceOn(boolean aTraceOn) {
		pTraceOn = aTraceOn;
	}

	/** @return true when the trace is on and the tracer writes */
	public boolean traceOn() {
		// The tracer is read once into a local, so a concurrent setITracer cannot null it between
		// the check and the call.
		ITracer wTracer = pTracer;
		return pTraceOn && wTracer != null && wTracer.isTraceCallsOn();
	}

	/** Opens a step; steps are counted even while the trace is off, so that begin and end match. */
	public synchronized void traceBeginStep(String aStep) {
		if (traceOn()) write("BeginStep " + aStep);
		// The push comes after the write, and traceEndStep pops before writing. So BeginStep A and
		// EndStep A sit at the outer depth and the lines between them are indented one step more:
		// BeginStep A, then "  x", then EndStep A.
		pSteps.push(aStep);
	}

	/** @return the text of the step closed (as given to traceBeginStep), "" if none is open */
	public synchronized String traceEndStep() {
		String wStep = pSteps.pop();
		// A null from the stack is taken as no open step.
		if (wStep == null) return "";
		if (traceOn()) write("EndStep " + wStep);
		return wStep;
	}

	public synchronized void traceWrite(String aLine) {
		if (traceOn()) write(aLine);
	}

	public synchronized void traceWrite(Throwable e) {
		if (traceOn()) write(stackTrace(e));
	}

	public synchronized void traceWrite(String aMsg, Throwable e) {
		if (traceOn()) write(aMsg + "\n" + stackTrace(e));
	}

	public synchronized void traceWriteTitle(String aTitle) {
		if (traceOn()) write("===== " + aTitle + " =====");
	}

	/** @return the exception and its stack, as text */
	protected static String stackTrace(Throwable e) {
		return e == null ? "" : CException.eInString(e);
	}

	/** Writes one line (which may hold line breaks), indented by the depth of the open steps. */
	private void write(String aLine) {
		writeLine(INDENT.repeat(pSteps.size()) + aLine);
	}

	/** Sends a line to its destination: the tracer. */
	protected void writeLine(String aLine) {
		pTracer.trace(aLine);
	}
}
