// Replacement of an outside library that cannot be had here: the X3 client library (what a connection is opened with).
package com.ixvodex.x3.comm.client.ixvodex.adapi;

/**
 * What an X3 connection is opened with: the server and the X3 solution and folder, the user, his
 * password and language.
 */
public interface IAdapiClientCtx {

	String getServerHostname();

	int getServerPort();

	String getX3Solution();

	String getX3Folder();

	String getUserId();

	/** @param aHidden true: the password hidden, one '*' per character. */
	String getX3Password(boolean aHidden);

	String getLanguage();
}
