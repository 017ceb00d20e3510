// Replacement of an outside library that cannot be had here: the X3 client library (a block of an X3 window).
package com.ixvodex.x3.comm.client.ixvodex.adapi;

import com.ixvodex.x3.comm.protocol.CStructIst;

/**
 * A block of an X3 window, the source of its data; its children are its fields (list block) or its
 * rows (table block).
 */
public class CAdapiDataSrc extends CAdapiEntity {

	private boolean pImageCopy = false;

	public CAdapiDataSrc(String aId, CStructIst aIst) {
		super(CAdapiEntityTyp.BLOC, aId, aIst);
	}

	/** @return true when the rows sent complete those already shown; the X3 stand-in sends whole blocks. */
	public boolean isComplementaryLoading() {
		return false;
	}

	/** @return true when the rows sent replace all the rows shown (a new page of the table). */
	public boolean mustSendImageCopyToBrowser() {
		return pImageCopy;
	}

	/** @return this block, its rows replacing all the rows shown */
	public CAdapiDataSrc setImageCopy() {
		pImageCopy = true;
		return this;
	}
}
