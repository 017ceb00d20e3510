// Replacement of an outside library that cannot be had here: the X3 client library (a request of an X3 client).
package com.ixvodex.x3.comm.client.ixvodex.adapi.client;

import com.sage.x3.comm.protocol.client.IIxvodexRequest;

/**
 * A request of an X3 client to its server: the X3 action it carries.
 */
public interface IAdapiRequest extends IIxvodexRequest {

	int getActionId();
}
