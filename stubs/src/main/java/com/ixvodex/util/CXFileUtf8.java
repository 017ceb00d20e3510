// Replacement of an outside library that cannot be had here: a text file in UTF-8.
package com.ixvodex.util;

import java.io.File;

/**
 * A text file in UTF-8.
 */
public class CXFileUtf8 extends CXFileText {

	private static final long serialVersionUID = 1L;

	public CXFileUtf8(File aDir, String aName) {
		super(aDir, aName);
	}
}
