// Replacement of an outside library that cannot be had here: a message of a server reply.
package com.ixvodex.util.reply;

/**
 * A message of a server reply: a type, a text, and whether it aborts the client or comes from
 * the web server (such messages are not shown as boxes).
 */
public class CReplyMessage {

	private final boolean pAbort;
	private final String pMess;
	private final int pTyp;
	private final boolean pWebServer;

	/**
	 * A message that neither aborts nor comes from the web server.
	 */
	public CReplyMessage(int aTyp, String aMess) {
		this(aTyp, aMess, false, false);
	}

	public CReplyMessage(int aTyp, String aMess, boolean aAbort, boolean aWebServer) {
		pTyp = aTyp;
		pMess = aMess;
		pAbort = aAbort;
		pWebServer = aWebServer;
	}

	public String getMess() {
		return pMess;
	}

	public int getTyp() {
		return pTyp;
	}

	/**
	 * @return the type as text (its number here; a subclass may name it).
	 */
	public String getTypeInString() {
		return String.valueOf(pTyp);
	}

	public boolean isAbortMessage() {
		return pAbort;
	}

	public boolean isWebServerMessage() {
		return pWebServer;
	}
}
