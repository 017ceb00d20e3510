/*
 * Holds one screen cell as a character object, an attribute bit set and a drawn flag. Writing a
 * character or clearing always marks the cell drawn again, so only setNoDisplay hides a cell.
 */
package taltalix.screens;

import taltalix.win.fields.CTermWinFieldChar;

/**
 * One cell of the screen matrix: its character, its display attribute, and whether it is drawn (the
 * cells after a wide character are not).
 */
public class CTermScrnElmt {

	// Character of a cleared cell
	private final CTermWinFieldChar pEmptyChar;
	private CTermWinFieldChar pChar;
	private short pAttribute = 0;
	private boolean pDisplayed = true;

	public CTermScrnElmt(CTermWinFieldChar aEmptyChar) {
		pEmptyChar = aEmptyChar;
		pChar = aEmptyChar;
	}

	/**
	 * Back to the empty character, without attribute.
	 */
	public void clear() {
		set(pEmptyChar, (short) 0);
	}

	public void copy(CTermScrnElmt aSrc) {
		// Copies the reference to the source's character object, and its drawn flag too, so a
		// hidden cell that is copied stays hidden.
		pChar = aSrc.pChar;
		pAttribute = aSrc.pAttribute;
		pDisplayed = aSrc.pDisplayed;
	}

	public void set(CTermWinFieldChar aChar, short aAttribute) {
		pChar = aChar;
		pAttribute = aAttribute;
		pDisplayed = true;
	}

	/**
	 * The cell is covered by the wide character before it.
	 */
	public void setNoDisplay() {
		pDisplayed = false;
	}

	public boolean isDisplayed() {
		return pDisplayed;
	}

	public char getChar() {
		return pChar.getChar();
	}

	/**
	 * @return the attribute bits, see {@link CTermScrnOutputBuffer#ATTR_BOLD}
	 */
	public short getAttribute() {
		return pAttribute;
	}

	public boolean hasAttribute() {
		return pAttribute != 0;
	}
}
