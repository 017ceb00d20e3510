// Replacement of an outside library that cannot be had here: the X3 client library (what an X3 client tells of its state).
package com.ixvodex.x3.comm.client.ixvodex.adapi.client;

/**
 * What an X3 client tells of the state its last reply left.
 */
public interface IAdapiClient {

	/** @return true when the last reply holds an error of the client itself. */
	boolean hasLogicalErrorMess();

	boolean hasModifiedMenus();

	boolean hasModifiedStatusBar();
}
