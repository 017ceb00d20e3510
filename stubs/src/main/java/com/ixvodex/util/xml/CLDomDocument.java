// Replacement of an outside library that cannot be had here: a light DOM document to build and serialize.
package com.ixvodex.util.xml;

import com.ixvodex.tracecli.ITracer;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * A document to build element by element and to serialize as XML text (over the JDK's javax.xml).
 */
public class CLDomDocument {

	private final Document pDoc;
	private final ITracer pTracer;

	/**
	 * @param aTracer traces a failed serialization; null: none.
	 */
	public CLDomDocument(ITracer aTracer) {
		pTracer = aTracer;
		try {
			pDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sets aElmt as the root element.
	 * @return aElmt
	 */
	public CLDomElement appendChild(CLDomElement aElmt) {
		pDoc.appendChild(aElmt.getElement());
		return aElmt;
	}

	/**
	 * @return a new element of this document, not yet placed.
	 */
	public CLDomElement createElement(String aTag) {
		return new CLDomElement(this, pDoc.createElement(aTag));
	}

	/**
	 * @return the document as indented XML text, without the XML declaration.
	 */
	public String serialize() {
		try {
			Transformer wTrans = TransformerFactory.newInstance().newTransformer();
			wTrans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			wTrans.setOutputProperty(OutputKeys.INDENT, "yes");
			StringWriter wSW = new StringWriter();
			wTrans.transform(new DOMSource(pDoc), new StreamResult(wSW));
			return wSW.toString();
		} catch (Exception e) {
			if (pTracer != null) pTracer.trace(this, "Serialization failed", e);
			throw new IllegalStateException(e);
		}
	}
}
