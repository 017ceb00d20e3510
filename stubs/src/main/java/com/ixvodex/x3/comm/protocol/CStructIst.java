// Replacement of an outside library that cannot be had here: the X3 protocol's address of a window object.
package com.ixvodex.x3.comm.protocol;

import com.ixvodex.tracecli.ITracer;

/**
 * Address of an object of an X3 window: window, screen, block, field and line. The window number
 * is X3's (1 the level 0 window, 2 and up the opened windows); the others are kept one-based and
 * also given zero-based. Its coded form {@link #getAlphanumCodage()} is the five numbers joined by
 * dots, e.g. "2.1.3.4.0".
 */
public class CStructIst {

	private static final char SEP = '.';

	private final int pWin;
	private final int pScreen;
	private final int pBloc;
	private final int pField;
	private final int pLine;

	/**
	 * @param aZeroBase true when screen, block, field and line are given zero-based.
	 */
	public CStructIst(ITracer aTracer, boolean aZeroBase, int aWin, int aScreen, int aBloc, int aField, int aLine) {
		int wShift = aZeroBase ? 1 : 0;
		pWin = aWin;
		pScreen = aScreen + wShift;
		pBloc = aBloc + wShift;
		pField = aField + wShift;
		pLine = aLine + wShift;
	}

	/**
	 * Reads back the coded form given by {@link #getAlphanumCodage()}.
	 */
	public CStructIst(ITracer aTracer, String aAlphanumCodage) {
		String[] wParts = aAlphanumCodage.split("\\" + SEP);
		pWin = Integer.parseInt(wParts[0]);
		pScreen = Integer.parseInt(wParts[1]);
		pBloc = Integer.parseInt(wParts[2]);
		pField = Integer.parseInt(wParts[3]);
		pLine = Integer.parseInt(wParts[4]);
	}

	public String getAlphanumCodage() {
		return new StringBuilder().append(pWin).append(SEP).append(pScreen).append(SEP).append(pBloc)
				.append(SEP).append(pField).append(SEP).append(pLine).toString();
	}

	public int getWin() {
		return pWin;
	}

	public int getScreenZeroBase() {
		return pScreen - 1;
	}

	public int getBlocZeroBase() {
		return pBloc - 1;
	}

	public int getFieldZeroBase() {
		return pField - 1;
	}

	public int getLineZeroBase() {
		return pLine - 1;
	}

	@Override
	public String toString() {
		return getAlphanumCodage();
	}
}
