/*
 * Keeps a field's value as a CTermWinFieldBuffer that is rebuilt whole on every change, plus the
 * last value set as a whole and the last displayed string. setValue changes both the value and the
 * last formated value, while setBuffer changes the value only, so the two differ while the user
 * types. The cell helpers turn character indexes into screen cells for scrolling and for placing
 * the cursor. The max chars and the UTF-8 flag only feed getMaxCells; nothing here cuts the value
 * to them.
 */
package taltalix.win.fields;

/**
 * The value of a field: its text as display cells, its maximum number of characters, the value
 * last set as a whole (the last accepted one) and the string last displayed. Indexes are character
 * indexes; a first index is the first character displayed and an offset counts from it.
 */
public class CTermWinFieldContent {

	private CTermWinFieldBuffer pValue = CTermWinFieldBuffer.newInstance("");
	private String pLastFormatedValue = "";
	private CTermWinFieldBuffer pDisplayedStr = CTermWinFieldBuffer.newInstance("");
	private int pMaxChars = 0;
	private boolean pUtf8 = false;

	/**
	 * @param aMaxChars maximum number of characters
	 * @param aUtf8 true when the terminal shows UTF-8, where a character may take 2 cells
	 */
	public CTermWinFieldContent(int aMaxChars, boolean aUtf8) {
		setMaxChars(aMaxChars, aUtf8);
	}

	public void setMaxChars(int aMaxChars, boolean aUtf8) {
		pMaxChars = aMaxChars;
		pUtf8 = aUtf8;
	}

	public int getMaxChars() {
		return pMaxChars;
	}

	/**
	 * The most cells the value can take: 2 per character in UTF-8, 1 otherwise.
	 */
	public int getMaxCells() {
		// Example: 10 chars give 20 cells in UTF-8 and 10 otherwise, since in UTF-8 any char may
		// be wide.
		return pUtf8 ? pMaxChars * 2 : pMaxChars;
	}

	/**
	 * Empties the value, the last set value and the displayed string.
	 */
	public void reset() {
		setValue("");
		// setValue leaves the displayed string alone, so it is cleared here as well.
		pDisplayedStr = CTermWinFieldBuffer.newInstance("");
	}

	/**
	 * Sets the value as a whole; it becomes the last formated value. Null gives "".
	 */
	public void setValue(String aValue) {
		pValue = CTermWinFieldBuffer.newInstance(aValue);
		pLastFormatedValue = pValue.toString();
	}

	public String getLastFormatedValue() {
		return pLastFormatedValue;
	}

	/**
	 * Sets the value being typed; the last formated value is kept.
	 */
	public void setBuffer(StringBuilder aBuffer) {
		// The builder must not be null, unlike the string of setValue, which becomes "".
		pValue = CTermWinFieldBuffer.newInstance(aBuffer.toString());
	}

	public StringBuilder getCopyBuffer() {
		return new StringBuilder(pValue.toString());
	}

	public boolean isEmpty() {
		return pValue.isEmpty();
	}

	public int getNbChars() {
		return pValue.getNbChars();
	}

	public int getNbCellsValue() {
		return pValue.getNbCells();
	}

	/**
	 * Cells of the characters aFirstIdx to aFirstIdx+aOffset, both included; positions past the
	 * value count for nothing. Example: "abcd", 1, 1 gives 2 (b and c).
	 */
	public int getNbCells(int aFirstIdx, int aOffset) {
		int wNbCells = 0;
		// Both ends are included, so an offset of 0 counts one char.
		for (int i = aFirstIdx; i <= aFirstIdx + aOffset; i++) {
			CTermWinFieldChar wChar = pValue.getChar(i);
			if (wChar != null) wNbCells += wChar.getNbCells();
		}
		return wNbCells;
	}

	/**
	 * Cell of the cursor put aOffset characters after aFirstIdx: the cells of the characters before
	 * it, a position past the value counting for one cell.
	 */
	public int getOffsetCell(int aFirstIdx, int aOffset) {
		int wNbCells = 0;
		for (int i = aFirstIdx; i < aFirstIdx + aOffset; i++) {
			CTermWinFieldChar wChar = pValue.getChar(i);
			// A position past the value counts 1 here but 0 in getNbCells, since the cursor may
			// sit just after the last char. Example: "a中", 0, 3 gives 1 + 2 + 1 = 4.
			wNbCells += (wChar == null) ? 1 : wChar.getNbCells();
		}
		return wNbCells;
	}

	/**
	 * The first index from which the end of the value fits in aNbCells cells (0 when all fits).
	 * Example: 15 one-cell characters and 10 cells give 5.
	 */
	public int getLastFirstIdx(int aNbCells) {
		int wIdx = pValue.getNbChars();
		int wNbCells = 0;
		// Walks back from the end, taking a char only if it fits whole; a wide char that would
		// overflow stops the walk. Example: "ab中" in 3 cells takes 中 (2 cells), then b (3 cells),
		// stops at a and gives 1.
		while (wIdx > 0 && wNbCells + pValue.getChar(wIdx - 1).getNbCells() <= aNbCells) {
			wIdx--;
			wNbCells += pValue.getChar(wIdx).getNbCells();
		}
		return wIdx;
	}

	/**
	 * The characters from aFirstIdx that fit whole in aNbCells cells.
	 */
	public CTermWinFieldBuffer getDisplayStr(int aFirstIdx, int aNbCells) {
		return pValue.getDisplayStr(aFirstIdx, aNbCells);
	}

	public void setDisplayedStr(String aStr) {
		pDisplayedStr = CTermWinFieldBuffer.newInstance(aStr);
	}

	public CTermWinFieldBuffer getDisplayedStr() {
		return pDisplayedStr;
	}

	@Override
	public String toString() {
		return pValue.toString();
	}
}
