/*
 * Button group of an X3 window, driven by X3 replies: a buttons reply sets which buttons are
 * enabled, then lays out and redraws the group. A focus reply makes the group the window's focused
 * object.
 */
package taltalix.win.windows;

import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiButtonsGroup;
import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiEntity;
import com.ixvodex.x3.comm.protocol.CStructIst;

import org.w3c.dom.Element;

import taltalix.win.CTermWinObject;

/**
 * The button group of an X3 window: X3 enables and disables its buttons, and gives it the focus
 * when the configuration lets buttons take it.
 */
public class CTermWinBtnGroupX3 extends CTermWinBtnGroup {

	public CTermWinBtnGroupX3(CTermWindowX3 aWindow, Element aElmt) throws Exception {
		super(aWindow, aElmt);
	}

	/**
	 * Each button of the X3 group (its id is the action code) is enabled when visible and not
	 * greyed; the buttons are then laid out again.
	 */
	@Override
	public void x3ReplyProcessButtons(CAdapiButtonsGroup aGroupButton) throws Exception {
		if (traceOn()) traceBeginStep("Process X3 buttons");
		for (CAdapiEntity wEnt : aGroupButton.getChilds()) {
			// A non-numeric id is looked up as -1. Any id with no matching button is skipped
			// without error.
			CTermWinButton wBtn = btnGetByNAC(strToInt(wEnt.getId(), -1));
			if (wBtn != null) {
				// A button is enabled only if it is both visible and not greyed; a visible but
				// greyed button is disabled.
				wBtn.setEnabled(CAdapiEntity.isStateVisible(wEnt.getState()) && !CAdapiEntity.isStateGrizo(wEnt.getState()));
				if (traceOn()) traceWrite("Button NAC=" + wEnt.getId() + " - Enabled=" + wBtn.isEnabled());
			}
		}
		// The positions are recalculated with the group itself as reference before redrawing, so
		// the layout reflects the new enabled set.
		loadCalculPositions(this);
		redraw();
		if (traceOn()) traceEndStep();
	}

	/**
	 * The group takes the focus, its focused button kept.
	 */
	@Override
	public CTermWinObject x3ReplyProcessFocus(CStructIst aIst, CAdapiEntity aAdapiEnt) throws Exception {
		// The IST is stored and the focus goes to the group whatever field the IST names.
		x3SetStructIst(aIst);
		getWindow().setFocusObject(this);
		return this;
	}
}
