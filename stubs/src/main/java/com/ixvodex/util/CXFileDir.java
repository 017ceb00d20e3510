// Replacement of an outside library that cannot be had here: a directory.
package com.ixvodex.util;

import java.io.File;

/**
 * A directory; a relative path resolves against the working directory.
 */
public class CXFileDir extends File {

	private static final long serialVersionUID = 1L;

	public CXFileDir(String aPath) {
		super(aPath);
	}

	public CXFileDir(String aParentPath, String aName) {
		super(aParentPath, aName);
	}

	public CXFileDir(File aParent, String aName) {
		super(aParent, aName);
	}

	/**
	 * Creates the directory and its missing parents.
	 * @return true when the directory exists afterwards.
	 */
	public boolean createHierarchy() {
		return mkdirs() || isDirectory();
	}
}
