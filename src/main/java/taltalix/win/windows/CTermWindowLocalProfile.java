package taltalix.win.windows;

import org.w3c.dom.Element;

import taltalix.common.CTermLogicalException;
import taltalix.events.CTermEventWin;
import taltalix.utils.CStackLifo;
import taltalix.win.CTermWinManager;
import taltalix.win.CTermWinObject;
import taltalix.win.fields.CTermWinGridProfile;
import taltalix.win.fields.CTermWinGridProfileV4;
import taltalix.win.fields.CTermWinGridProfileV5;

/**
 * Profiles menu
 *
 */
public class CTermWindowLocalProfile extends CTermWindowLocal {

	/** ID identifying the profiles menu window */
	public static final String WINDOW_ID = "PROFILE";

	/** Form containing the table of profiles */
	private CTermWinBlockTab                      pBlocProfiles = null;
	/** Data sources of the profiles menu */
	private CTermWinGridProfile                   pDataSrcProfiles = null;
	/** Stack for the datasources of the profiles menu (into navigation mode) */
	private CStackLifo<CTermWinGridProfile>       pStackDataSrc = new CStackLifo<>();


	/**
	 * Builder
	 * 
	 * @see CTermWindowLocal#CTermWindowLocal(CTermWinManager, CTermWinDom)
	 */
	public CTermWindowLocalProfile(CTermWinManager  aMgr,
			                 CTermWinDom aDom) throws Exception {
		super(aMgr,aDom);
	}


	@Override
	public CTermWinObject loadNewWinObject(Element aElmt,String aNodeName) throws Exception {
		// Only the first FRM node becomes the profiles table. Any later FRM node, and every other
		// node, returns null.
		if (pBlocProfiles == null && aNodeName.equals(TAG_BLOCK)) {
			pBlocProfiles = new CTermWinBlockTab(this,aElmt,false,true);
			return pBlocProfiles;
		}

		return null;
	}


	@Override
	public void loadInitObject() throws Exception {
		super.loadInitObject();

		// A profiles window whose description has no FRM node fails to load here, before any focus
		// handling can use the table.
		if (pBlocProfiles == null) {
			throw new CTermLogicalException(this,"No grid objet found");
		}
	}


	@Override
	public boolean processEvent(CTermEventWin aEvent) throws Exception {
		// The profile title event is consumed here. Every other event goes to the base window.
		if (aEvent.isX3SetProfileTitle()) {
			String        wTitle = aEvent.getFirstParamStr();
			if (traceOn()) traceWrite("Process event - Set profile title [" + wTitle + "]");
			setProfileTitle(wTitle);
			return true;
		}

		return super.processEvent(aEvent);
	}


	@Override
	public void onFocusIn() throws Exception {
		super.onFocusIn();

		setFocusObject(pBlocProfiles);

		// Passing null loads the top level. A level-0 grid is created only when no data source
		// exists yet, and the title then comes from the client context.
		newDataSrc(null,false);
	}


	/**
	 * Set focus to data block and load the first level of profiles.
	 * 
	 */
	@Override
	public void onFocusInPush() throws Exception {
		onFocusIn();
	}


	/**
	 * Close the profiles window if there is no profile
	 */
	@Override
	public void onFocusInPop() throws Exception {
		// When focus comes back with no data source, or with an empty grid, nothing is left to
		// pick, so the window closes.
		if (pDataSrcProfiles == null || pDataSrcProfiles.getNbDataRows() == 0) {
			close();
		}
	}


	/**
	 * Drill into profile.
	 * 
	 * Process the OK key :
	 * 		<br>- If no profile selected, close the window profiles.
	 * 		<br>- If the selected profile is a function, dispatch the event X3FctCode.
	 * 		<br>- Drill-in the selected profile (the stack of datasources is set)
	 * 
	 * @see CTermWindowLocal#CTermWindowLocal(CTermWinManager,CTermWinDom)
	 */
	@Override
	protected boolean onActionOk(CTermEventWin aEvent)  throws Exception  {
		CTermWinGridProfile.CTermProfileMenu    wMenu = null;

		if (pDataSrcProfiles != null) {
			// A null menu, whether from no data source or no selected line, falls through to
			// closing the window.
			wMenu = pDataSrcProfiles.getProfileMenu(pBlocProfiles.getSelectedLine());
		}

		if (wMenu != null) {
			if (wMenu.isFunction()) {
				getEventsMgr().pushX3FunctionEvent(wMenu.getFunctionCode());
			} else {
				// The table's grid context is saved on the level being left, so onActionEnd can
				// restore it on drill-out.
				pDataSrcProfiles.setGridCtx(pBlocProfiles.gridGetCtx());
				pStackDataSrc.push(pDataSrcProfiles);

				newDataSrc(wMenu,true);
			}
		} else {
			//-- No menu selected --> close the window
			close();
		}

		return true;
	}


	/**
	 * Drill-out the current level.
	 * <br>The source of data is restored from the datasources stack.
	 * 
	 * @see CTermWindowLocal#CTermWindowLocal(CTermWinManager,CTermWinDom)
	 */
	@Override
	protected boolean onActionEnd(CTermEventWin aEvent)  throws Exception  {

		// A null result means there is no saved level to go back to, so End is handled by the base
		// window.
		pDataSrcProfiles = pStackDataSrc.pop();

		if (pDataSrcProfiles != null) {
			pBlocProfiles.gridSet(pDataSrcProfiles,true);
			// The saved context is applied after gridSet installs the restored grid.
			pBlocProfiles.gridSetCtx(pDataSrcProfiles.getGridCtx());

			setProfileTitle(pDataSrcProfiles.getMenuFather());

			return true;
		} else {
			return super.onActionEnd(aEvent);
		}
	}


	/**
	 * Creates a new grid in the datasource of the form (level 0)
	 * 
	 * @param aMenu
	 * @throws Exception
	 */
	private void newDataSrc(CTermWinGridProfile.CTermProfileMenu aMenu,boolean aRedraw) throws Exception {
		// A deeper level is built from the current data source and keeps its V4 or V5 type.
		if (pDataSrcProfiles == null) {
			pDataSrcProfiles = CTermWinGridProfile.newInstanceLevel0(pBlocProfiles);
		} else {
			if (pDataSrcProfiles.isV4()) {
				pDataSrcProfiles = new CTermWinGridProfileV4(pDataSrcProfiles);
			} else {
				pDataSrcProfiles = new CTermWinGridProfileV5(pDataSrcProfiles);
			}
		}

		String       wErrMsg = pDataSrcProfiles.load(aMenu);
		// A load error only opens a debug message box; the grid is still installed and the title
		// set.
		if (wErrMsg != null) {
			msgBoxOpenOKDebug(wErrMsg);
		}

		pBlocProfiles.gridSet(pDataSrcProfiles,true);

		setProfileTitle(aMenu);

		if (aRedraw) {
			setRedraw(true);
		}
	}


	/**
	 * Sets the window title (CAP).
	 * The title is provided either by the X3 client context or by the profile menu. 
	 */
	private void setProfileTitle(CTermWinGridProfile.CTermProfileMenu aMenu) {
		// Without a current screen the title is skipped.
		if (getCurrentScreen() != null) {
			String   wTitle;
			if (aMenu == null) {
				wTitle = getCtx().getX3Manager().getIxvodexContext().getX3ProfileTitle();
			} else { 
				wTitle = aMenu.getCaption();
			}

			setProfileTitle(wTitle);
		}
	} 


	/**
	 * Sets the window title (CAP).
	 */
	private void setProfileTitle(String aTitle) {
		// This overload does not check for a current screen, so callers must ensure one exists.
		getCurrentScreen().setCAP(aTitle);
		titleSetDisplay(true);
		redraw();
	}


}
