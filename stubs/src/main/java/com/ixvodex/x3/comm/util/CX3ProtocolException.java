// Replacement of an outside library that cannot be had here: an error of the X3 protocol.
package com.ixvodex.x3.comm.util;

/**
 * Error of the X3 protocol.
 */
public class CX3ProtocolException extends CCommException {
	private static final long serialVersionUID = 1L;

	/** The code of the error is taken for the callers' sake; nothing reads it here. */
	public CX3ProtocolException(int aCode, String aMessage) {
		super(aMessage);
	}
}
