// Replacement of an outside library that cannot be had here: the X3 client library (a screen of an X3 window).
package com.ixvodex.x3.comm.client.ixvodex.adapi;

import com.ixvodex.x3.comm.protocol.CStructIst;

/**
 * A screen of an X3 window; its children are its blocks.
 */
public class CAdapiScreen extends CAdapiEntity {

	public CAdapiScreen(String aId, CStructIst aIst) {
		super(CAdapiEntityTyp.SCREEN, aId, aIst);
	}
}
