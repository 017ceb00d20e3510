/*
 * Error box telling the user the session is closed. Its only OK button closes the box and then
 * pushes a session stop event carrying the same message as the closing text.
 */
package taltalix.win.windows;

/**
 * The box telling the user that the session is closed: its OK stops the session, with its message
 * as the closing text.
 */
public class CTermWindowMsgBoxCloseClient extends CTermWindowModal {

	public CTermWindowMsgBoxCloseClient(CTermWindow aCreator) throws Exception {
		super(aCreator, "", TYPE_ERROR, 1, 0);
		setMessage(getResources().getUserMsg("win.msgbox.closeclient"));
	}

	@Override
	protected void onButtonOk() throws Exception {
		// close pushes its request first, so the box's close request is queued ahead of the
		// session stop event.
		close();
		getCtx().getEventsMgr().pushSessionStopEvent(getResources().getUserMsg("win.msgbox.closeclient"));
	}
}
