// Replacement of an outside library that cannot be had here: the base of the server objects (id, tracer, log, age).
package com.ixvodex.util;

import com.ixvodex.tracecli.CTraceBuffer;
import com.ixvodex.tracecli.ITracer;

/**
 * Base of the server objects: an id, a tracer, a log and the time of creation.
 */
public class CObjectBase {

	/**
	 * The tracer; null: none.
	 */
	protected ITracer pTracer;

	private final String pId;
	private IFormatedLog pLogger;
	private final long pTimeCreated = System.currentTimeMillis();

	/**
	 * @param aTracer the tracer; null: none.
	 * @param aLogger the log; may be set later by {@link #setLogger(IFormatedLog)}.
	 * @param aId the id of the object.
	 */
	public CObjectBase(ITracer aTracer, IFormatedLog aLogger, String aId) {
		pTracer = aTracer;
		pLogger = aLogger;
		pId = aId;
	}

	/**
	 * Appends " Id=[id]".
	 */
	public StringBuilder addDescrInSB(StringBuilder aSB) {
		return CStringFacilities.addInStringDescr(aSB, "Id", pId);
	}

	/**
	 * Appends " Id=[id]".
	 */
	public CTraceBuffer addDescrInTB(CTraceBuffer aTB) {
		return aTB.appendDescr("Id", pId);
	}

	/**
	 * @return the milliseconds since the creation.
	 */
	public long getDuration() {
		return System.currentTimeMillis() - pTimeCreated;
	}

	public String getId() {
		return pId;
	}

	public IFormatedLog getLogger() {
		return pLogger;
	}

	public ITracer getTracer() {
		return pTracer;
	}

	public void setLogger(IFormatedLog aLogger) {
		pLogger = aLogger;
	}

	/**
	 * Writes "id text" on the standard output.
	 */
	public void toConsole(String aText) {
		System.out.println(pId + ' ' + aText);
	}

	/**
	 * @return true when the tracer writes.
	 */
	public boolean traceOn() {
		return pTracer != null && pTracer.isTraceCallsOn();
	}

	public void traceWrite(String aText) {
		if (traceOn()) pTracer.trace(this, aText);
	}
}
