/*
 * Holds the state of a wild char while a sequence is read: the bytes it took, the bytes matched so
 * far by the closing part, and a deadline. A read calls seqOpen on the first byte, then seqStore
 * or seqCancel for each byte, and seqClose at the end; seqInit drops everything. The state lives
 * on the tree node, so every reader of the tree shares it.
 */
package taltalix.vt;

import java.util.ArrayList;

/**
 * Wild char node of the sequence tree: it takes any bytes until the bytes of its children close
 * the sequence (e.g. ']' for adx[...]). The bytes taken stay readable after the close, until the
 * next open.
 */
public class CTermVTSeqNodeWildchar extends CTermVTSeqNode {

	// Bytes taken by the wild char
	private final ArrayList<Byte> pReadBytes = new ArrayList<Byte>();
	// Bytes matched by the closing part so far, given back to the wild char if it fails
	private final ArrayList<Byte> pClosingBytes = new ArrayList<Byte>();
	// Time after which the open sequence is abandoned, in ms
	private long pDeadLine = 0;

	public CTermVTSeqNodeWildchar() {
		super(WILD_CHAR_BYTE);
	}

	@Override
	public boolean isWildChar() {
		return true;
	}

	@Override
	public String byteToString() {
		return "*";
	}

	/**
	 * Resets the sequence.
	 */
	public void seqInit() {
		pReadBytes.clear();
		pClosingBytes.clear();
		pDeadLine = 0;
	}

	/**
	 * Opens the sequence on a byte taken by the wild char.
	 * @param aTimeout time allowed to the whole sequence, in ms (0: no limit)
	 */
	public void seqOpen(int aTimeout, Byte aByte) {
		open(aTimeout);
		pReadBytes.add(aByte);
	}

	/**
	 * Opens the sequence on a byte of the closing part.
	 * @param aTimeout time allowed to the whole sequence, in ms (0: no limit)
	 */
	public void seqOpen(int aTimeout, CTermVTSeqNode aChild) {
		open(aTimeout);
		pClosingBytes.add(Byte.valueOf(aChild.getByte()));
	}

	private void open(int aTimeout) {
		seqInit();
		// A timeout of 0 or less means no limit, since currentTimeMillis never passes
		// Long.MAX_VALUE. Example: 2000 at time t gives a deadline of t + 2000.
		pDeadLine = aTimeout > 0 ? System.currentTimeMillis() + aTimeout : Long.MAX_VALUE;
	}

	/**
	 * A byte of the closing part is read.
	 * @return false when the sequence has timed out
	 */
	public boolean seqStore(CTermVTSeqNode aNode) {
		if (isTimedOut())
			return false;
		pClosingBytes.add(Byte.valueOf(aNode.getByte()));
		return true;
	}

	/**
	 * A byte breaks the closing part: it is taken by the wild char, with the closing bytes read
	 * before it.
	 * @return false when the sequence has timed out
	 */
	public boolean seqCancel(Byte aByte) {
		if (isTimedOut())
			return false;
		// Example: with the closing part "]>", reading ']' then 'x' gives both back to the read
		// bytes, in that order.
		pReadBytes.addAll(pClosingBytes);
		pClosingBytes.clear();
		pReadBytes.add(aByte);
		return true;
	}

	/**
	 * The sequence is complete; its bytes stay readable.
	 */
	public void seqClose() {
		pClosingBytes.clear();
		// A deadline of 0 makes isTimedOut true until the next open, so seqStore and seqCancel
		// then return false. The same holds before the first open.
		pDeadLine = 0;
	}

	/**
	 * @return the bytes taken by the wild char
	 */
	public ArrayList<Byte> getReadBytes() {
		return pReadBytes;
	}

	private boolean isTimedOut() {
		// Strictly after: a byte read at the deadline itself still counts.
		return System.currentTimeMillis() > pDeadLine;
	}

	@Override
	public StringBuilder toStringBuilder() {
		return super.toStringBuilder().append("-Read=").append(pReadBytes.size());
	}
}
