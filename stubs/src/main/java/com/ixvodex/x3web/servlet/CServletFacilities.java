// Replacement of an outside library that cannot be had here: the banner lines of the servlet logs.
package com.ixvodex.x3web.servlet;

/**
 * Banner lines of the servlet logs.
 */
public final class CServletFacilities {

	private CServletFacilities() {
	}

	/**
	 * @return the line that opens a step of the service, e.g. "==== Title : BEGIN ====".
	 */
	public static String buildLigneBegin(String aTitle) {
		return "==== " + aTitle + " : BEGIN ====";
	}

	/**
	 * @return the line that closes a step of the service, e.g. "==== Title : END ====".
	 */
	public static String buildLigneEnd(String aTitle) {
		return "==== " + aTitle + " : END ====";
	}
}
