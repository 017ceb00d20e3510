// Replacement of an outside library that cannot be had here: the X3 client library (the messages X3 sends during a request).
package com.ixvodex.x3.comm.client.ixvodex.adapi;

/**
 * Gets the messages the X3 server sends while it works on a request, before its reply.
 */
public interface IAdapiSynchronousMessListner {

	void showSynchronousMess(CAdapiMessage aMessage);
}
