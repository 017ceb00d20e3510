// Replacement of an outside library that cannot be had here: a DOM document and walks in it.
package com.ixvodex.util;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Holds a DOM document (over the JDK's javax.xml) and walks among its elements.
 */
public class CXDomUtils {

	private final Document pDom;

	/**
	 * A new empty document.
	 */
	public CXDomUtils() throws ParserConfigurationException {
		pDom = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	}

	public CXDomUtils(Document aDom) {
		pDom = aDom;
	}

	/**
	 * The document read from an XML file (its encoding as the file declares, UTF-8 if none).
	 */
	public CXDomUtils(CXFileText aFile) throws Exception {
		pDom = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(aFile);
	}

	/**
	 * @return a copy of aElmt (with its descendants when aDeep) owned by the document of aDest, not yet placed.
	 */
	public static Element cloneElement(CXDomUtils aDest, Element aElmt, boolean aDeep) {
		return (Element) aDest.getDom().importNode(aElmt, aDeep);
	}

	/**
	 * @return the first child of aElmt that is a text node; null if none.
	 */
	public static Node findTextNode(Element aElmt) {
		for (Node wNode = aElmt.getFirstChild(); wNode != null; wNode = wNode.getNextSibling()) {
			if (wNode.getNodeType() == Node.TEXT_NODE) return wNode;
		}
		return null;
	}

	public Document getDom() {
		return pDom;
	}

	/**
	 * @return the first child element of aElmt; null if none.
	 */
	public static Element getFirstChildElmt(Element aElmt) {
		return firstElmtFrom(aElmt.getFirstChild());
	}

	/**
	 * @return the first child element of aElmt named aTag; null if none or if aElmt is null.
	 */
	public static Element getFirstChildElmtByTag(Element aElmt, String aTag) {
		Element wElmt = aElmt == null ? null : getFirstChildElmt(aElmt);
		while (wElmt != null && !wElmt.getNodeName().equals(aTag)) wElmt = getFirstSiblingElmt(wElmt);
		return wElmt;
	}

	/**
	 * @return the next sibling element of aElmt; null if none.
	 */
	public static Element getFirstSiblingElmt(Element aElmt) {
		return firstElmtFrom(aElmt.getNextSibling());
	}

	/**
	 * @return the root element; null if none.
	 */
	public Element getRootElmt() {
		return pDom.getDocumentElement();
	}

	/**
	 * @return the text of aElmt and its descendants.
	 */
	public static String getValueStr(Element aElmt) {
		return aElmt.getTextContent();
	}

	private static Element firstElmtFrom(Node aNode) {
		Node wNode = aNode;
		while (wNode != null && wNode.getNodeType() != Node.ELEMENT_NODE) wNode = wNode.getNextSibling();
		return (Element) wNode;
	}
}
