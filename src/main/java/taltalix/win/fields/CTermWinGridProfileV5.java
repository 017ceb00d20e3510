/*
 * One level of a V5 menu profile: each submenu is a separate user profile, so moving down a level
 * loads a new document through the X3 manager.
 */
package taltalix.win.fields;

import org.w3c.dom.Element;

import taltalix.win.windows.CTermWinBlockTab;

/**
 * A level of a V5 profile: a menu's items are in the profile's file keyed by the menu's code.
 */
public class CTermWinGridProfileV5 extends CTermWinGridProfile {

	CTermWinGridProfileV5(CTermWinBlockTab aBlock, Element aRoot) throws Exception {
		super(aBlock, aRoot);
	}

	public CTermWinGridProfileV5(CTermWinGridProfile aFather) throws Exception {
		super(aFather);
	}

	@Override
	public boolean isV4() {
		return false;
	}

	@Override
	protected Element getLevelElmt(CTermProfileMenu aMenu) throws Exception {
		if (aMenu == null) return getRoot();
		// The submenu's code names the user profile to fetch, and that profile's document element
		// stands as the level. Any failure while fetching or parsing propagates to the caller of
		// the level lookup.
		return getCtx().getX3Manager().getUserProfile(aMenu.getCode()).getDom().getDocumentElement();
	}
}
