// Replacement of an outside library that cannot be had here: an error of the X3 protocol, with its code.
package com.ixvodex.x3.comm.util;

/**
 * Error of the X3 protocol; the code tells which one it is.
 */
public class CX3ProtocolException extends CCommException {
	private static final long serialVersionUID = 1L;

	private final int pCode;

	public CX3ProtocolException(int aCode, String aMessage) {
		super(aMessage);
		pCode = aCode;
	}

	public int getCode() {
		return pCode;
	}
}
