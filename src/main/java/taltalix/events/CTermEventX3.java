/*
 * Builds the events for the manager through static factories; the private constructor keeps ids
 * between 0 and 2, the range ID_LABELS covers. Connect carries no parameter, while send function
 * and send action carry their argument as the first parameter, read back with getFirstParamStr or
 * getFirstParam.
 */
package taltalix.events;

import taltalix.x3.CTermX3Action;

/**
 * Events for the X3 manager: connect, open a function, send an action.
 */
public class CTermEventX3 extends CTermEvent {

	/**
	 * These values also index ID_LABELS, so ids and labels must stay in the same order.
	 */
	private static final int EVT_X3_CONNECT = 0;
	private static final int EVT_X3_SENDFUNCTION = 1;
	private static final int EVT_X3_SENDACTION = 2;

	// Indexed by the ids above
	private static final String[] ID_LABELS = { "EVT_X3_CONNECT", "EVT_X3_SENDFUNCTION", "EVT_X3_SENDACTION" };

	private CTermEventX3(int aId) {
		super(aId);
	}

	@Override
	public String getIdLabel() {
		return ID_LABELS[getId()];
	}

	@Override
	public boolean isX3Event() {
		return true;
	}

	public boolean isX3Connect() {
		return getId() == EVT_X3_CONNECT;
	}

	public boolean isX3SendFunction() {
		return getId() == EVT_X3_SENDFUNCTION;
	}

	public boolean isX3SendAction() {
		return getId() == EVT_X3_SENDACTION;
	}

	@Override
	public String toString() {
		return "EvtX3 " + getIdLabel();
	}

	public static CTermEventX3 getX3EvtConnect() {
		// Carries no parameter, so getFirstParam on this event gives null.
		return new CTermEventX3(EVT_X3_CONNECT);
	}

	/**
	 * @param aFunctionId X3 function code, the first parameter
	 */
	public static CTermEventX3 getX3EvtSendFunction(String aFunctionId) {
		CTermEventX3 wEvt = new CTermEventX3(EVT_X3_SENDFUNCTION);
		wEvt.setParam(aFunctionId);
		return wEvt;
	}

	/**
	 * @param aX3Action the action, the first parameter
	 */
	public static CTermEventX3 getX3EvtSendAction(CTermX3Action aX3Action) {
		CTermEventX3 wEvt = new CTermEventX3(EVT_X3_SENDACTION);
		wEvt.setParam(aX3Action);
		return wEvt;
	}
}
