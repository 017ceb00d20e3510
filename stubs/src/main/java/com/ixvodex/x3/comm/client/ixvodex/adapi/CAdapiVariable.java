// Replacement of an outside library that cannot be had here: the X3 client library (a field of an X3 window).
package com.ixvodex.x3.comm.client.ixvodex.adapi;

import com.ixvodex.x3.comm.protocol.CStructIst;

/**
 * A field of an X3 window and its value. The X3 stand-in keeps values in the form the user types
 * and sees them, so the server value and the browser value are the same.
 */
public class CAdapiVariable extends CAdapiEntity {

	private final String pValue;
	private final boolean pCombo;
	private boolean pServerValueModified = true;

	/**
	 * @param aCombo true for a field whose value is chosen in a menu.
	 */
	public CAdapiVariable(String aId, CStructIst aIst, String aValue, boolean aCombo) {
		super(CAdapiEntityTyp.FIELD, aId, aIst);
		pValue = aValue;
		pCombo = aCombo;
	}

	public String getServerValue() {
		return pValue;
	}

	public String getBrowserValue() {
		return pValue;
	}

	public boolean isInputTypeCombo() {
		return pCombo;
	}

	@Override
	public boolean hasServerValueModification() {
		return pServerValueModified;
	}

	public void razServerValueModified() {
		pServerValueModified = false;
	}
}
