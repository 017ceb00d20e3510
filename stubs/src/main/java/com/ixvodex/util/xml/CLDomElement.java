// Replacement of an outside library that cannot be had here: an element of a light DOM document.
package com.ixvodex.util.xml;

import org.w3c.dom.Element;

/**
 * An element of a {@link CLDomDocument}.
 */
public class CLDomElement {

	private final CLDomDocument pDoc;
	private final Element pElmt;

	CLDomElement(CLDomDocument aDoc, Element aElmt) {
		pDoc = aDoc;
		pElmt = aElmt;
	}

	/**
	 * Appends aChild as the last child.
	 * @return aChild
	 */
	public CLDomElement appendChild(CLDomElement aChild) {
		pElmt.appendChild(aChild.pElmt);
		return aChild;
	}

	Element getElement() {
		return pElmt;
	}

	public CLDomDocument getOwnerDocument() {
		return pDoc;
	}

	/**
	 * Sets the attribute; a null value is written as "".
	 */
	public void setAttribute(String aName, String aValue) {
		pElmt.setAttribute(aName, aValue == null ? "" : aValue);
	}

	/**
	 * Replaces the content by the text.
	 */
	public void setText(String aText) {
		pElmt.setTextContent(aText);
	}
}
