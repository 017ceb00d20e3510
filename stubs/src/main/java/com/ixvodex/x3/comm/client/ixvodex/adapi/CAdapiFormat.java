// Replacement of an outside library that cannot be had here: the X3 client library (the format of a field).
package com.ixvodex.x3.comm.client.ixvodex.adapi;

import com.ixvodex.x3.formater.IFormat;

/**
 * The X3 format of a field, for the formatter of a kind.
 */
public class CAdapiFormat implements IFormat {

	private final String pFormat;

	/**
	 * @param aKind kind of the formatter (IFormater.getKind()); the formats read the same for
	 * every kind.
	 * @param aFormat X3 format string, e.g. "K:10", "N:8.2", "D".
	 */
	public CAdapiFormat(int aKind, String aFormat) {
		pFormat = aFormat;
	}

	/** @return the format that leaves values free. */
	public static CAdapiFormat newEmptyFormat(int aKind) {
		return new CAdapiFormat(aKind, "");
	}

	@Override
	public String getString() {
		return pFormat;
	}
}
