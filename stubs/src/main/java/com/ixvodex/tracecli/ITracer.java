// Replacement of an outside library that cannot be had here: the tracer interface of the trace client.
package com.ixvodex.tracecli;

/**
 * A tracer writes trace lines while its calls are on; otherwise the calls do nothing.
 */
public interface ITracer {

	/**
	 * @return true when the trace calls write their lines.
	 */
	boolean isTraceCallsOn();

	/**
	 * Writes a line.
	 */
	default void trace(String aText) {
		trace(null, aText, null);
	}

	/**
	 * Writes a line about an object.
	 */
	default void trace(Object aWho, String aText) {
		trace(aWho, aText, null);
	}

	/**
	 * Writes a line about an object, followed by the stack of the exception.
	 */
	void trace(Object aWho, String aText, Throwable e);
}
