/*
 * Lets the expert edit the trace client's host, port and level. onFocusIn copies the current
 * values from the context into the three fields each time the window comes to the front. The trace
 * action passes the trimmed field values back through traceCliModify and closes the window.
 */
package taltalix.win.windows;

import taltalix.events.CTermEventWin;
import taltalix.win.CTermWinManager;

/**
 * Trace client settings: host, port and level are shown from the context and applied to the trace
 * client (level 0 switches it off).
 */
public class CTermWindowLocExpTrace extends CTermWindowLocal {

	public final static String WINDOW_ID = "EXPTRACE";

	private final static String FLD_HOST = "HOST";
	private final static String FLD_PORT = "PORT";
	private final static String FLD_LEVEL = "LEVEL";

	//////////////////////////////////////////////////////////////
	// Constructor
	//////////////////////////////////////////////////////////////
	public CTermWindowLocExpTrace(CTermWinManager aMgr, CTermWinDom aDom) throws Exception {
		super(aMgr, aDom);
	}

	//////////////////////////////////////////////////////////////
	// On focus IN events
	//////////////////////////////////////////////////////////////
	public void onFocusIn() throws Exception {
		super.onFocusIn();
		// The fields are refilled on every focus in, so they show the settings as they are now,
		// including changes made since the window was last shown.
		getField(FLD_HOST).setValue(getCtx().traceCliHost());
		getField(FLD_PORT).setValue(getCtx().traceCliPort());
		getField(FLD_LEVEL).setValue(getCtx().traceCliLevel());
	}

	//////////////////////////////////////////////////////////////
	// Overrided Action events
	//////////////////////////////////////////////////////////////
	protected boolean onActionTrace(CTermEventWin aEvent) throws Exception {
		// A port or level that is not a number is taken as 0: traceCliModify then uses its default
		// port, and level 0 closes the trace.
		getCtx().traceCliModify(getField(FLD_HOST).getValueFullTrim(),
				strToInt(getField(FLD_PORT).getValueFullTrim(), 0),
				strToInt(getField(FLD_LEVEL).getValueFullTrim(), 0));
		// The settings are applied at once and the window closes with no confirmation step.
		close();
		return true;
	}
}
