// Replacement of an outside library that cannot be had here: the interface of self-describing objects.
package com.ixvodex.util;

/**
 * An object that describes its state as text.
 */
public interface IXDescriber {

	/**
	 * Appends the description to aSB.
	 * @return aSB
	 */
	StringBuilder descrToBuilder(StringBuilder aSB);

	/**
	 * @return the description.
	 */
	String descrToString();
}
