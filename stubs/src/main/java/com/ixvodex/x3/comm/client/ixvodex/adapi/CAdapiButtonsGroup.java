// Replacement of an outside library that cannot be had here: the X3 client library (the buttons of an X3 window).
package com.ixvodex.x3.comm.client.ixvodex.adapi;

import com.ixvodex.x3.comm.protocol.CStructIst;

/**
 * The buttons of an X3 window: its children are the buttons, each with the action code (NAC) of
 * its description as id.
 */
public class CAdapiButtonsGroup extends CAdapiEntity {

	public CAdapiButtonsGroup(String aId, CStructIst aIst) {
		super(null, aId, aIst);
	}

	public boolean isModified() {
		return hasModifications();
	}
}
