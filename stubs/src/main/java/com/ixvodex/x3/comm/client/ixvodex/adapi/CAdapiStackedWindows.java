// Replacement of an outside library that cannot be had here: the X3 client library (a list of X3 windows).
package com.ixvodex.x3.comm.client.ixvodex.adapi;

import com.ixvodex.util.ITraverser;

import java.util.ArrayList;

/**
 * X3 windows of a reply, from the lowest of the stack.
 */
public class CAdapiStackedWindows extends ArrayList<CAdapiStackedWindow> {
	private static final long serialVersionUID = 1L;

	/**
	 * Gives each window with its screens, blocks, rows and fields, parents first, to the traverser
	 * until it asks to stop.
	 */
	public void traverseAll(ITraverser aTraverser) {
		for (int i = 0; i < size() && !get(i).traverseAll(aTraverser, i); i++);
	}
}
