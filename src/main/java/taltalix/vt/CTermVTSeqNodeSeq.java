package taltalix.vt;

import java.nio.charset.Charset;
import java.util.ArrayList;

import taltalix.common.CTermException;
import taltalix.events.CTermEventWin;

/**
 * <b>CNode spec Sequence class. Use to store VT sequences info for read at runtime</b><br>
 * <li>Error if try to add same code seq to same leaf</li>
 */
public class CTermVTSeqNodeSeq extends CTermVTSeqNode {

	// 1. Sequence specific attibutes
	// Sequence event code
	private int pCode;
	// "root node byte to this leaf sequence" serve to debug or get event data
	private byte[] pSeqBytes;
	// If true one byte at least of this seq is wildchar
	private boolean pHasWildChar;

	/**
	 * Constructeur
	 *
	 * @param aByte
	 *            Current node vt events seq bytes
	 * @param aCode
	 *            Node event code
	 * @param aSeqBytes
	 *            "root node byte to this leaf sequence"
	 * @param aHasWildChar
	 */
	public CTermVTSeqNodeSeq(byte aByte, int aCode, byte[] aSeqBytes, boolean aHasWildChar) {
		super(aByte);
		pCode = aCode;
		// The stored bytes are the configured ones, including wildchar placeholder bytes.
		// getReadSeqBytes substitutes the bytes actually captured.
		pSeqBytes = aSeqBytes;
		pHasWildChar = aHasWildChar;
	}

	/**
	 * Is leaf Sequence node<br>
	 * <br>
	 *
	 * @return true
	 */
	@Override
	public boolean isSequence() {
		return true;
	}

	/**
	 * Get onewildchar info<br>
	 * <br>
	 * Contained at least one sequence byte wildchar<br>
	 *
	 * @return true if one byte at least is wildchar
	 */
	public boolean hasOneWildChar() {
		return pHasWildChar;
	}

	/**
	 * Get node VTEvent key code<br>
	 * e.g. KeyUp, KeyRight<br>
	 * <br>
	 *
	 * @return sequence code
	 */
	public int getCode() {
		return pCode;
	}

	/**
	 * Sets event code<br>
	 * <br>
	 *
	 * @param aCode
	 *            Code number
	 * @throws CTermException
	 */
	public void setCode(int aCode) throws CTermException {
		// Setting the code this leaf already holds is accepted. Any other code throws, because a
		// leaf maps to a single code.
		if (isSequence() && (getCode() != aCode))
		// A vt sequence is used to controls many footprints
			throw new CTermException("Code Ne" + aCode + " is defined by more than one bytes sequence");
		pCode = aCode;
	}

	/**
	 * Terminal sequence to load user program module
	 *
	 * @return
	 *         <ul>
	 *         <li><b>true</b>: currentSequence is Vt custom load sequence</li>
	 *         <li><b>false</b>: not vt custom load sequence</li>
	 *         </ul>
	 */
	public boolean isSequenceAdxLoad() {
		// This requires both the custom-event check and code 300.
		return isSequenceVTIxvodex() && (pCode == CTermEventWin.ADX_SEQ_LOAD);
	}

	/**
	 * End of terminal emul session<br>
	 *
	 * @return true/false
	 */
	public boolean isSequenceStopSession() {
		// The fixed codes compared here are the integer keys of the VT config files loaded by the
		// dictionary.
		return isSequence() && (pCode == CTermEventWin.KEY_STOPSESSION);
	}

	/**
	 * Expert terminal emul mode<br>
	 *
	 * @return true/false
	 */
	public boolean isSequenceExpertMode() {
		return isSequence() && (pCode == CTermEventWin.KEY_EXPERTMODE);
	}

	/**
	 * Info terminal emul session<br>
	 *
	 * @return true/false
	 */
	public boolean isSequenceInfoSession() {
		return isSequence() && (pCode == CTermEventWin.KEY_INFOSESSION);
	}

	/**
	 * Param terminal form mode<br>
	 *
	 * @return true/false
	 */
	public boolean isSequenceTabFormMode() {
		return isSequence() && (pCode == CTermEventWin.KEY_TABFORMMODE);
	}

	/**
	 * Protocol VT select/define sequence<br>
	 *
	 * @return true/false
	 */
	public boolean isSequenceSelectProtocol() {
		return isSequence() && (pCode == CTermEventWin.KEY_SELECTPROTOCOL);
	}

	/**
	 * Is code sequence is  PROT_KEY_VTREPORT<br>
	 * Usual "REPORT" VT sequence to get terminal report info e.g. cursor pos etc..<br>
	 * 
	 * @return true/false
	 */
	public boolean isSequenceVTReport() {
		return isSequence() && CTermEventWin.isVTReportSeq(pCode);
	}

	/**
	 * Is code sequence is Custom VT Ixvodex event code<br>
	 * <br>
	 * 
	 * @return true/false
	 */
	public boolean isSequenceVTIxvodex() {
		return isSequence() && CTermEventWin.isVTIxvodexSeq(pCode);
	}

	/**
	 * Gets current sequence bytes<br>
	 * For wildchar parents, bytes captured by the wildchar nodes are used<br>
	 * Build and get byte array<br>
	 * <br>
	 *
	 * @return Byte array sequence
	 */
	public byte[] getReadSeqBytes() {
		byte[] wResult = null;
		// Optim - no wildchar for this sequence, no search tree
		if (!hasWildCharParent())
			wResult = pSeqBytes;
		else {
			// One element already inserted (current node) add before parent and find previous leaf
			ArrayList<Byte> wArray = new ArrayList<Byte>();
			// The result is built from the leaf upward, always inserting at the front so the final
			// order runs from root to leaf.
			wArray.add(new Byte(getByte()));

			// Find the root sequence to put it at first position, add wilchar captured or non wildchar
			for (CTermVTSeqNode wParent = getParentNode(); !wParent.isRoot(); wParent = wParent.getParentNode()) {
				if (wParent.isWildChar()) {
					ArrayList<Byte> wBytes = ((CTermVTSeqNodeWildchar) wParent).getReadBytes();
					int wLen = wBytes.size();
					// Captured bytes are inserted at index 0 from last to first, which keeps their
					// order. For example, captured [1,2,3] inserts 3, then 2, then 1, giving
					// 1,2,3.
					for (int i = wLen - 1; i >= 0; i--)
						wArray.add(0, wBytes.get(i));
				}
				else
					wArray.add(0, new Byte(wParent.getByte()));
			}
			// Then transfer to object array to array of bytes
			int wSize = wArray.size();
			wResult = new byte[wSize];
			for (int i = 0; i < wSize; i++)
				wResult[i] = wArray.get(i).byteValue();
		}
		return wResult;
	}

	/**
	 * same ReadSeqBytes but convert it to String<br>
	 * <br>
	 *
	 * @param aCharset
	 *            Charset to apply
	 * @return String builded from byte sequence
	 * @throws Exception
	 */
	public String getReadSeqBytesAsString(Charset aCharset) throws Exception {
		// Bytes are decoded with the given charset, so multi-byte captured text depends on that
		// charset.
		return new String(getReadSeqBytes(), aCharset);
	}

	/**
	 * Look at parents leaf sequence if wildchar founded<br>
	 * <br>
	 *
	 * @return true if wildchar founded in
	 */
	public boolean hasWildCharParent() {
		// The last byte is skipped because it is this leaf's own byte. Only parent positions can
		// hold the wildchar byte.
		int wLen = pSeqBytes.length - 1;
		boolean wWildChar = false;
		for (int i = 0; !wWildChar && (i < wLen); i++)
			wWildChar = pSeqBytes[i] == WILD_CHAR_BYTE;
		return wWildChar;
	}

	/**
	 * Leaf sequence to String<br>
	 * <br>
	 *
	 * @return Hexadecimal string sequence
	 */
	@Override
	public String toString() {
		return toStringBuilder().toString();
	}

	/**
	 * Add to root sequence node add node model info e.g. Code, WildChar, sequence<br>
	 * <br>
	 *
	 * @return Node information include sequence
	 */
	@Override
	public StringBuilder toStringBuilder() {
		// The code, the configured byte sequence and the wildchar flag are appended to the base
		// node description.
		StringBuilder wBuffer = super.toStringBuilder();
		wBuffer.append("-Code=" + String.valueOf(getCode())).append("-Seq=").append(seqToString(false)).append(
																												"-wildChar=")
			.append(hasOneWildChar());
		return wBuffer;
	}
}
