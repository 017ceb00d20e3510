// Replacement of an outside library that cannot be had here: the maker of formatters.
package com.ixvodex.x3.formater;

import com.ixvodex.tracecli.ITracer;

/**
 * Makes the formatter of a kind. The one kind known is "STD" (also taken for an empty name); a
 * formatter of another kind works as STD but is not valid.
 */
public final class CFormaterFactory {

	public static final String KIND_STD_NAME = "STD";
	public static final int KIND_STD = 1;
	public static final int KIND_UNKNOWN = 0;

	private CFormaterFactory() {
	}

	public static IFormater newFormater(ITracer aTracer, String aKind) {
		boolean wStd = aKind == null || aKind.isEmpty() || KIND_STD_NAME.equalsIgnoreCase(aKind);
		return new CFormater(wStd ? KIND_STD : KIND_UNKNOWN, wStd ? KIND_STD_NAME : aKind);
	}
}
