/*
 * Information box with the reconnection message, shown either over a window or, when there is none
 * yet, over a blank screen of the manager's size. isReconnectMsgBox returns true so other code can
 * tell it apart from other boxes.
 */
package taltalix.win.windows;

import taltalix.win.CTermWinManager;

/**
 * The box telling the user that the session was reconnected.
 */
public class CTermWindowMsgBoxRecnx extends CTermWindowModal {

	/**
	 * Over the window aCreator.
	 */
	public CTermWindowMsgBoxRecnx(CTermWindow aCreator) throws Exception {
		super(aCreator, "", TYPE_INFO, 1, 0);
		setMessage(getResources().getUserMsg("win.msgbox.reconnect"));
	}

	/**
	 * With no window: over a blank screen of the manager's size.
	 */
	public CTermWindowMsgBoxRecnx(CTermWinManager aMgr) throws Exception {
		// No window is kept here, so the base class clears its matrix instead of copying a window
		// underneath.
		super(aMgr, "", TYPE_INFO, 1, 0, aMgr.getNbScreenCols(), aMgr.getNbScreenLines());
		setMessage(getResources().getUserMsg("win.msgbox.reconnect"));
	}

	@Override
	public boolean isReconnectMsgBox() {
		return true;
	}
}
