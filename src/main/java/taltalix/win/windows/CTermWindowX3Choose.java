package taltalix.win.windows;

import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiEntity;
import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiStackedWindow;
import com.ixvodex.x3.comm.protocol.CStructIst;

import org.w3c.dom.Element;

import taltalix.common.CTermLogicalException;
import taltalix.events.CTermEventWin;
import taltalix.screens.CTermScrnMatrix;
import taltalix.win.CTermWinManager;
import taltalix.win.CTermWinObject;
import taltalix.win.fields.CTermWinGrid;
import taltalix.x3.CTermX3Action;

/**
 * Processing of windows with double screens displayed by the X3 server
 *
 */
public class CTermWindowX3Choose extends CTermWindowX3 {

	/** ID identifying the windows with double screens */
	public static final String WINDOW_ID = "_CHOOSE";

	/** Form containing the table on the left */
	private CTermWinBlockX3LeftList  pBlockLeftList = null;
	/** Right screen of the window */
	private CTermWinScreenChoose     pScreen = null;

	/** Parent window */
	private CTermWindowX3            pParentWin = null;


	/**
	 * Builder
	 * 
	 * @see CTermWindowX3#CTermWindowX3(CTermWinManager,CTermWinDom)
	 */
	public CTermWindowX3Choose(CTermWinManager  aMgr,
			                 CTermWinDom aDom) throws Exception {
		super(aMgr,aDom);

		// The parent is the X3 window on top of the manager when this window is built. Only
		// onActionOk uses it, and it may be null.
		pParentWin = aMgr.x3WindowPeek();
	}


	/**
	 * Search the X3 screen of the personalized window 
	 * 
	 * @see CTermWindowX3#newScreenMatrix(CTermWinManager)
	 */
	@Override
	public CTermScrnMatrix newScreenMatrix(CTermWinManager aMgr) throws Exception {
		// The size is copied from the window on top and must be set before super builds the screen
		// matrix.
		setNCO(aMgr.windowPeek().getNCO());
		setNLI(aMgr.windowPeek().getNLI());
		return super.newScreenMatrix(aMgr);
	}


	/**
	 * @param aEntity Id of the replaced screen 
	 * @return The personalized screen (if ID = _SCRNLEFT) or null 
	 * @see CTermWindowX3#getScreen(CAdapiEntity)
	 */
	@Override
	public CTermWinScreen getScreen(CAdapiEntity aEntity)  {
		if (aEntity != null) {
			// Only _SCRNLEFT is resolved to a named screen. Any other id, and the main screen
			// (null entity), return null.
			if (aEntity.getId().equals("_SCRNLEFT")) {
				return getScreenByNAM(aEntity.getId());
			} else {
				//- No screen associated to the X3 window to replace
				return null;
			}
		} else {
			//- Main screen
			return null;
		}
	}


	/**
	 * Load a window object (r.f. {@link CTermWindowLocal}, as well as the right screen
	 * 
	 * @param aElmt    The dom element describing the object
	 * @param aNodeName Tagname of the node describing the object
	 * 
	 * @see CTermWindowX3#loadNewWinObject(Element, String)
	 */
	@Override
	public CTermWinObject loadNewWinObject(Element aElmt,String aNodeName) throws Exception {
		// A SCRN node becomes the right screen and is sized like this window. A second SCRN node
		// replaces the first.
		if (TAG_SCREEN.equals(aNodeName)) {
			//-- Loading the description of the right screen  
			pScreen = chooseNewScreen(aElmt);
			pScreen.setNCO(getNCO());
			pScreen.setNLI(getNLI());
			return pScreen;

		} else {
			return super.loadNewWinObject(aElmt,aNodeName);
		}
	}


	/**
	 * Construction of a button group referenced by local actions.
	 */
	@Override
	public CTermWinBtnGroup loadNewButtonGroup(Element aElmt) throws Exception {
		return new CTermWinBtnGroupLocal(this,aElmt);
	}


	/**
	 * Construction of the left table block 
	 * 
	 * @see CTermWindowX3#loadNewX3Block(Element, boolean)
	 * @see #chooseNewBlockTable(Element)
	 */
	@Override
	public CTermWinBlock loadNewX3Block(Element aElmt,boolean aIsTable) throws Exception {
		// The description may hold only one block, which is the left table. A second block throws.
		if (pBlockLeftList != null) {
			throw new CTermLogicalException(this,"Bad " + getWindowId() + " window description - Only one block allowed.");
		}

		pBlockLeftList = chooseNewBlockTable(aElmt);

		return pBlockLeftList;
	}


	/**
	 * Allows factoring of block table creation, useful for constructing a special table.
 	 * 
	 * @param aElmt Dom element describing the component
	 * @return instance of the table block 
	 */
	protected CTermWinBlockX3Choose chooseNewBlockTable(Element aElmt) throws Exception {		
		return new CTermWinBlockX3Choose(this,aElmt);
	}


	/**
	 * Allows factoring of screen creation, useful for building a specific screen.
	 * 
	 * @param aElmt Dom element describing the screen
	 * @return instance of the right screen
	 */
	protected CTermWinScreenChoose chooseNewScreen(Element aElmt) throws Exception {
		return new CTermWinScreenChoose(this,aElmt,getConfig().getDispChooseTitle());
	}


	/**
	 * @param aIst     the incoming screen of X3 server
	 * @param aAdapiEnt GUT associated to this screen
	 * 
	 * @see CTermWindowX3#x3ReplyProcessFocus(CStructIst, CAdapiEntity)
	 */
	@Override
	public CTermWinObject x3ReplyProcessFocus(CStructIst aIst,CAdapiEntity aAdapiEnt) throws Exception {
		CTermWinObject wResult = null;

		// The structure is stored before dispatch, so both branches see it.
		x3SetStructIst(aIst);

		int   wIndex = aIst.getScreenZeroBase();
		// Screen index 33 routes focus to the right screen. Every other index goes to the left
		// table through the base class.
		if (wIndex == IDX_LEFT_LIST) {
			//-- Right screen change request
			wResult = setCurrentScreen(pScreen).x3ReplyProcessFocus(aIst,aAdapiEnt);
		} else {
			//-- Default (left block table processing)
			wResult = super.x3ReplyProcessFocus(aIst,aAdapiEnt);
		}

		return wResult;
	}


	/**
	 * The block table loading has ended. Verify that it has been successfully loaded
	 * 
	 * @see CTermWindowX3#x3ReplyProcessData(CAdapiStackedWindow)
	 */
	@Override
	public void x3ReplyProcessData(CAdapiStackedWindow  aX3Win) throws Exception{
		super.x3ReplyProcessData(aX3Win);
		// The check runs after the base load, so a description without a table block fails once
		// all data is read.
		if (pBlockLeftList == null) {
			throw new CTermLogicalException(this,"No table block found into " + getWindowId() + " window description");
		}
	}


	/**
	 * Process the segment indicating the DIM (width and height dimension of the screen)
	 * 
	 * @see CTermWindowX3#x3ReplyProcessNdOWinComplement(String, Integer, Integer)
	 */
	@Override
	public void x3ReplyProcessNdOWinComplement(String aTitle, Integer aWidth,Integer aHeigth) throws Exception {
		// The dimension segment is applied to the right screen, which must already have been
		// loaded from a SCRN node.
		pScreen.x3ReplyProcessNdOWinComplement(aTitle,aWidth,aHeigth);
	}


	/**
	 * The detailed data of the window has been loaded. 
	 * 
	 * @see CTermWindowX3#x3ReplyProcessDataEnd()
	 */
	@Override
	public void x3ReplyProcessDataEnd() throws Exception {
		if (traceOn()) {
			traceBeginStep("Process " + getWindowId() + " window's data END");

			traceWrite("Recalculate positions");
		}

		//-- Calculate the positions of the displayable objects in the screen
		loadCalculPositions(this);

		// Positions are calculated before the base data-end processing runs.
		super.x3ReplyProcessDataEnd();

		if (traceOn()) traceEndStep();
	}


	/**
	 * Process the X3 or the quick search mode
	 * 
	 * @param aEvent Event to be processed
	 * @see CTermWindowX3#processEvent(CTermEventWin)
	 */
	@Override
	public boolean processEvent(CTermEventWin aEvent) throws Exception {
		boolean   wResult = false;

		if (traceOn()) traceBeginStep("Process event " + getWindowId() + " Window");

		//-- Process special keys (pgup & pgdown)
		if (aEvent.isKey()) {
			// Only key events with an integer first parameter are compared with the configured
			// PageUp and PageDown ids.
			Integer    wActId = aEvent.getFirstParamInteger();
			if (wActId != null) {
				int        wPgUpId = getCtx().vtGetConfig().getChoosePgUpId();
				int        wPgDownId = getCtx().vtGetConfig().getChoosePgDownId();

				if (traceOn()) traceWrite("ActionId[" + wActId + "] - wPgUpId=" + wPgUpId + "] - wPgDownId[" + wPgDownId +  "]");

				// The Integer is unboxed here, so values are compared, not references.
				if (wActId == wPgUpId) {
					wResult = onActionPageUp(aEvent);
				} else if (wActId == wPgDownId) {
					wResult = onActionPageDown(aEvent);
				}
			}
		}

		// Any event not handled as a page key goes to the base window.
		if (!wResult) {
			wResult = super.processEvent(aEvent);
		}

		if (traceOn()) traceEndStep();

		return wResult;
	}


	@Override
	public boolean processEventFKey(CTermEventWin aEvent,int aActionId)  throws Exception  {
		boolean           wProcessed    = false;

		String wMsg = "Process " + getWindowId() + " window's action - NAC=" + aActionId + " - [";
		// Only action ids 1 (OK), 2 (END) and 6 (quick select) are handled. Others return false
		// and are traced as UNKNOWN.
		switch(aActionId) {
		case ACTION_LOCAL_OK :
			wMsg = wMsg + "OK]";
			wProcessed = onActionOk(aEvent);
			break;
		case ACTION_LOCAL_END:
			wMsg = wMsg + "END]";
			wProcessed = onActionEnd(aEvent);
			break;
		case ACTION_LOCAL_QUICKSEL:
			wMsg = wMsg + "VT]";
			wProcessed = onActionQuickSel(aEvent);
			break;
		default:
			wMsg = wMsg + "UNKNOWN]";
			break;
		}

		if (traceOn()) traceWrite(wMsg);

		return wProcessed;
	}


	/**
	 * PageUp key pressed.
	 * Send of the X3 action 'PageUp'
	 */
	protected boolean onActionPageUp(CTermEventWin  aEvent) throws Exception {

		if (traceOn()) traceWrite("Process PageUp special key");

		// The reply uses the left table's structure, not the selected row's.
		aEvent.createReply(CTermX3Action.getActPageUp(pBlockLeftList.x3GetStructIst()));
		return true;
	}


	/**
	 * PageDown key pressed.
	 * Send of the X3 action 'PageDown'
	 * 
	 */
	protected boolean onActionPageDown(CTermEventWin  aEvent) throws Exception {
		if (traceOn()) traceWrite("Process PageDown special key");

		aEvent.createReply(CTermX3Action.getActPageDown(pBlockLeftList.x3GetStructIst()));
		return true;
	}


	@Override
	public void onFocusInPush() throws Exception {
		setFocusObject(pBlockLeftList);
	}


	/**
	 * Enter key pressed.
	 * Notify the X3 server according to the search mode : table or quick search.
	 * 
	 */
	protected boolean onActionOk(CTermEventWin aEvent)  throws Exception  {
		CTermX3Action   wAct = null;

		// In quick search, OK sends QuickSelect and switches back to table mode. In table mode it
		// sends SelectLine and stores 1025 on the parent.
		if (pBlockLeftList.quickSelEnabled()) {
			wAct = getX3ActQuickSelectLine();
			pBlockLeftList.quickSelSwitchMode();   
		} else {
			wAct = getX3ActSelectLine();

			if (pParentWin != null) {
				pParentWin.lastTabActionStore(CTermX3Action.X3ACT_FIELD_NEXT);
			}
		}

		// No reply is created when no row is selected.
		if (wAct != null) {
			aEvent.createReply(wAct);
		}

		return true;
	}


	/**
	 * Exit key pressed. 
	 * Sends the X3 action for End the current window.
	 * 
	 */
	protected boolean onActionEnd(CTermEventWin aEvent)  throws Exception  {
		aEvent.createReply(CTermX3Action.getActCloseWindow());
		return true;
	}


	/**
	 * V key pressed.
	 * Switch between table and quick search.
	 * 
	 */
	protected boolean onActionQuickSel(CTermEventWin aEvent)  throws Exception  {

		// Switch the search modes and set the focus of the button group associated to quick search 
		pBlockLeftList.quickSelSwitchMode();  
		// The switch toggles the mode, so the button with action id 1 gets focus only when quick
		// search was just turned on.
		if (pBlockLeftList.quickSelEnabled()) {
			getButtonGroup().focusBtnSetByNac(ACTION_LOCAL_OK);
		}

		return true;
	}


	/**
	 * Build the X3 action of type "SelectLine".
	 * 
	 */
	private CTermX3Action getX3ActSelectLine() throws Exception {
		CTermX3Action      wAct = null;
		CTermWinGrid.CTermWinGridRow    wRow = pBlockLeftList.getSelectedRow();

		if (traceOn()) traceWrite("X3Action=SelectLine");

		// Without a selected row the result is null and onActionOk sends nothing.
		if (wRow != null) {
			wAct = CTermX3Action.getActSelectLine(wRow.x3GetStructIst());
		} else {
			if (traceOn()) traceWrite("No row selected - X3Action=NULL");
		}

		return wAct;
	}


	/**
	 * Build the X3 action of type "QuickSelect".
	 * 
	 */
	private CTermX3Action getX3ActQuickSelectLine() throws Exception {
		CTermX3Action      wAct = CTermX3Action.getActQuickSelect(pBlockLeftList.x3GetStructIst());
		String             wValue;

		if (traceOn()) traceWrite("X3Action=QuickSelect");

		CTermWinGrid.CTermWinGridRow    wRow = pBlockLeftList.getX3LeftListGrid().quickSelectRowGet();

		//-- Get each field data from the search table
		for (int i=0; i<wRow.getNbFields(); i++) {
			wValue = wRow.getField(i,true).getValue();
			if (traceOn()) traceWrite("Field[" + i + "] = " + wValue);

			if (wValue == null || wValue.length() == 0) {
				wAct.add("");
			} else {
				wAct.add(wValue);
			}
		}

		return wAct;
	}


	/**
	 * Tab right key pressed, calls {@link #onTab(CTermEventWin, boolean)}.
	 * 
	 * @see #onTab(CTermEventWin, boolean)
	 * @see #onTabLeft(CTermEventWin)
	 */
	@Override
	protected boolean onTabRight(CTermEventWin aEvent) throws Exception {
		return onTab(aEvent,true);
	}


	/**
	 * Tab left key pressed, calls {@link #onTab(CTermEventWin, boolean)}.
	 * 
	 * @see #onTab(CTermEventWin, boolean)
	 * @see #onTabRight(CTermEventWin)
	 */
	@Override
	protected boolean onTabLeft(CTermEventWin aEvent) throws Exception {
		return onTab(aEvent,false);
	}


	/**
	 * Tabulation
	 * <pre><ul>
	 * <li> If the V mode of the table is active, move focus in the table.
	 * <li> If focus is on the table, nothing is done (move to the button group is disabled)
	 * <li> If focus is not on the table, move focus on the table  
	 * </ul></pre>
	 * 
	 *  @param aRight true if tab right, else tab left
	 */
	protected boolean onTab(CTermEventWin aEvent,boolean aRight) throws Exception {
		if (traceOn()) traceBeginStep("Process " + getWindowId() + " Window - Tabulation");

		CTermWinBtnGroup  wGrpBtn = getWindow().getButtonGroup();
		boolean    wProcessed = false;

		// In quick search mode, the table itself handles the tab key.
		if (pBlockLeftList.quickSelEnabled()) {
			//-- Tabulate within the quick search
			wProcessed = pBlockLeftList.processEvent(aEvent);
		} else if (pBlockLeftList.hasFocus()) {
			//-- Tabulate from the table to the button group
			boolean   wEnabled = false;

			if (wEnabled) {
				wGrpBtn = getWindow().getButtonGroup();
				if (wGrpBtn.acceptFocus()) {
					getWindow().setFocusObject(wGrpBtn);
					if (aRight) {
						wGrpBtn.focusBtnSetNext();
					} else {
						wGrpBtn.focusBtnSetLast();
					}
					wProcessed = true;
				}
			}
		} else {
			//-- Tabulate focus on the table from the button group
			getWindow().setFocusObject(pBlockLeftList);

			// The table always takes focus and the event counts as processed. The button focus is
			// reset to action id 1 only if the group accepts focus.
			if (wGrpBtn.acceptFocus()) {
				wGrpBtn.focusBtnSetByNac(ACTION_LOCAL_OK);

			}

			wProcessed = true;
		}

		if (traceOn()) {
			traceWrite("Processed=" + wProcessed);
			traceEndStep();
		}

		return wProcessed;
	}

}
