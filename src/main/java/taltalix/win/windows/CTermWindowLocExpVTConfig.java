/*
 * Shows the session's video terminal and the one the terminal reported, and runs a key test. While
 * pTestOn is set, the events manager traces each key sequence, and processEvent writes the trace
 * and the terminal's report into three test fields. testSet is the single switch: it sets the
 * flag, the events manager's tracing and the visibility of the test fields together. Every focus
 * change calls testSet(false), so the tracing never outlives the window's focus.
 */
package taltalix.win.windows;

import taltalix.events.CTermEventWin;
import taltalix.win.CTermWinManager;

/**
 * Video terminal settings: the session's video terminal and the one the terminal reported, a
 * button to select another one, and the VT test that shows the bytes of each key the terminal
 * sends and its answer to a report request.
 */
public class CTermWindowLocExpVTConfig extends CTermWindowLocal {

	public final static String WINDOW_ID = "EXPVTCONFIG";

	private final static String FLD_VT = "VT";
	private final static String FLD_VTREPORT = "VTREPORT";
	private final static String FLD_SEQHEXA = "SEQHEXA";
	private final static String FLD_SEQCHARS = "SEQCHARS";
	private final static String FLD_REPORT = "REPORT";

	/**
	 * True while the test runs; it always matches what testSet last passed to the events manager's
	 * setTraceVTSeq.
	 */
	private boolean pTestOn = false;

	//////////////////////////////////////////////////////////////
	// Constructor
	//////////////////////////////////////////////////////////////
	public CTermWindowLocExpVTConfig(CTermWinManager aMgr, CTermWinDom aDom) throws Exception {
		super(aMgr, aDom);
	}

	//////////////////////////////////////////////////////////////
	// Focus events: the test stops whenever the window loses the focus
	//////////////////////////////////////////////////////////////
	public void onFocusIn() throws Exception {
		super.onFocusIn();
		getField(FLD_VT).setValue(getCtx().vtGetMode());
		// setValue shows null (no report yet) as an empty field
		getField(FLD_VTREPORT).setValue(getCtx().vtGetReportTerminalMode());
		// Calling it on focus in also hides the test fields when the window is first shown.
		testSet(false);
	}

	//////////////////////////////////////////////////////////////
	public void onFocusOutPush() throws Exception {
		super.onFocusOutPush();
		testSet(false);
	}

	//////////////////////////////////////////////////////////////
	public void onFocusOutPop() throws Exception {
		super.onFocusOutPop();
		testSet(false);
	}

	//////////////////////////////////////////////////////////////
	// Events: the key bytes traced and the VT report, sent while the test runs
	//////////////////////////////////////////////////////////////
	public boolean processEvent(CTermEventWin aEvent) throws Exception {
		// Both events are consumed here and never reach the base class; any other event goes to
		// super.processEvent.
		if (aEvent.isTraceVTSeq()) {
			// Param 0 is the hexadecimal dump, param 1 the graphic chars with the others in hexa
			getField(FLD_SEQHEXA).setValue(aEvent.getFirstParamStr());
			getField(FLD_SEQCHARS).setValue((String) aEvent.getParam(1));
			redraw();
			return true;
		} else if (aEvent.isVTReport()) {
			// The report arrives as an integer code, turned into text by
			// CTermEventWin.reportToLabel.
			getField(FLD_REPORT).setValue(CTermEventWin.reportToLabel(aEvent.getFirstParamInteger()));
			redraw();
			return true;
		}
		return super.processEvent(aEvent);
	}

	//////////////////////////////////////////////////////////////
	// Overrided Action events
	//////////////////////////////////////////////////////////////
	protected boolean onActionVT(CTermEventWin aEvent) throws Exception {
		// The choice made in that window shows here once onFocusIn runs again, since it reads the
		// video terminal anew.
		open(CTermWindowLocVTSelect.WINDOW_ID);
		return true;
	}

	//////////////////////////////////////////////////////////////
	protected boolean onActionTestVT(CTermEventWin aEvent) throws Exception {
		// Each press toggles the test: the first starts it, the second stops it.
		testSet(!pTestOn);
		return true;
	}

	//////////////////////////////////////////////////////////////
	// Starts or stops the VT test; the test fields are shown only while it runs
	//////////////////////////////////////////////////////////////
	private void testSet(boolean aOn) throws Exception {
		if (traceOn())
			traceWrite("VT test=" + aOn);
		pTestOn = aOn;
		// The events manager traces key sequences only while the test is on; switching it off here
		// ends the trace events handled in processEvent.
		getEventsMgr().setTraceVTSeq(aOn);
		hideShow(getField(FLD_SEQHEXA), aOn);
		hideShow(getField(FLD_SEQCHARS), aOn);
		hideShow(getField(FLD_REPORT), aOn);
		// Values are cleared only when the test starts, so nothing from a previous run shows; when
		// it stops, the fields are just hidden.
		if (aOn) {
			getField(FLD_SEQHEXA).clearValue();
			getField(FLD_SEQCHARS).clearValue();
			getField(FLD_REPORT).clearValue();
			// The terminal answers with its report sequence, which comes back as a VT report event
			getCtx().getConnectionMgr().sendAskForVtReport();
		}
		// A single redraw covers both the start and the stop.
		redraw();
	}
}
