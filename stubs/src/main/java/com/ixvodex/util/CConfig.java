// Replacement of an outside library that cannot be had here: a configuration read as typed parameters.
package com.ixvodex.util;

import com.ixvodex.tracecli.ITracer;

import java.util.Properties;

/**
 * Properties read as typed parameters. Every typed read goes through {@link #getParam(String)}.
 */
public class CConfig extends Properties {

	private static final long serialVersionUID = 1L;

	/**
	 * The tracer: traces the values that are not numbers.
	 */
	protected transient ITracer pTracer;

	public CConfig(ITracer aTracer) {
		pTracer = aTracer;
	}

	/**
	 * @return true when the value is "true", "yes", "on" or "1", case ignored.
	 */
	public boolean getBoolParam(String aKey) {
		String wValue = getParam(aKey);
		return wValue != null && ("true".equalsIgnoreCase(wValue) || "yes".equalsIgnoreCase(wValue)
				|| "on".equalsIgnoreCase(wValue) || "1".equals(wValue));
	}

	/**
	 * @return the value as an int; 0 when absent or not a number.
	 */
	public int getIntParam(String aKey) {
		return getIntParam(aKey, 0);
	}

	/**
	 * @return the value as an int; aDefValue when absent or not an int.
	 */
	public int getIntParam(String aKey, int aDefValue) {
		long wValue = getLongParam(aKey, aDefValue);
		return wValue == (int) wValue ? (int) wValue : aDefValue;
	}

	/**
	 * @return the value as a long; aDefValue when absent or not a number.
	 */
	public long getLongParam(String aKey, long aDefValue) {
		String wValue = getParam(aKey);
		if (wValue == null || wValue.isEmpty()) return aDefValue;
		try {
			return Long.parseLong(wValue.trim());
		} catch (NumberFormatException e) {
			if (pTracer != null) pTracer.trace(this, "Not a number: " + aKey + "=[" + wValue + "]");
			return aDefValue;
		}
	}

	/**
	 * @return the value; null when absent.
	 */
	public String getParam(String aKey) {
		return getProperty(aKey);
	}

	/**
	 * @return the value; "" when absent.
	 */
	public String getStrParam(String aKey) {
		String wValue = getParam(aKey);
		return wValue == null ? "" : wValue;
	}
}
