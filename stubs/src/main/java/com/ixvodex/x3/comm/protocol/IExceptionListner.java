// Replacement of an outside library that cannot be had here: listener of the end of a connection.
package com.ixvodex.x3.comm.protocol;

/**
 * Told, in the reading thread, that a connection has failed or was closed by the peer. It is not
 * called when the connection is closed by {@link CConnServer#close()}.
 */
public interface IExceptionListner {

	public void listenException(Exception aException);
}
