/*
 * Sizes the choose window's left list to the window's width and to its height minus two lines, so
 * the list sits between the title and the buttons.
 */
package taltalix.win.windows;

import org.w3c.dom.Element;

/**
 * The left list of the choose window (_CHOOSE). It fills the window between the title line and
 * the buttons line.
 */
public class CTermWinBlockX3Choose extends CTermWinBlockX3LeftList {

	public CTermWinBlockX3Choose(CTermWindowX3Choose aCreator, Element aElmt) throws Exception {
		super(aCreator, aElmt);
		setNCO(aCreator.getNCO());
		setNLI(aCreator.getNLI() - 2);
	}
}
