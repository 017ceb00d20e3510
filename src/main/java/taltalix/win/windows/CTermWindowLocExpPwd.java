/*
 * Gates expert mode behind a password. The OK action compares the trimmed PWD field with the
 * configured expert password. A match switches the context to expert mode, closes this window and
 * opens the expert home. A mismatch empties the field, redraws and opens a message box.
 */
package taltalix.win.windows;

import taltalix.events.CTermEventWin;
import taltalix.win.CTermWinManager;

/**
 * Expert mode password: OK with the configured password (session.expertpwd) sets the expert mode
 * and opens the expert home in place of this window; a wrong password shows a message and is
 * cleared.
 */
public class CTermWindowLocExpPwd extends CTermWindowLocal {

	public final static String WINDOW_ID = "EXPPWD";

	private final static String FLD_PWD = "PWD";

	//////////////////////////////////////////////////////////////
	// Constructor
	//////////////////////////////////////////////////////////////
	public CTermWindowLocExpPwd(CTermWinManager aMgr, CTermWinDom aDom) throws Exception {
		super(aMgr, aDom);
	}

	//////////////////////////////////////////////////////////////
	// Overrided Action events
	//////////////////////////////////////////////////////////////
	protected boolean onActionOk(CTermEventWin aEvent) throws Exception {
		// No configured password (null) never matches, so expert mode stays off.
		if (getField(FLD_PWD).getValueFullTrim().equals(getConfig().getExpertModePwd())) {
			if (traceOn())
				traceWrite("Expert mode on");
			getCtx().setExpertMode(true);
			// close comes before open, so the expert home takes this window's place instead of
			// stacking over it.
			close();
			open(CTermWindowLocExpHome.WINDOW_ID);
		} else {
			// The field is emptied and redrawn before the box opens, so the box is drawn over an
			// empty field.
			getField(FLD_PWD).clearValue();
			redraw();
			msgBoxOpenOK("win.exppwd.badpwd");
		}
		// The action counts as handled whether the password matched or not.
		return true;
	}
}
