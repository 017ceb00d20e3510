/*
 * Local menu window whose action handlers each open another local window by that window's
 * WINDOW_ID constant. Nothing else changes in this window: it stays beneath the opened window, and
 * every handler reports the event as handled by returning true.
 */
package taltalix.win.windows;

import taltalix.events.CTermEventWin;
import taltalix.win.CTermWinManager;

/**
 * Expert home: its buttons open the session information (OK, the only one left outside expert
 * mode), the VT configuration, the trace settings, the format test and the sessions list.
 */
public class CTermWindowLocExpHome extends CTermWindowLocal {

	public final static String WINDOW_ID = "EXPHOME";

	//////////////////////////////////////////////////////////////
	// Constructor
	//////////////////////////////////////////////////////////////
	public CTermWindowLocExpHome(CTermWinManager aMgr, CTermWinDom aDom) throws Exception {
		super(aMgr, aDom);
	}

	//////////////////////////////////////////////////////////////
	// Overrided Action events
	//////////////////////////////////////////////////////////////
	protected boolean onActionOk(CTermEventWin aEvent) throws Exception {
		// OK opens the session information window and not a confirmation, so pressing OK does not
		// close this window.
		open(CTermWindowLocExpSessInfo.WINDOW_ID);
		return true;
	}

	//////////////////////////////////////////////////////////////
	protected boolean onActionVT(CTermEventWin aEvent) throws Exception {
		// The VT configuration, trace, format test and session list handlers follow the same
		// pattern, each opening its window by that window's own WINDOW_ID.
		open(CTermWindowLocExpVTConfig.WINDOW_ID);
		return true;
	}

	//////////////////////////////////////////////////////////////
	protected boolean onActionTrace(CTermEventWin aEvent) throws Exception {
		open(CTermWindowLocExpTrace.WINDOW_ID);
		return true;
	}

	//////////////////////////////////////////////////////////////
	protected boolean onActionTestFormats(CTermEventWin aEvent) throws Exception {
		open(CTermWindowLocExpFormat.WINDOW_ID);
		return true;
	}

	//////////////////////////////////////////////////////////////
	protected boolean onActionVTSessions(CTermEventWin aEvent) throws Exception {
		open(CTermWindowLocExpSessList.WINDOW_ID);
		return true;
	}
}
