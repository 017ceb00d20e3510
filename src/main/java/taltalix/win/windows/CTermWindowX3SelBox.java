/*
 * Builds the selection box X3 opens over a field, sized to the window the manager's windowPeek
 * returns. The size is copied before the screen matrix is built, and it is then given to the
 * screen and to the table as each loads. On focus the box points at its first table. OK sends
 * SelectLine for that table's selected row, and End sends a close-window action; both return what
 * sendX3Action answers.
 */
package taltalix.win.windows;

import org.w3c.dom.Element;

import taltalix.events.CTermEventWin;
import taltalix.screens.CTermScrnMatrix;
import taltalix.win.CTermWinManager;
import taltalix.win.CTermWinObject;
import taltalix.win.fields.CTermWinGrid;
import taltalix.x3.CTermX3Action;

/**
 * Selection box (_SELBOX) X3 opens on a field with a selection: a table of the values the field
 * can take. OK sends the selected line to X3, which sets the field and closes the box; End closes
 * it.
 */
public class CTermWindowX3SelBox extends CTermWindowX3 {

	/**
	 * @see CTermWindowX3#CTermWindowX3(CTermWinManager,CTermWinDom)
	 */
	public CTermWindowX3SelBox(CTermWinManager aMgr, CTermWinDom aDom) throws Exception {
		super(aMgr, aDom);
	}


	/**
	 * The box takes the size of the window it opens on.
	 */
	@Override
	public CTermScrnMatrix newScreenMatrix(CTermWinManager aMgr) throws Exception {
		// Columns and lines must be set before the super call, because that call builds the matrix
		// from them.
		setNCO(aMgr.windowPeek().getNCO());
		setNLI(aMgr.windowPeek().getNLI());
		return super.newScreenMatrix(aMgr);
	}


	/**
	 * The box fills the window: its screen, and its table between the title line and the buttons
	 * line.
	 */
	@Override
	public void loadNewWinObject(CTermWinObject aObj) throws Exception {
		if (aObj.isScreen() || aObj.isBlockTable()) {
			aObj.setNCO(getNCO());
			// The table takes the full width and two lines fewer than the screen, for example 22
			// of a 24-line box.
			aObj.setNLI(aObj.isScreen() ? getNLI() : getNLI() - 2);
		}
		super.loadNewWinObject(aObj);
	}


	/**
	 * Buttons of the description, referenced by local actions.
	 */
	@Override
	public CTermWinBtnGroup loadNewButtonGroup(Element aElmt) throws Exception {
		return new CTermWinBtnGroupLocal(this, aElmt);
	}


	/**
	 * The title of the box shows when the configuration asks for it.
	 */
	@Override
	public void loadInitObject() throws Exception {
		super.loadInitObject();
		if (getConfig().getDispSelBoxTitle()) getCurrentScreen().titleSetDisplay(true, ALIGN_CENTER);
	}


	@Override
	public void onFocusInPush() throws Exception {
		// With no table the focus object is left as it was.
		if (blockTableHas()) setFocusObject(blockTableGet(0));
	}


	@Override
	public boolean processEventFKey(CTermEventWin aEvent, int aActionId) throws Exception {
		if (traceOn()) traceWrite("Process " + getWindowId() + " window's action - NAC=" + aActionId);

		// Only the two local action ids are consumed here; any other id gives false.
		switch (aActionId) {
		case ACTION_LOCAL_OK:
			return onActionOk(aEvent);
		case ACTION_LOCAL_END:
			return sendX3Action(aEvent, CTermX3Action.getActCloseWindow());
		default:
			return false;
		}
	}


	/**
	 * OK: X3 action 'SelectLine' on the selected line; nothing is sent without one.
	 */
	protected boolean onActionOk(CTermEventWin aEvent) throws Exception {
		// The first table's selected row is the one taken; with no table, or no selection, the row
		// is null.
		CTermWinGrid.CTermWinGridRow wRow = blockTableHas() ? blockTableGet(0).getSelectedRow() : null;

		if (wRow != null) return sendX3Action(aEvent, CTermX3Action.getActSelectLine(wRow.x3GetStructIst()));

		if (traceOn()) traceWrite("No row selected - X3Action=NULL");
		// True even when nothing was sent, so OK with no selection still counts as handled.
		return true;
	}
}
