/*
 * Asks a yes/no question tied to an event. Yes marks the event with a yes reply and pushes it
 * again; No keeps the base handler, so the box only closes and the event is not posted again.
 */
package taltalix.win.windows;

import taltalix.events.CTermEvent;

/**
 * A yes/no question of the terminal server about an event: Yes posts the event back with the yes
 * answer (read by hasYesNoReply and isYesReply) once the box is closed; No only closes the box.
 */
public class CTermWindowMsgBoxYesNoLocal extends CTermWindowModal {

	/**
	 * The event held until the answer; it is posted back only on Yes.
	 */
	private CTermEvent pEvent = null;

	public CTermWindowMsgBoxYesNoLocal(CTermWindow aCreator, CTermEvent aEvent) throws Exception {
		super(aCreator, "", TYPE_YESNO, 1, 0);
		pEvent = aEvent;
	}

	@Override
	protected void onButtonYes() throws Exception {
		// The box is closed first, so that the event posted back goes to the window under it.
		close();
		pEvent.setYesNoReply(true);
		getCtx().getEventsMgr().pushEvent(pEvent);
	}
}
