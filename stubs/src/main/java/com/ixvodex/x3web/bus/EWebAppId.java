// Replacement of an outside library that cannot be had here: the ids of the web applications.
package com.ixvodex.x3web.bus;

/**
 * Ids of the web applications of an installation.
 */
public enum EWebAppId {
	TERMSERVER
}
