package taltalix.win.windows;

import taltalix.common.CTermLogicalException;
import taltalix.events.CTermEventWin;
import taltalix.win.CTermWinManager;
import taltalix.win.CTermWinObject;
import taltalix.win.fields.CTermWinGridSolutions;
import taltalix.x3.CTermX3Application;

/**
 * Table listing of the X3 applications
 *
 */
public class CTermWindowLocalSolutions extends CTermWindowLocal {

	/** ID identifying the X3 solutions window */
	public static final String WINDOW_ID = "SOLUTIONS";

	/** Form containing the table of applications */
	private CTermWinBlockTab    pBlocSolutions = null;
	/** Data sources of the X3 applications grid */
	private CTermWinGridSolutions   pDataSrcSolutions = null;


	/**
	 * Builder
	 * 
	 * @see CTermWindowLocal#CTermWindowLocal(CTermWinManager, CTermWinDom)
	 */
	public CTermWindowLocalSolutions(CTermWinManager  aMgr,
			                 CTermWinDom aDom) throws Exception {
		super(aMgr,aDom);
	}


	/**
	 * Loading the form table of applications
	 * 
	 * @see CTermWindowLocal#loadNewWinObject(CTermWinObject)
	 */
	@Override
	public void loadNewWinObject(CTermWinObject aObj) throws Exception {
		super.loadNewWinObject(aObj);

		// Every table block passed in replaces the previous one, so the last one loaded is used,
		// with vertical scrolling enabled.
		if (aObj.isBlock() && aObj.isBlockTable()) {
			pBlocSolutions = (CTermWinBlockTab)aObj;
			pBlocSolutions.setScrollVertical(true);
		}
	}


	/**
	 * Loading the data source (list of X3 applications)
	 * 
	 * @see CTermWindowLocal#loadInitObject()
	 * @see CTermWinGridSolutions#CTermWinGridSolutions(CTermWinBlockTab)
	 */
	@Override
	public void loadInitObject() throws Exception {
		super.loadInitObject();

		if (traceOn()) traceBeginStep("Load solution grid");

		// A solutions window without a table block cannot be initialised.
		if (pBlocSolutions != null) {
			pDataSrcSolutions = new CTermWinGridSolutions(pBlocSolutions);
			pBlocSolutions.gridSet(pDataSrcSolutions,true);
			if (traceOn()) traceEndStep();
		} else {
			throw new CTermLogicalException(this,"No grid objet found");
		}
	}


	/**
	 * @return The X3 application selected by the user
	 */
	public CTermX3Application getSelectedAppli() {
		// Valid only after loadInitObject has set both fields. A null result means no application
		// is available for the selected line.
		return pDataSrcSolutions.getX3Application(pBlocSolutions.getSelectedLine());
	}


	/**
	 * Set the focus on the table of applications
	 */
	@Override
	public void onFocusInPush() throws Exception {
		setFocusObject(pBlocSolutions);

		//-- Select current X3 applications if any is defined
		CTermX3Application      wApp = getX3Mgr().getIxvodexContext().getX3Application();
		// The line of the current X3 application is selected in column 1 when the table gets
		// focus.
		int     wLine = pDataSrcSolutions.getX3ApplicationLine(wApp);
		pBlocSolutions.select(wLine,1);
	}


	/**
	 * Set the focus on the table
	 */
	@Override
	public void onFocusInPop() throws Exception {
		setFocusObject(pBlocSolutions);
	}


	/**
	 * enter key pressed: opens the user connection window to the X3 server
	 */
	@Override
	protected boolean onActionOk(CTermEventWin aEvent)  throws Exception  {
		CTermX3Application    wApp;

		wApp = getSelectedAppli();
		if (wApp != null) {
			if (traceOn()) traceWrite("Selected application:" + wApp.getAddress());

			// The chosen application is set on the X3 manager before the LOGON window is opened.
			getX3Mgr().setX3Application(wApp);
			open(CTermWindowLocalLogon.WINDOW_ID);

		} else {
			// With no application selected, the window stays open and shows a message.
			msgBoxOpenOK("win.solution.badinput");
		}

		return true;
	}


}
