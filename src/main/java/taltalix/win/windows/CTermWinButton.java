/*
 * Button of a window's button group. Its action code and kind are read from its description
 * element, and enabling it is a local flag. Drawing asks the parent group for the button's slot
 * index and focus, so a button must be a child of a CTermWinBtnGroup before draw is called.
 */
package taltalix.win.windows;

import org.w3c.dom.Element;

import taltalix.screens.CTermScrnMatrix;
import taltalix.win.CTermWinObject;

/**
 * A button (BOU) of the window's button group: its action code (NAC), its kind (BTX) and caption.
 * The group gives it a slot, and so a function key; it is drawn in its slot on the window's last
 * line, at the width the group sets.
 */
public class CTermWinButton extends CTermWinObject {

	private boolean pEnabled = true;

	public CTermWinButton(CTermWindow aCreator, Element aElmt) throws Exception {
		super(aCreator, aElmt);
	}

	public String getNAC() {
		return getAttribute(ATR_NAC);
	}

	/**
	 * @return the action code, -1 when it is missing or not numeric
	 */
	public int getNACNum() {
		try {
			// A NAC of "12" gives 12. An empty string or "F1" gives -1, and a null attribute also
			// gives -1, because Integer.parseInt(null) throws NumberFormatException.
			return Integer.parseInt(getNAC());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public boolean hasNAC() {
		// A NAC written as "-1" therefore counts as having no action code.
		return getNACNum() != -1;
	}

	public String getBTX() {
		return getAttribute(ATR_BTX);
	}

	public boolean hasBTX() {
		return getBTX().length() != 0;
	}

	public boolean isContextual() {
		return false;
	}

	public boolean isDummy() {
		return false;
	}

	public boolean isEnabled() {
		return pEnabled;
	}

	public void setEnabled(boolean aEnabled) {
		pEnabled = aEnabled;
	}

	/**
	 * Drops the position of the description: a button's place is its slot, taken when drawn.
	 */
	public void positionReset() {
		// Once the column and line are removed from the description, the position calculation
		// cannot place the button away from its slot.
		getDescrElmt().removeAttribute(ATR_PCOL);
		getDescrElmt().removeAttribute(ATR_PLIG);
	}

	/**
	 * Slot N (from 0) starts at column N * (width + 1) + 1; the button with the group's focus is
	 * highlighted.
	 */
	@Override
	public void draw(CTermScrnMatrix aScreen) throws Exception {
		CTermWinBtnGroup wGroup = (CTermWinBtnGroup) getParentNode();
		// The slot is the button's index in the group's function-key list. With width 10, slot 2
		// starts at column 2 * 11 + 1 = 23.
		int wCol = wGroup.fkeyGetBtnsList().indexOf(this) * (getAFL() + 1) + 1;
		// The button is drawn on the window's last line (NLI), with the selection attribute when
		// it has the group's focus and attribute 0 otherwise.
		aScreen.put(getWindNLI(), wCol, getAFL(), getCAP(), wGroup.hasFocus(this) ? getVTConfig().getDispAttrGridSelect() : 0);
		super.draw(aScreen);
	}
}
