// Replacement of an outside library that cannot be had here: the X3 client library (where the descriptions of the X3 server are).
package com.ixvodex.x3.comm.client.ixvodex.adapi.client;

import java.io.File;

/**
 * Keeps the descriptions the X3 server publishes (windows, profiles, styles): they are under
 * SOURCE/&lt;SOLUTION&gt;/X3_PUB/&lt;FOLDER&gt;/GEN of its data directory.
 */
public interface IAdapiResourcesMgr {

	/** @return the data directory the X3 server publishes to. */
	File getX3DataDir();
}
