// Replacement of an outside library that cannot be had here: the X3 client library (a request to the server).
package com.sage.x3.comm.protocol.client;

/**
 * A request of an {@link IIxvodexClient} to its X3 server.
 */
public interface IIxvodexRequest {
}
