/*
 * Accumulates the escape sequences and text for one terminal write in a single StringBuilder,
 * which toString returns. A screen is drawn with beginScreen, then appendNewLine for each line,
 * the attribute and character of each cell, and endScreen, with appendPosCursor to leave the
 * cursor visible. Each beginScreen empties the buffer, so one instance serves screen after screen.
 * Static helpers build one-off strings on a fresh buffer: a status overlay that saves and restores
 * the cursor, a message on a cleared screen, and the terminal report request.
 */
package taltalix.screens;

/**
 * The text sent to a VT100 terminal: screens, cursor, attributes and messages, written with the
 * plain VT100 escape sequences (plus the VT220 one that hides the cursor).
 */
public class CTermScrnOutputBuffer {

	/** Display attribute bits, or-ed in a short (0: no attribute) */
	public static final short ATTR_BOLD = 1;
	public static final short ATTR_UNDERLINE = 2;
	public static final short ATTR_BLINK = 4;
	public static final short ATTR_REVERSE = 8;

	// Select graphic rendition parameter of each attribute bit above
	private static final char[] ATTR_SGR = { '1', '4', '5', '7' };

	/**
	 * Control sequence introducer that starts every sequence below except the DEC cursor save and
	 * restore.
	 */
	private static final String CSI = "\033[";
	private static final String ATTR_OFF = CSI + "0m";
	private static final String CURSOR_HIDE = CSI + "?25l";
	private static final String CURSOR_SHOW = CSI + "?25h";
	// Cursor home and erase the whole screen
	private static final String CLEAR_SCREEN = CSI + "H" + CSI + "2J";
	// DECSC and DECRC: save and restore the cursor position and attributes
	private static final String CURSOR_SAVE = "\0337";
	private static final String CURSOR_RESTORE = "\0338";
	private static final String NEW_LINE = "\r\n";
	private static final char BEEP = '\007';
	// Primary device attributes request: the terminal answers with its type (e.g. ESC [ ? 6 2 ; ... c)
	private static final String REPORT_REQUEST = CSI + "c";

	/**
	 * Reused between screens: beginScreen resets its length but keeps its capacity.
	 */
	private final StringBuilder pBuffer = new StringBuilder(2048);

	/**
	 * Starts a new screen: empties the buffer, hides the cursor while drawing, switches the
	 * attributes off and clears the terminal (a window may be smaller than the terminal).
	 */
	public void beginScreen() {
		pBuffer.setLength(0);
		// The cursor is hidden first so that it is not seen moving while the cells are drawn;
		// appendPosCursor or appendSessionEnd shows it again.
		pBuffer.append(CURSOR_HIDE).append(ATTR_OFF).append(CLEAR_SCREEN);
	}

	/**
	 * Leaves the terminal without attribute.
	 */
	public void endScreen() {
		pBuffer.append(ATTR_OFF);
	}

	/**
	 * Goes to the first column of the line.
	 * @param aLine line, 1 based
	 */
	public void appendNewLine(int aLine) {
		appendPos(aLine, 1);
	}

	/**
	 * Places the cursor and shows it.
	 * @param aLine line, 1 based
	 * @param aCol column, 1 based
	 */
	public void appendPosCursor(int aLine, int aCol) {
		// Positions the cursor before showing it, so that it appears directly at its final place.
		appendPos(aLine, aCol);
		pBuffer.append(CURSOR_SHOW);
	}

	public void appendHideCursor() {
		pBuffer.append(CURSOR_HIDE);
	}

	public void appendAttribute(CTermScrnElmt aElmt) {
		appendAttribute(aElmt.getAttribute());
	}

	public void appendAttributeOff() {
		pBuffer.append(ATTR_OFF);
	}

	public void appendChar(CTermScrnElmt aElmt) {
		pBuffer.append(aElmt.getChar());
	}

	public void appendBeep() {
		pBuffer.append(BEEP);
	}

	/**
	 * Clears the screen and writes the message from the top, as at the start or the end of a
	 * session.
	 */
	public void appendSessionEnd(String aMsg) {
		// Unlike beginScreen, this does not empty the buffer, so the message follows whatever the
		// buffer already holds.
		pBuffer.append(ATTR_OFF).append(CURSOR_SHOW).append(CLEAR_SCREEN);
		appendText(aMsg);
		pBuffer.append(NEW_LINE);
	}

	@Override
	public String toString() {
		return pBuffer.toString();
	}

	private void appendPos(int aLine, int aCol) {
		pBuffer.append(CSI).append(aLine).append(';').append(aCol).append('H');
	}

	/**
	 * Sets the attributes of the bits, e.g. 9 (bold and reverse) gives ESC [ 1 ; 7 m. Nothing for 0.
	 */
	private void appendAttribute(short aAttrib) {
		if (aAttrib != 0) {
			pBuffer.append(CSI);
			char wSep = 0;
			// Bit i selects ATTR_SGR[i], so the parameters come out in bit order whatever order
			// the bits were or-ed in; bits above 8 have no entry and are ignored. For example, 6
			// gives ESC [ 4 ; 5 m, and wSep stays 0 until the first parameter, so no separator
			// leads.
			for (int i = 0; i < ATTR_SGR.length; i++) {
				if ((aAttrib & (1 << i)) != 0) {
					if (wSep != 0)
						pBuffer.append(wSep);
					pBuffer.append(ATTR_SGR[i]);
					wSep = ';';
				}
			}
			pBuffer.append('m');
		}
	}

	/**
	 * Line feeds of the text become CR LF, so that each line starts at the first column.
	 */
	private void appendText(String aText) {
		if (aText != null)
			pBuffer.append(aText.replace("\r\n", "\n").replace("\n", NEW_LINE));
	}

	/**
	 * Lines drawn over the screen while the session waits for the X3 server: the message on the
	 * first line with the attribute, the cursor and attributes being kept.
	 */
	public static String getConnexionHold(String aMsg, short aAttrib) {
		return getConnexionHold(aMsg, null, aAttrib);
	}

	/**
	 * Same with a second message on the second line (null for none).
	 */
	public static String getConnexionHold(String aMsg1, String aMsg2, short aAttrib) {
		CTermScrnOutputBuffer wBuf = new CTermScrnOutputBuffer();
		// The save comes first so that the restore at the end puts back the cursor and attributes
		// the screen had, disturbing only the overwritten lines.
		wBuf.pBuffer.append(CURSOR_SAVE);
		wBuf.appendHoldLine(1, aMsg1, aAttrib);
		if (aMsg2 != null)
			wBuf.appendHoldLine(2, aMsg2, aAttrib);
		wBuf.pBuffer.append(CURSOR_RESTORE);
		return wBuf.toString();
	}

	private void appendHoldLine(int aLine, String aMsg, short aAttrib) {
		appendPos(aLine, 1);
		appendAttribute(aAttrib);
		// The message is written as it is, line breaks included, unlike appendText; the attributes
		// are switched off right after it so that they end with the message.
		pBuffer.append(aMsg).append(ATTR_OFF);
	}

	/**
	 * @return the message alone on a cleared screen, e.g. for a connection that gets no session
	 */
	public static String getUserMessage(String aMsg) {
		CTermScrnOutputBuffer wBuf = new CTermScrnOutputBuffer();
		wBuf.appendSessionEnd(aMsg);
		return wBuf.toString();
	}

	/**
	 * @return the request that makes the terminal send its VT report
	 */
	public static String vtConfigGetReportSeq() {
		return REPORT_REQUEST;
	}
}
