/*
 * Splits a string into CTermWinFieldChar objects once, at construction, summing their cell widths;
 * it is then only read. getDisplayStr builds a new buffer from a window of the chars rather than
 * giving a view of this one.
 */
package taltalix.win.fields;

/**
 * A text as display cells: its characters, each with the number of screen cells it takes.
 */
public class CTermWinFieldBuffer {

	private final String pStr;
	private final CTermWinFieldChar[] pChars;
	private final int pNbCells;

	private CTermWinFieldBuffer(String aStr) {
		pStr = aStr;
		pChars = new CTermWinFieldChar[aStr.length()];
		int wNbCells = 0;
		for (int i = 0; i < pChars.length; i++) {
			pChars[i] = new CTermWinFieldChar(aStr.charAt(i));
			wNbCells += pChars[i].getNbCells();
		}
		pNbCells = wNbCells;
	}

	/**
	 * A null text gives an empty buffer.
	 */
	public static CTermWinFieldBuffer newInstance(String aStr) {
		return new CTermWinFieldBuffer(aStr == null ? "" : aStr);
	}

	/**
	 * @return the character at the index, null outside the text
	 */
	public CTermWinFieldChar getChar(int aIdx) {
		// Callers walk the text with this until it gives null, so no index is ever out of bounds.
		return (aIdx >= 0 && aIdx < pChars.length) ? pChars[aIdx] : null;
	}

	public int getNbChars() {
		return pChars.length;
	}

	public int getNbCells() {
		return pNbCells;
	}

	public boolean isEmpty() {
		return pChars.length == 0;
	}

	/**
	 * The characters from aFirstIdx that fit whole in aNbCells cells.
	 */
	public CTermWinFieldBuffer getDisplayStr(int aFirstIdx, int aNbCells) {
		StringBuilder wTmp = new StringBuilder();
		int wNbCells = 0;
		CTermWinFieldChar wChar = getChar(aFirstIdx);
		// Stops at the end of the text or at the first char that would overflow, even if a later,
		// narrower one would fit. Example: "a中b" from 0 in 2 cells gives "a". An index outside the
		// text gives an empty buffer.
		for (int i = aFirstIdx; wChar != null && wNbCells + wChar.getNbCells() <= aNbCells; wChar = getChar(++i)) {
			wTmp.append(wChar.getChar());
			wNbCells += wChar.getNbCells();
		}
		return newInstance(wTmp.toString());
	}

	@Override
	public String toString() {
		return pStr;
	}
}
