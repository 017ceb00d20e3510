/*
 * Lets the user pick the session's video terminal from a menu field. The local menu built from the
 * description is filled from the terminal list files as it loads. onFocusIn preselects the current
 * video terminal, and OK stores the chosen key in the context before closing.
 */
package taltalix.win.windows;

import org.w3c.dom.Element;

import taltalix.events.CTermEventWin;
import taltalix.win.CTermWinManager;

/**
 * Video terminal selection: the menu field lists the video terminals of the custom list file, or
 * of the standard one; OK sets the session's video terminal and closes the window.
 */
public class CTermWindowLocVTSelect extends CTermWindowLocal {

	public final static String WINDOW_ID = "VTSELECT";

	private final static String FLD_VT = "VT";

	//////////////////////////////////////////////////////////////
	// Constructor
	//////////////////////////////////////////////////////////////
	public CTermWindowLocVTSelect(CTermWinManager aMgr, CTermWinDom aDom) throws Exception {
		super(aMgr, aDom);
	}

	//////////////////////////////////////////////////////////////
	// The menu's items come from the terminal list files, not from the description
	//////////////////////////////////////////////////////////////
	public CTermWinMnuLocal loadNewMenuLocal(Element aElmt) throws Exception {
		// The base class builds the menu from the element first; it is then filled before the
		// window uses it.
		CTermWinMnuLocal wMenu = super.loadNewMenuLocal(aElmt);
		wMenu.loadFromProperties();
		return wMenu;
	}

	//////////////////////////////////////////////////////////////
	// On focus IN events: the session's video terminal is selected
	//////////////////////////////////////////////////////////////
	public void onFocusIn() throws Exception {
		super.onFocusIn();
		// Presetting the field to the current mode means OK with no change keeps the same video
		// terminal.
		getField(FLD_VT).setValue(getCtx().vtGetMode());
	}

	//////////////////////////////////////////////////////////////
	// Overrided Action events
	//////////////////////////////////////////////////////////////
	protected boolean onActionOk(CTermEventWin aEvent) throws Exception {
		// The menu value is the terminal's key in the list; an empty list gives no value
		String wVT = getField(FLD_VT).getValue();
		// With an empty value the mode is left as it was, and the window still closes, as if
		// cancelled.
		if (wVT.length() != 0)
			getCtx().vtSetMode(wVT);
		close();
		return true;
	}
}
