// Replacement of an outside library that cannot be had here: the X3 client library (a message of the X3 server).
package com.ixvodex.x3.comm.client.ixvodex.adapi;

import com.ixvodex.util.reply.CReplyMessage;

/**
 * A message of the X3 server, shown as a box: its type (TYP_*, see TYP_NAMES) gives the buttons,
 * its default button counts from 1. A message with automatic reply expects no answer; with a sleep
 * it answers by itself after that many seconds. An abort message closes the client.
 */
public class CAdapiMessage extends CReplyMessage {

	public static final int TYP_INFO = 0;
	public static final int TYP_WARNING = 1;
	public static final int TYP_ERROR = 2;
	public static final int TYP_YESNO = 3;

	/** Names of the types, from 0; type 25 is a voice message, sent as is to the terminal */
	private static final String[] TYP_NAMES = {"INFO", "WARNING", "ERROR", "YESNO", "YESNOCANCEL", "OKCANCEL",
			"ABORTRETRYIGNORE", "RETRYCANCEL"};

	private final String pTitle;
	private final int pDefBtn;
	private final boolean pReplyAuto;
	private final int pUserMaxSleep;

	public CAdapiMessage(int aTyp, String aTitle, String aMess, int aDefBtn, boolean aReplyAuto, int aUserMaxSleep,
			boolean aAbort) {
		super(aTyp, aMess, aAbort, false);
		pTitle = aTitle;
		pDefBtn = aDefBtn;
		pReplyAuto = aReplyAuto;
		pUserMaxSleep = aUserMaxSleep;
	}

	public String getTitle() {
		return pTitle;
	}

	public String getDefBtn() {
		return String.valueOf(pDefBtn);
	}

	public boolean hasReplyAuto() {
		return pReplyAuto;
	}

	public String getUserMaxSleep() {
		return String.valueOf(pUserMaxSleep);
	}

	@Override
	public String getTypeInString() {
		return (getTyp() >= 0 && getTyp() < TYP_NAMES.length) ? TYP_NAMES[getTyp()] : super.getTypeInString();
	}
}
