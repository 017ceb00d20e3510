// Replacement of an outside library that cannot be had here: the error of a communication channel.
package com.ixvodex.x3.comm.util;

/**
 * Error of a connection: a read or write failure, or the peer closing it.
 */
public class CCommException extends Exception {
	private static final long serialVersionUID = 1L;

	public CCommException(String aMessage) {
		super(aMessage);
	}
}
