/*
 * Local window for testing formats. The format action builds an X3 format from the session's
 * formatter type and the typed format text, formats the typed value with the session formatter,
 * and writes the result into the result field.
 */
package taltalix.win.windows;

import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiFormat;
import com.ixvodex.x3.formater.IFormat;

import taltalix.events.CTermEventWin;
import taltalix.win.CTermWinManager;

/**
 * Format test: a value and an X3 format typed by the user, shown formatted by the session's
 * formatter.
 */
public class CTermWindowLocExpFormat extends CTermWindowLocal {

	public final static String WINDOW_ID = "EXPFORMAT1";

	private final static String FLD_VALUE = "VALUE";
	private final static String FLD_FORMAT = "FORMAT";
	private final static String FLD_RESULT = "RESULT";

	//////////////////////////////////////////////////////////////
	// Constructor
	//////////////////////////////////////////////////////////////
	public CTermWindowLocExpFormat(CTermWinManager aMgr, CTermWinDom aDom) throws Exception {
		super(aMgr, aDom);
	}

	//////////////////////////////////////////////////////////////
	// Overrided Action events
	//////////////////////////////////////////////////////////////
	protected boolean onActionTestFormats(CTermEventWin aEvent) throws Exception {
		// The format text is fully trimmed, while the value is passed exactly as typed.
		IFormat wFmt = new CAdapiFormat(getCtx().getFormaterType(), getField(FLD_FORMAT).getValueFullTrim());
		String wValue = getField(FLD_VALUE).getValue();
		try {
			String wRes = getCtx().getFormater().formatField(wFmt, wValue, true);
			if (traceOn())
				traceWrite("Format [" + wFmt.getString() + "] - Value [" + wValue + "] - Result [" + wRes + "]");
			// The result is written only on success, so a rejected format leaves the previous
			// result shown.
			getField(FLD_RESULT).setValue(wRes);
			redraw();
		} catch (Exception e) {
			// A format the formatter rejects is reported in a message box, and the window stays
			msgBoxOpenError(e.toString());
		}
		// The action always counts as handled, whether formatting succeeded or not.
		return true;
	}
}
