/*
 * Screen of the choose window. It shows a title only when constructed to do so, and takes its
 * title from the window-complement reply. It also guards its content against repeated position
 * passes, because the window recalculates positions after every X3 data end.
 */
package taltalix.win.windows;

import org.w3c.dom.Element;

import taltalix.win.CTermWinObject;

/**
 * Screen of the choose window (_CHOOSE), holding its left list. Its title comes from the
 * complementary description X3 sends with the window and shows when the configuration asks for
 * it; the screen keeps the size of the terminal's window.
 */
public class CTermWinScreenChoose extends CTermWinScreen {

	private boolean pDispTitle = false;
	/** Set once the content of the screen is placed */
	private boolean pPositioned = false;


	public CTermWinScreenChoose(CTermWindowX3Choose aCreator, Element aElmt, boolean aDispTitle) throws Exception {
		super(aCreator, aElmt);
		pDispTitle = aDispTitle;
	}


	@Override
	public boolean titleDisplay() {
		return pDispTitle;
	}


	/**
	 * The window calculates the positions again at each end of X3 data: the content of this screen,
	 * placed by the first calculation, would be moved by the screen's offset once more.
	 */
	@Override
	public void loadCalculPositions(CTermWinObject aPositionReference) throws Exception {
		// The first call places this screen and its content. Later calls skip this screen but
		// still forward the calculation to its next sibling, so the objects after the screen keep
		// being repositioned.
		if (!pPositioned) {
			super.loadCalculPositions(aPositionReference);
			pPositioned = true;
		} else if (getNextSibling() != null) {
			getNextSibling().loadCalculPositions(aPositionReference);
		}
	}


	/**
	 * The complementary description of the window: its title becomes the screen's.
	 */
	public void x3ReplyProcessNdOWinComplement(String aTitle, Integer aWidth, Integer aHeight) throws Exception {
		if (traceOn()) traceWrite("Window complement - Title=" + aTitle + " - Width=" + aWidth + " - Height=" + aHeight);
		// A null title keeps the current one. Width and height are traced only and do not resize
		// the screen; the screen is redrawn in every case.
		if (aTitle != null) x3ReplySetTitle(aTitle);
		redraw();
	}
}
