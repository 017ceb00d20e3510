// Replacement of an outside library that cannot be had here: the tracer that writes nothing.
package com.ixvodex.tracecli;

/**
 * Tracer whose calls are always off.
 */
public final class CTracerNull implements ITracer {

	private static final CTracerNull sInstance = new CTracerNull();

	private CTracerNull() {
	}

	/**
	 * @return the shared instance.
	 */
	public static CTracerNull getInstance() {
		return sInstance;
	}

	public boolean isTraceCallsOn() {
		return false;
	}

	public void trace(Object aWho, String aText, Throwable e) {
	}
}
