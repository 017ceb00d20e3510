// Replacement of an outside library that cannot be had here: the X3 client library (the reply of the X3 server).
package com.ixvodex.x3.comm.client.ixvodex;

import com.ixvodex.tracecli.ITracer;
import com.ixvodex.util.ITraverser;
import com.ixvodex.util.reply.CReplyMessage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reply of the X3 server to one request: its status, its messages, the session settings and the
 * changed profile.
 */
public class CIxvodexReply {

	/**
	 * The messages of a reply; a Java exception of the client becomes one.
	 */
	public static class CMessages extends ArrayList<CReplyMessage> {
		private static final long serialVersionUID = 1L;

		public void addException(Throwable aExcep) {
			add(new CReplyMessage(0, String.valueOf(aExcep)) {
				@Override
				public String getTypeInString() {
					return aExcep.getClass().getSimpleName();
				}
			});
		}
	}

	private final int pOrderId;
	private final int pStep;
	private boolean pOk = true;
	private String pStatusMsg = null;
	private final CMessages pMessages = new CMessages();
	private final LinkedHashMap<String, String> pSessionSettings = new LinkedHashMap<String, String>();
	private String pProfileId = null;
	private String pProfileTStamp = null;

	/**
	 * @param aTracer taken for the callers' sake; a reply traces nothing.
	 * @param aOrderId rank of the request in the session.
	 * @param aStep part of the request this reply answers, 1 for the first.
	 */
	public CIxvodexReply(ITracer aTracer, int aOrderId, int aStep) {
		pOrderId = aOrderId;
		pStep = aStep;
	}

	public boolean isOk() {
		return pOk;
	}

	public void setStatusNOTOK(String aMsg) {
		pOk = false;
		pStatusMsg = aMsg;
	}

	public CMessages getMessages() {
		return pMessages;
	}

	public boolean hasMessages() {
		return !pMessages.isEmpty();
	}

	public void addSessionSetting(String aKey, String aValue) {
		pSessionSettings.put(aKey, aValue);
	}

	public boolean hasSessionSettings() {
		return !pSessionSettings.isEmpty();
	}

	/**
	 * Gives each setting as a String[] {key, value}, in the order they were set, until the
	 * traverser asks to stop.
	 */
	public void traverseSessionSettings(ITraverser aTraverser) {
		int wIdx = 0;
		for (Map.Entry<String, String> wEnt : pSessionSettings.entrySet()) {
			if (aTraverser.doWhenTraverse(new String[] {wEnt.getKey(), wEnt.getValue()}, wIdx++, ITraverser.When.START)) return;
		}
	}

	public void setChangedIxvodexProfile(String aProfileId, String aTimeStamp) {
		pProfileId = aProfileId;
		pProfileTStamp = aTimeStamp;
	}

	public boolean hasChangedIxvodexProfileId() {
		return pProfileId != null;
	}

	public String getChangedIxvodexProfileId() {
		return pProfileId;
	}

	/** @return the profile's time stamp "yyyyMMddHHmmss". */
	public String getChangedIxvodexProfileTStamp() {
		return pProfileTStamp;
	}

	/**
	 * The X3 stand-in gives the style sheet in the session settings ("styles"), never here.
	 */
	public boolean hasChangedIxvodexStylesFileName() {
		return false;
	}

	public String getChangedIxvodexStylesFileName() {
		return null;
	}

	public String getChangedIxvodexStylesTStamp() {
		return null;
	}

	/** The X3 stand-in never asks to close the session, to stay in command mode or to show a splash. */
	public boolean hasAskCloseSession() {
		return false;
	}

	public boolean hasStayInCommandMode() {
		return false;
	}

	public boolean hasSplashInfos() {
		return false;
	}

	@Override
	public String toString() {
		StringBuilder wSB = new StringBuilder(getClass().getSimpleName());
		wSB.append(" Order[").append(pOrderId).append('.').append(pStep).append("] Ok[").append(pOk).append(']');
		if (pStatusMsg != null) wSB.append(" Status[").append(pStatusMsg).append(']');
		if (pProfileId != null) wSB.append(" Profile[").append(pProfileId).append('^').append(pProfileTStamp).append(']');
		wSB.append(" Settings").append(pSessionSettings);
		for (CReplyMessage wMsg : pMessages) wSB.append(" Message[").append(wMsg.getTypeInString()).append("] ").append(wMsg.getMess());
		return wSB.toString();
	}
}
