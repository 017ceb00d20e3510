/*
 * Holds one event of a terminal session: a fixed id, an ordered list of parameters read back by
 * position, an optional reply built lazily while the event is processed, and a three-state yes/no
 * answer. Subclasses choose the id values, name them and say which event family they belong to;
 * the base answers false to all three family tests. The typed getters read the first parameter,
 * some tolerating a null or a wrong type, others expecting a given type.
 */
package taltalix.events;

import java.util.ArrayList;

import taltalix.x3.CTermX3Action;

/**
 * Base of the session's events: an id, the parameters in the order they were set, the reply that
 * processing the event may create, and the answer of a yes/no box that sends the event back.
 */
public class CTermEvent {

	private final int pId;
	private final ArrayList<Object> pParams = new ArrayList<Object>();
	private CTermEvtReply pReply = null;
	// Null until a yes/no box has answered
	private Boolean pYesNoReply = null;

	public CTermEvent(int aId) {
		pId = aId;
	}

	public int getId() {
		return pId;
	}

	public Integer getIdObj() {
		return Integer.valueOf(pId);
	}

	public String getIdStr() {
		return String.valueOf(pId);
	}

	/**
	 * Subclasses give the name of their ids; the base gives the number.
	 */
	public String getIdLabel() {
		return getIdStr();
	}

	public boolean isSessionEvent() {
		return false;
	}

	public boolean isWindowEvent() {
		return false;
	}

	public boolean isX3Event() {
		return false;
	}

	/** ******** PARAMETERS ***********/

	/**
	 * Appends a parameter; a null is kept as a parameter.
	 */
	public void setParam(Object aParam) {
		pParams.add(aParam);
	}

	/**
	 * @return the parameter at this position, null when there is none
	 */
	public Object getParam(int aIdx) {
		// Out of range gives null, and so does any index on an event with no parameters. A null
		// stored at that position gives the same null, so the two cases cannot be told apart here.
		return (aIdx >= 0 && aIdx < pParams.size()) ? pParams.get(aIdx) : null;
	}

	public Object getFirstParam() {
		return getParam(0);
	}

	public String getFirstParamStr() {
		Object wParam = getFirstParam();
		return wParam == null ? null : wParam.toString();
	}

	/**
	 * @return the first parameter when it is an Integer, otherwise null
	 */
	public Integer getFirstParamInteger() {
		Object wParam = getFirstParam();
		return (wParam instanceof Integer) ? (Integer) wParam : null;
	}

	/**
	 * Only for events whose first parameter is an Integer (key events).
	 */
	public int getFirstParamInt() {
		// Unboxes the first parameter, so a missing parameter or a non-Integer one throws a
		// NullPointerException or a ClassCastException.
		return ((Integer) getFirstParam()).intValue();
	}

	/**
	 * Only for input events: the Character, or the first char of the String.
	 */
	public char getFirstParamChar() {
		// Goes through toString, so a Character 'a' and a String "abc" both give 'a'; a missing
		// parameter or an empty string throws.
		return getFirstParamStr().charAt(0);
	}

	/** ******** REPLY ***********/

	public CTermEvtReply getReply() {
		return pReply;
	}

	/**
	 * @return the event's reply, created on the first call
	 */
	public CTermEvtReply createReply() {
		// Later calls return the same reply object, so several handlers add to one reply.
		if (pReply == null)
			pReply = new CTermEvtReply();
		return pReply;
	}

	/**
	 * The X3 action is sent once the event is processed.
	 */
	public CTermEvtReply createReply(CTermX3Action aX3Action) {
		// Replaces any action already set on the reply.
		createReply().setX3Action(aX3Action);
		return pReply;
	}

	/** ******** YES/NO ANSWER ***********/

	/**
	 * Set by a yes/no box before it sends the event back.
	 */
	public void setYesNoReply(boolean aYes) {
		pYesNoReply = Boolean.valueOf(aYes);
	}

	public boolean hasYesNoReply() {
		return pYesNoReply != null;
	}

	public boolean isYesReply() {
		// False both for a "no" answer and for no answer at all; hasYesNoReply tells these two
		// apart.
		return pYesNoReply != null && pYesNoReply.booleanValue();
	}

	@Override
	public String toString() {
		return "Evt " + getIdLabel();
	}
}
