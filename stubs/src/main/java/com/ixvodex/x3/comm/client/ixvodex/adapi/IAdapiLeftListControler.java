// Replacement of an outside library that cannot be had here: the X3 client library (the loading of a left list).
package com.ixvodex.x3.comm.client.ixvodex.adapi;

import com.ixvodex.x3.comm.protocol.CStructIst;

/**
 * Follows and may stop the loading of a left list: the client calls startLoading, then
 * mustLoadingContinue before each entry, then stopLoading.
 */
public interface IAdapiLeftListControler {

	void startLoading(CStructIst aLeftListIst);

	/** @return false to stop the loading before the next entry. */
	boolean mustLoadingContinue(CStructIst aLeftListIst);

	void stopLoading(CStructIst aLeftListIst);
}
