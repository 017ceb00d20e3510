package taltalix.vt;

import com.ixvodex.util.CBytesFacilities;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import taltalix.common.CTermException;
import taltalix.common.CTermObject;

/**
 * Terminal sequence dictionary object
 */
public class CTermVTSeqDictionary extends CTermObject {
	// Separators
	private final static String SEP_VTSEQ = ",";

	/**
	 * The root holds byte 0 only as a placeholder. Lookups start at its children and it is never a
	 * sequence.
	 */
	private CTermVTSeqNode pSeqRoot;

	/**
	 * Event tree initialization by recursive load from property<br>
	 *
	 * @param aCreator
	 *            Parent object
	 * @param aVideoTerminal
	 *            Provides only for error message
	 * @param aProperties
	 *            Defined keys/values config file
	 * @throws Exception
	 */
	public CTermVTSeqDictionary(CTermObject aCreator, String aVideoTerminal, Properties aProperties) throws Exception {
		super(aCreator);

		pSeqRoot = new CTermVTSeqNode((byte) 0);
		load(aVideoTerminal, aProperties);
	}

	/**
	 * Tree Node load<br>
	 * <br>
	 * key = event code<br>
	 * value = one or several VT sequences separated by ","<br>
	 * <br>
	 *
	 * @param aVideoTerminal
	 *            Provide message information
	 * @param aProperties
	 *            Defined keys/values config file
	 * @throws Exception
	 */
	public void load(String aVideoTerminal, Properties aProperties) throws Exception {
		if (traceOn())
			traceBeginStep("Load event keys - " + aVideoTerminal);

		// for each key load correspondent data
		Iterator<Map.Entry<Object, Object>> wIt = aProperties.entrySet().iterator();
		while (wIt.hasNext()) {
			Map.Entry<Object, Object> wEnt = wIt.next();
			// Keys must be integer strings. Any other key throws NumberFormatException and stops
			// the whole load.
			Integer wCode = new Integer((String) wEnt.getKey());

			// read value string	
			String wStrSeq = ((String) wEnt.getValue()).trim();
			if (wStrSeq.length() != 0) {
				// A value may list several comma-separated sequences, so one code can be reached
				// by several byte paths. Empty tokens are skipped.
				StringTokenizer wTok = new StringTokenizer(wStrSeq, SEP_VTSEQ);
				// a. For each sequence add a full VT sequence path
				while (wTok.hasMoreTokens()) {
					wStrSeq = wTok.nextToken().trim();
					// Each vt Sequence must have an associated code - Ignore ""
					if (wStrSeq.length() != 0) {
						if (traceOn())
							traceWrite("Code=" + wCode + " - Bytes=" + wStrSeq);
						// Allows specification of sequences in Hexa and make some verification
						try {
							// Values are hex text. A bad hex string or a tree conflict for one
							// sequence is caught, so the remaining sequences still load.
							addNewSequence(	CBytesFacilities.hexaBufferToBytes(wStrSeq), wCode);
						}
						catch (Exception e) {
							new CTermException(
												this,
												errGetMsgRsrc(	"vt.badseq",
																aVideoTerminal,
																wStrSeq + "/" + wCode.toString(),
																e.getMessage()));
						}
					}
				}
			}
			else if (traceOn())
				traceWrite("Code=" + wCode + " - No VT sequence assigned");
		}
		if (traceOn()) {
			// This counts property keys, not individual sequences.
			traceWrite("Nb sequences=" + aProperties.size());
			traceWrite(pSeqRoot.treeToStringBuilder().toString());
			traceEndStep();
		}
	}

	/**
	 * Add a new sequence to the dictionary by parcouring the tree from the<br>
	 * Root node adding the aSeq[] bytes, one by one<br>
	 * <br>
	 *
	 * @param aSeq
	 *            Seq bytes
	 * @param aCode
	 *            Associated code number
	 * @throws Exception
	 */
	private void addNewSequence(byte[] aSeq, int aCode) throws Exception {
		// Specified sequence must contain at least one byte
		if ((aSeq == null) || (aSeq.length <= 0))
			return;

		boolean wHasWildChar = false;
		CTermVTSeqNode wNode = pSeqRoot;
		// For each byte of the sequence except the last one add a child if not already present
		for (int i = 0; i < aSeq.length - 1; i++) {
			wNode = wNode.appendChild(aSeq[i]);
			wHasWildChar = wHasWildChar || wNode.isWildChar();
		}
		// Append last element, the leaf
		// TODO -If new sequence add a node it must be check vs all wildchar sequence
		wNode = wNode.appendChild(aSeq[aSeq.length - 1], aCode, aSeq, wHasWildChar);
	}

	/**
	 * Trace activation only<br>
	 * <br>
	 */
	public void toTrace() {
		if (traceOn())
			traceWrite(pSeqRoot.treeToStringBuilder().toString());
	}

	/**
	 * Get current root node<br>
	 * <br>
	 *
	 * @return Root node
	 */
	public CTermVTSeqNode getRoot() {
		return pSeqRoot;
	}

	/**
	 * <b>Compare byte buffers, if bytes in buffer not matches a sequence on tree return null</b>
	 * <ul>
	 * <li><b>Buffer can contain VT specific sequences queued by telnet seq etc.. </b><br>
	 * Only the first sequence of the buffer is searched.</li>
	 * </ul>
	 * If not found return null possible error
	 *
	 * @param aBuffer
	 *            Refresh aBuffer
	 * @return leaf sequence / null if no found or error
	 * @throws Exception
	 */
	public CTermVTSeqNode getFirstSeq(byte[] aBuffer) throws Exception {
		CTermVTSeqNode wCurNode = null;
		CTermVTSeqNode wNode = null;
		// A null or empty buffer returns null.
		if ((aBuffer == null) || (aBuffer.length == 0))
			return wNode;

		// events are processed as keyboard key Term, so find only first keyboard key
		int wI = 0;
		// Start from root, then follow child or wildchar current
		wCurNode = pSeqRoot;
		do {
			// One byte is consumed per step. When no explicit child matches, a wildchar node keeps
			// absorbing bytes by staying on itself, or else the step moves to a wildchar child.
			wNode = wCurNode.getChild(aBuffer[wI]); // root can't be leaf
			if (wNode == null)
				if (wCurNode.isWildChar())
					wNode = wCurNode;
				else if (wCurNode.hasWildCharChild())
					wNode = wCurNode.getWildCharChild();
			wCurNode = wNode;
			wI++;
		} while ((wI < aBuffer.length) && (wNode != null) && !wNode.isSequence());
		if ((wNode != null) && wNode.isSequence())
			return wNode;
		return null;
	}
}
