/*
 * Reads one style element of a style sheet, once, in the constructor, into an alignment number and
 * a mask of display attribute bits.
 */
package taltalix.x3;

import org.w3c.dom.Element;

import taltalix.screens.CTermScrnOutputBuffer;

/**
 * A style of an X3 style sheet (STY), as the fields with this style (STX) are shown: its element
 * S has NAM the style's name, ALIGN the alignment (1 center, 2 left, 3 right; 2 when missing) and
 * ATT the display attribute, "none" or names joined by '+' among bold, underline, blink and
 * reverse.
 */
public class CTermX3Style {

	private static final String[] ATTR_NAMES = { "bold", "underline", "blink", "reverse" };
	private static final short[] ATTR_BITS = { CTermScrnOutputBuffer.ATTR_BOLD, CTermScrnOutputBuffer.ATTR_UNDERLINE,
			CTermScrnOutputBuffer.ATTR_BLINK, CTermScrnOutputBuffer.ATTR_REVERSE };

	private final int pAlign;
	private short pAttribute = 0;

	public CTermX3Style(Element aElmt) {
		// A non-numeric ALIGN makes the constructor throw NumberFormatException.
		pAlign = aElmt.hasAttribute("ALIGN") ? Integer.parseInt(aElmt.getAttribute("ALIGN")) : 2;
		// Names are lower-cased and trimmed before matching, and unknown names add no bit: "Bold +
		// REVERSE" gives bold or reverse, while "none" or a missing ATT gives 0.
		for (String wName : aElmt.getAttribute("ATT").toLowerCase().split("\\+")) {
			for (int i = 0; i < ATTR_NAMES.length; i++) {
				if (ATTR_NAMES[i].equals(wName.trim())) pAttribute |= ATTR_BITS[i];
			}
		}
	}

	/**
	 * @return 1 center, 2 left, 3 right
	 */
	public int getAlign() {
		return pAlign;
	}

	/**
	 * @return the VT display attribute bits (CTermScrnOutputBuffer.ATTR_*)
	 */
	public short getAttribute() {
		return pAttribute;
	}
}
