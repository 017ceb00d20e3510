// Replacement of an outside library that cannot be had here: the X3 client library (a menu of the menu bar of an X3 window).
package com.ixvodex.x3.comm.client.ixvodex.adapi;

/**
 * A menu of the menu bar of an X3 window. The X3 stand-in sends no menu bar.
 */
public class CAdapiMenu extends CAdapiEntity {

	public CAdapiMenu(String aId) {
		super(null, aId, null);
	}
}
