// Replacement of an outside library that cannot be had here: a file in a directory.
package com.ixvodex.util;

import java.io.File;

/**
 * A file in a directory.
 */
public class CXFile extends File {

	private static final long serialVersionUID = 1L;

	public CXFile(File aDir, String aName) {
		super(aDir, aName);
	}
}
