package taltalix.win.windows;

import taltalix.sessions.CTermSessTerminal;
import taltalix.win.CTermWinManager;
import taltalix.win.CTermWinObject;
import taltalix.win.fields.CTermWinGrid;

/**
 * This session's details: id, address, TERMID, status and video terminal in fields, and the X3
 * context, one line of its description per line of the table block.
 */
public class CTermWindowLocExpSessInfo extends CTermWindowLocal {

	public final static String WINDOW_ID = "EXPSESSINFO";

	private final static String FLD_SESSID = "SESSID";
	private final static String FLD_ADDRESS = "ADDRESS";
	private final static String FLD_TERMID = "TERMID";
	private final static String FLD_STATUS = "STATUS";
	private final static String FLD_VT = "VT";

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
		// Every field is display only (status 1, as hideShow gives)
		if (aObj.isField())
			aObj.setStatus(1);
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

		CTermWinGrid wGrid = new CTermWinGrid(pBlocX3);
		String[] wLines = getX3Mgr().toString().split("\r\n");
		for (int i = 0; i < wLines.length; i++)
			wGrid.appendRow().createLocalField(i, 0, wLines[i]);
		pBlocX3.gridSet(wGrid, true);
		// The table has the focus, so the arrows scroll the X3 context
		setFocusObject(pBlocX3);
	}
}
