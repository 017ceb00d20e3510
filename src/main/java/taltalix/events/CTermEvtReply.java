/*
 * Collects the outcome of processing one event. The two requests are independent: a reply may ask
 * both to stop and to send an action, and a new reply asks for neither.
 */
package taltalix.events;

import taltalix.x3.CTermX3Action;

/**
 * What the processing of an event asks the session to do next: stop with a message, or send an X3
 * action.
 */
public class CTermEvtReply {

	private boolean pStopSession = false;
	private String pStopSessionMsg = null;
	private CTermX3Action pX3Action = null;

	/**
	 * Passing false makes hasStopSession false but still stores the message.
	 */
	public void setStopSession(boolean aStop, String aMsg) {
		pStopSession = aStop;
		pStopSessionMsg = aMsg;
	}

	public boolean hasStopSession() {
		return pStopSession;
	}

	public String getStopSessionMsg() {
		return pStopSessionMsg;
	}

	public void setX3Action(CTermX3Action aX3Action) {
		pX3Action = aX3Action;
	}

	public boolean hasX3Action() {
		return pX3Action != null;
	}

	public CTermX3Action getX3Action() {
		return pX3Action;
	}
}
