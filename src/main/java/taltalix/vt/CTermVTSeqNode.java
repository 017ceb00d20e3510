/*
 * Builds a byte tree of terminal sequences. Each configured sequence is added byte by byte with
 * appendChild and ends on a CTermVTSeqNodeSeq leaf that carries its code. Children are kept by
 * byte in insertion order. A '*' byte goes to one separate wild char child, which getChild never
 * returns. The root is the node without a parent, and seqToString walks the parent links up to it,
 * so the root's own byte is never printed. A sequence that is a prefix of another is refused,
 * whichever of the two is added first.
 */
package taltalix.vt;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import taltalix.common.CTermException;
import taltalix.utils.CBytesUtils;

/**
 * Node of the VT sequence tree: one byte of one or several sequences. Its children are the next
 * bytes, plus at most one wild char child that stands for any bytes. The sequences end on
 * {@link CTermVTSeqNodeSeq} leaves.
 */
public class CTermVTSeqNode {

	/** The byte that stands for any bytes in a configured sequence: '*' */
	public static final byte WILD_CHAR_BYTE = (byte) '*';

	private final byte pByte;
	private CTermVTSeqNode pParent = null;
	/**
	 * Created with the first child, so it stays null on leaves; LinkedHashMap keeps insertion
	 * order for the tree dump.
	 */
	private LinkedHashMap<Byte, CTermVTSeqNode> pChildren = null;
	private CTermVTSeqNodeWildchar pWildCharChild = null;

	public CTermVTSeqNode(byte aByte) {
		pByte = aByte;
	}

	public byte getByte() {
		return pByte;
	}

	public CTermVTSeqNode getParentNode() {
		return pParent;
	}

	public boolean isRoot() {
		return pParent == null;
	}

	/**
	 * @return true for the last byte of a sequence
	 */
	public boolean isSequence() {
		// The cast in the leaf form of appendChild relies on only CTermVTSeqNodeSeq nodes
		// answering true.
		return false;
	}

	public boolean isWildChar() {
		return false;
	}

	public CTermVTSeqNode getChild(byte aByte) {
		return getChild(Byte.valueOf(aByte));
	}

	/**
	 * @return the child of this byte, null if none (the wild char child is not searched)
	 */
	public CTermVTSeqNode getChild(Byte aByte) {
		return pChildren == null ? null : pChildren.get(aByte);
	}

	public boolean hasWildCharChild() {
		return pWildCharChild != null;
	}

	public CTermVTSeqNodeWildchar getWildCharChild() {
		return pWildCharChild;
	}

	/**
	 * Adds, if not there, the child of a byte within a sequence.
	 * @return the child
	 * @throws CTermException when a sequence already ends on this byte
	 */
	public CTermVTSeqNode appendChild(byte aByte) throws CTermException {
		// All '*' bytes at one node share a single child, so two sequences with '*' at the same
		// place go on through the same wild char node.
		if (aByte == WILD_CHAR_BYTE) {
			if (pWildCharChild == null)
				pWildCharChild = (CTermVTSeqNodeWildchar) attach(new CTermVTSeqNodeWildchar());
			return pWildCharChild;
		}
		CTermVTSeqNode wChild = getChild(aByte);
		// An existing child is reused, so sequences share their prefixes, unless a complete
		// sequence already ends on it.
		if (wChild == null)
			wChild = attach(new CTermVTSeqNode(aByte));
		else if (wChild.isSequence())
			throw new CTermException("Sequence [" + wChild.seqToString(true) + "] is the beginning of another one");
		return wChild;
	}

	/**
	 * Adds the last byte of a sequence.
	 * @return the leaf
	 * @throws CTermException when the sequence is the beginning of another one, or ends another code
	 */
	public CTermVTSeqNode appendChild(byte aByte, int aCode, byte[] aSeqBytes, boolean aHasWildChar) throws CTermException {
		CTermVTSeqNode wChild = getChild(aByte);
		if (wChild == null)
			return attach(new CTermVTSeqNodeSeq(aByte, aCode, aSeqBytes, aHasWildChar));
		// An existing inner node means a longer sequence goes through this byte. An existing leaf
		// means the same sequence again: it is kept and given aCode through setCode.
		if (!wChild.isSequence())
			throw new CTermException("Sequence [" + wChild.seqToString(true) + "] is the beginning of another one");
		((CTermVTSeqNodeSeq) wChild).setCode(aCode);
		return wChild;
	}

	private CTermVTSeqNode attach(CTermVTSeqNode aChild) {
		// The wild char child gets a parent but stays out of pChildren, so it is reached only
		// through pWildCharChild.
		aChild.pParent = this;
		if (!aChild.isWildChar()) {
			if (pChildren == null)
				pChildren = new LinkedHashMap<Byte, CTermVTSeqNode>();
			pChildren.put(Byte.valueOf(aChild.getByte()), aChild);
		}
		return aChild;
	}

	/**
	 * @return the byte in hexadecimal, e.g. "1B"
	 */
	public String byteToString() {
		return CBytesUtils.byte2String(pByte, true);
	}

	/**
	 * @param aSpaced bytes separated by a space
	 * @return the bytes from the root to this node, in hexadecimal
	 */
	public String seqToString(boolean aSpaced) {
		return seqToString(aSpaced, false);
	}

	/**
	 * @param aSpaced bytes separated by a space
	 * @param aReadable chars and control names (ESC [ A) instead of hexadecimal (1B5B41)
	 * @return the bytes from the root to this node, a wild char as '*'
	 */
	public String seqToString(boolean aSpaced, boolean aReadable) {
		ArrayList<String> wBytes = new ArrayList<String>();
		// Walks up to the root, inserting at the front so the bytes come out root first; the
		// root's byte is left out. Example: "1B 5B 41" spaced, or "1B5B41".
		for (CTermVTSeqNode wNode = this; !wNode.isRoot(); wNode = wNode.getParentNode())
			wBytes.add(0, wNode.isWildChar() ? wNode.byteToString() : CBytesUtils.byte2String(wNode.getByte(), !aReadable));
		return String.join(aSpaced ? " " : "", wBytes);
	}

	public StringBuilder toStringBuilder() {
		return new StringBuilder("Byte=").append(byteToString());
	}

	@Override
	public String toString() {
		return toStringBuilder().toString();
	}

	/**
	 * @return this node and its descendants, one a line, indented by depth
	 */
	public StringBuilder treeToStringBuilder() {
		return treeToStringBuilder(new StringBuilder(), "");
	}

	private StringBuilder treeToStringBuilder(StringBuilder aSB, String aIndent) {
		aSB.append(aIndent).append(toStringBuilder()).append('\n');
		if (pChildren != null)
			for (CTermVTSeqNode wChild : pChildren.values())
				wChild.treeToStringBuilder(aSB, aIndent + "  ");
		// The wild char child is listed after the plain children, at the same depth.
		if (pWildCharChild != null)
			((CTermVTSeqNode) pWildCharChild).treeToStringBuilder(aSB, aIndent + "  ");
		return aSB;
	}
}
