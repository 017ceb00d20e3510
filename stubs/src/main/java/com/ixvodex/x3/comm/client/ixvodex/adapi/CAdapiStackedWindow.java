// Replacement of an outside library that cannot be had here: the X3 client library (an X3 window of the window stack).
package com.ixvodex.x3.comm.client.ixvodex.adapi;

import com.ixvodex.x3.comm.protocol.CStructIst;

/**
 * An X3 window of the window stack; its id is the id of its description, its children are its
 * screens.
 */
public class CAdapiStackedWindow extends CAdapiEntity {

	private final long pTimeStampMilliSec;
	private String pComplementDescr = null;

	/**
	 * @param aTimeStampMilliSec time stamp of the window's description.
	 */
	public CAdapiStackedWindow(String aId, CStructIst aIst, long aTimeStampMilliSec) {
		super(CAdapiEntityTyp.WINDOW, aId, aIst);
		pTimeStampMilliSec = aTimeStampMilliSec;
	}

	public long getTimeStampMilliSec() {
		return pTimeStampMilliSec;
	}

	/** The X3 stand-in sends no menu bar. */
	public boolean hasModifiedMenus() {
		return false;
	}

	public CAdapiEntity getAdapiMenuBar() {
		return null;
	}

	/** @return true when the reply gives the window's complementary description ("title;height;width"). */
	public boolean hasNdOWinComplementDescr() {
		return pComplementDescr != null;
	}

	public String getNdOWinComplementDescr() {
		return pComplementDescr;
	}

	/** @param aDescr the window's complementary description, "title;height;width" */
	public void setNdOWinComplementDescr(String aDescr) {
		pComplementDescr = aDescr;
	}
}
