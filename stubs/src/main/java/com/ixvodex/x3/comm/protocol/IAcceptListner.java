// Replacement of an outside library that cannot be had here: listener of the connections a daemon accepts.
package com.ixvodex.x3.comm.protocol;

/**
 * Gets each connection accepted by a {@link CConnDeamon}, in the daemon's thread.
 */
public interface IAcceptListner {

	/**
	 * @throws Exception refuses the connection: the daemon closes it.
	 */
	public void listenAcceptConn(CConnServer aServerConn) throws Exception;
}
