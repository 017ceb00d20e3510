// Replacement of an outside library that cannot be had here: the X3 client library (kinds of window entities).
package com.ixvodex.x3.comm.client.ixvodex.adapi;

/**
 * Kinds of the entities of an X3 window, from the window down to its fields; the other entities
 * (buttons, menus) have none.
 */
public enum CAdapiEntityTyp {
	WINDOW, SCREEN, BLOC, ROW, FIELD
}
