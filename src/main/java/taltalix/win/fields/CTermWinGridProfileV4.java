/*
 * One level of a V4 menu profile: all levels live in a single profile tree, so a level's items are
 * read from the element already in memory, and nothing else is loaded when moving down a level.
 */
package taltalix.win.fields;

import org.w3c.dom.Element;

import taltalix.win.windows.CTermWinBlockTab;

/**
 * A level of a V4 profile: the whole tree is in the profile's file, a menu's items are its children.
 */
public class CTermWinGridProfileV4 extends CTermWinGridProfile {

	CTermWinGridProfileV4(CTermWinBlockTab aBlock, Element aRoot) throws Exception {
		super(aBlock, aRoot);
	}

	public CTermWinGridProfileV4(CTermWinGridProfile aFather) throws Exception {
		super(aFather);
	}

	@Override
	public boolean isV4() {
		return true;
	}

	@Override
	protected Element getLevelElmt(CTermProfileMenu aMenu) {
		// With no menu, the level is the profile's root. Otherwise the menu's own element is the
		// level, and its children are that menu's items.
		return aMenu == null ? getRoot() : aMenu.getElmt();
	}
}
