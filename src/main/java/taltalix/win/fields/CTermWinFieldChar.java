/*
 * Works out a char's screen width once, from fixed UTF-16 ranges. Each surrogate half of a code
 * point above U+FFFF lies outside them and counts as one cell.
 */
package taltalix.win.fields;

/**
 * A character with the number of screen cells it takes: 2 for a wide (East Asian full width)
 * character, 1 for any other.
 */
public class CTermWinFieldChar {

	private final char pChar;
	private final int pNbCells;

	public CTermWinFieldChar(char aChar) {
		pChar = aChar;
		pNbCells = isWide(aChar) ? 2 : 1;
	}

	public char getChar() {
		return pChar;
	}

	public int getNbCells() {
		return pNbCells;
	}

	/**
	 * Hangul Jamo, CJK (without the half width ideographic space 303F), Hangul syllables, CJK
	 * compatibility, vertical and compatibility forms, full width forms and signs.
	 */
	private static boolean isWide(char aChar) {
		// Example: 'A' (0x41) takes 1 cell and full width 'Ａ' (0xFF21) takes 2; half width
		// katakana, from 0xFF61, takes 1.
		return (aChar >= 0x1100 && aChar <= 0x115F)
				|| (aChar >= 0x2E80 && aChar <= 0xA4CF && aChar != 0x303F)
				|| (aChar >= 0xAC00 && aChar <= 0xD7A3)
				|| (aChar >= 0xF900 && aChar <= 0xFAFF)
				|| (aChar >= 0xFE30 && aChar <= 0xFE4F)
				|| (aChar >= 0xFF00 && aChar <= 0xFF60)
				|| (aChar >= 0xFFE0 && aChar <= 0xFFE6);
	}

	@Override
	public String toString() {
		return String.valueOf(pChar);
	}
}
