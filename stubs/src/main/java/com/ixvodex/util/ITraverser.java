// Replacement of an outside library that cannot be had here: the callback of the traversals.
package com.ixvodex.util;

/**
 * Callback a traversal calls on each element it reaches, parents before their children.
 */
public interface ITraverser {

	/**
	 * The moment of the call.
	 */
	enum When {
		/** The traversal reaches the element, before its children. */
		START
	}

	/**
	 * @param aValue the element.
	 * @param aIdx its index among its siblings.
	 * @param aWhen the moment of the call.
	 * @return true to stop the traversal.
	 */
	boolean doWhenTraverse(Object aValue, int aIdx, When aWhen);
}
