/*
 * Fills an unused slot of a button group with a row of one repeated character. It has no action
 * code, so getNACNum gives -1 and hasNAC is false, and isEnabled always answers false.
 */
package taltalix.win.windows;

import com.ixvodex.util.CXStringUtils;

import org.w3c.dom.Element;

/**
 * The filler of an empty slot of the button group: its caption is the filling character, it has no
 * action and never takes the focus.
 */
public class CTermWinButtonDummy extends CTermWinButton {

	/**
	 * The constructor is private, so getDummyButton is the only way to build one.
	 */
	private CTermWinButtonDummy(CTermWindow aCreator, Element aElmt) throws Exception {
		super(aCreator, aElmt);
	}

	public static CTermWinButton getDummyButton(CTermWinBtnGroup aGroup, char aFillingChar, int aSize) throws Exception {
		Element wElmt = aGroup.getDescrElmt().getOwnerDocument().createElement(TAG_BTN_WIN);
		// The caption is aSize copies of the filler character. A size of 5 with '-' gives "-----".
		wElmt.setAttribute(ATR_TEXTCAP, CXStringUtils.strFromChar(aFillingChar, aSize));
		return new CTermWinButtonDummy(aGroup.getWindow(), wElmt);
	}

	@Override
	public boolean isDummy() {
		return true;
	}

	@Override
	public boolean isEnabled() {
		return false;
	}
}
