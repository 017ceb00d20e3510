/*
 * Fills a read-only view of the current session each time the window gets the focus. Five fields
 * come from the context and its terminal session. The X3 manager's text is split into lines and
 * wrapped into the window's table block. That block is captured by loadNewWinObject while the
 * window loads, so loading must happen before onFocusIn can run.
 */
package taltalix.win.windows;

import taltalix.sessions.CTermSessTerminal;
import taltalix.win.CTermWinManager;
import taltalix.win.CTermWinObject;
import taltalix.win.fields.CTermWinGrid;

/**
 * This session's details: id, address, TERMID, status and video terminal in fields, and the X3
 * context, its description cut to the width of the table block, a row per piece.
 */
public class CTermWindowLocExpSessInfo extends CTermWindowLocal {

	public final static String WINDOW_ID = "EXPSESSINFO";

	private final static String FLD_SESSID = "SESSID";
	private final static String FLD_ADDRESS = "ADDRESS";
	private final static String FLD_TERMID = "TERMID";
	private final static String FLD_STATUS = "STATUS";
	private final static String FLD_VT = "VT";

	/**
	 * The table block found while loading; onFocusIn needs it set, so the description must hold a
	 * table block.
	 */
	private CTermWinBlockTab pBlocX3 = null;

	//////////////////////////////////////////////////////////////
	// Constructor
	//////////////////////////////////////////////////////////////
	public CTermWindowLocExpSessInfo(CTermWinManager aMgr, CTermWinDom aDom) throws Exception {
		super(aMgr, aDom);
	}

	//////////////////////////////////////////////////////////////
	public void loadNewWinObject(CTermWinObject aObj) throws Exception {
		super.loadNewWinObject(aObj);
		// If the description held several table blocks, the last one loaded is the one kept.
		if (aObj.isBlockTable())
			pBlocX3 = (CTermWinBlockTab) aObj;
	}

	//////////////////////////////////////////////////////////////
	// On focus IN events: the details are read again each time
	//////////////////////////////////////////////////////////////
	public void onFocusIn() throws Exception {
		super.onFocusIn();
		CTermSessTerminal wSess = getCtx().getSessTerminal();
		getField(FLD_SESSID).setValue(getCtx().getSessionId());
		getField(FLD_ADDRESS).setValue(wSess.reconnectIPGet());
		getField(FLD_TERMID).setValue(wSess.reconnectTermIDGetLib());
		getField(FLD_STATUS).setValue(wSess.statusGetLabel());
		getField(FLD_VT).setValue(getCtx().vtGetMode());

		// Each line of the X3 context is cut to the column's width, a row per piece
		CTermWinGrid wGrid = new CTermWinGrid(pBlocX3);
		// The width of column 0 is the cut length for every piece of the X3 text.
		int wWidth = wGrid.getColSize(0);
		int wRow = 0;
		// With width 3, the text "abcdefgh\r\nxy" gives rows "abc", "def", "gh", "xy". Because the
		// body runs before the test, an empty line still yields one empty row.
		for (String wLine : getX3Mgr().toString().split("\r\n")) {
			do {
				int wLen = min(wWidth, wLine.length());
				wGrid.appendRow().createLocalField(wRow++, 0, wLine.substring(0, wLen));
				wLine = wLine.substring(wLen);
			} while (wLine.length() != 0);
		}
		// The grid is built completely first, then handed to the block in a single call.
		pBlocX3.gridSet(wGrid, true);
		// The table has the focus, so the arrows scroll the X3 context
		setFocusObject(pBlocX3);
	}
}
