/*
 * Carries the terminal object that raised an error, and writes the message to that object's trace
 * as soon as the exception is built.
 */
package taltalix.common;

/**
 * Exception of the terminal server, attached to the object that raised it when there is one.<br>
 * Built with an object, it is written in that object's trace at once, so that an exception that
 * is only built (not thrown) still leaves its message in the trace.
 */
public class CTermException extends Exception {
	private static final long serialVersionUID = 1L;

	/** Object that raised the exception, or null */
	private final transient CTermObject pTermObject;

	public CTermException(String aMsg) {
		this(null, aMsg, null);
	}

	public CTermException(String aMsg, Exception aCause) {
		this(null, aMsg, aCause);
	}

	public CTermException(CTermObject aObject, String aMsg) {
		this(aObject, aMsg, null);
	}

	public CTermException(CTermObject aObject, String aMsg, Exception aCause) {
		super(aMsg, aCause);
		pTermObject = aObject;
		// Because the write happens in the constructor, building the exception is enough to trace
		// it. Nothing is written without an object, or while that object's trace is off.
		if (aObject != null && aObject.traceOn()) aObject.traceWrite("CTermException - " + aMsg);
	}

	/** @return the object that raised the exception, or null */
	public CTermObject getTermObject() {
		return pTermObject;
	}
}
