// Replacement of an outside library that cannot be had here: a text file.
package com.ixvodex.util;

import java.io.File;

/**
 * A text file; an XML text file declares its own encoding.
 */
public class CXFileText extends CXFile {

	private static final long serialVersionUID = 1L;

	public CXFileText(File aDir, String aName) {
		super(aDir, aName);
	}
}
