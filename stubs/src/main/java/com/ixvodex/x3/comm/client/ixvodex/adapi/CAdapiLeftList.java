// Replacement of an outside library that cannot be had here: the X3 client library (the left list of an X3 window).
package com.ixvodex.x3.comm.client.ixvodex.adapi;

import com.ixvodex.x3.comm.protocol.CStructIst;

/**
 * The left list of an X3 window: the entries to choose from beside its screens.
 */
public class CAdapiLeftList extends CAdapiEntity {

	public CAdapiLeftList(String aId, CStructIst aIst) {
		super(null, aId, aIst);
	}
}
