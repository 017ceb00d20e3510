/*
 * Button group for local windows that refuses the focus, so the fields or table of the window keep
 * it and the buttons are reached only through their keys.
 */
package taltalix.win.windows;

import org.w3c.dom.Element;

/**
 * The button group of a local window. The focus stays on the window's fields or table, never on a
 * button: Enter answers the configured default function key.
 */
public class CTermWinBtnGroupLocal extends CTermWinBtnGroup {

	public CTermWinBtnGroupLocal(CTermWindow aWindow, Element aElmt) throws Exception {
		super(aWindow, aElmt);
	}

	@Override
	protected boolean acceptFocus() {
		return false;
	}
}
