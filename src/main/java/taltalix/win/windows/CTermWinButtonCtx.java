/*
 * A contextual button has no description of its own: one is built on the fly in the window's
 * document from its action code, caption and kind. It is shown only once setDisplay(true) is
 * called and it is also enabled.
 */
package taltalix.win.windows;

import org.w3c.dom.Element;

/**
 * A contextual button, built from its action code, caption and kind: the group shows it while it
 * is displayed (setDisplay) and enabled.
 */
public class CTermWinButtonCtx extends CTermWinButton {

	/**
	 * False at creation, so a new contextual button stays hidden until it is explicitly displayed.
	 */
	private boolean pDisplay = false;

	public CTermWinButtonCtx(CTermWindow aCreator, int aActionId, String aCaption, String aBtnId) throws Exception {
		super(aCreator, newElmt(aCreator, aActionId, aCaption, aBtnId));
	}

	private static Element newElmt(CTermWindow aCreator, int aActionId, String aCaption, String aBtnId) {
		// The new element belongs to the window's document but is never inserted into the tree; it
		// only carries the button's attributes.
		Element wElmt = aCreator.getDescrElmt().getOwnerDocument().createElement(TAG_BTN_WIN);
		wElmt.setAttribute(ATR_NAC, String.valueOf(aActionId));
		wElmt.setAttribute(ATR_TEXTCAP, aCaption);
		wElmt.setAttribute(ATR_BTX, aBtnId);
		return wElmt;
	}

	@Override
	public boolean isContextual() {
		return true;
	}

	public void setDisplay(boolean aDisplay) {
		pDisplay = aDisplay;
	}

	@Override
	public boolean isEnabled() {
		// Both conditions must hold. Disabling a displayed button hides it, and so does hiding an
		// enabled one.
		return pDisplay && super.isEnabled();
	}
}
