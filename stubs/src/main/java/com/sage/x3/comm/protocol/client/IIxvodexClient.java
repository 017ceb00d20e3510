// Replacement of an outside library that cannot be had here: the X3 client library (its client kinds).
package com.sage.x3.comm.protocol.client;

/**
 * A client of an X3 server.
 */
public interface IIxvodexClient {

	/**
	 * The kinds of X3 clients: JULIET is the client of the terminal server.
	 */
	enum ETypeClient {
		JULIET
	}
}
