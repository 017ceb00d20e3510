/*
 * Receives the terminal connection's segments and appends their bytes to a growing buffer, which
 * readers consume byte by byte with peek and pop. Each reception adds to the total received and
 * stamps the activity time. A connection failure traces the exception and pushes a session
 * disconnect event carrying the connection-lost message.
 */
package taltalix.connection;

import com.ixvodex.x3.comm.protocol.CSegment;
import com.ixvodex.x3.comm.protocol.IExceptionListner;
import com.ixvodex.x3.comm.protocol.ISegmentListner;
import com.ixvodex.x3.comm.util.CCommException;

import java.util.Arrays;

import taltalix.common.CTermObject;
import taltalix.sessions.CTermSessTerminal;
import taltalix.utils.CBytesUtils;

/**
 * Listens to the terminal's connection: the bytes received are buffered for the subclass, which
 * reads them, and their count and time are kept. A lost connection asks the session to disconnect.
 */
public class CTermConnListener extends CTermObject implements ISegmentListner, IExceptionListner {

	/**
	 * Bytes received and not read yet, the oldest first.
	 */
	public static class CTermConnBuffer {
		private byte[] pBytes = new byte[256];
		private int pBegin = 0;
		private int pEnd = 0;

		private void append(byte[] aBytes) {
			int wSize = getSize();
			if (pEnd + aBytes.length > pBytes.length) {
				// Unread bytes go back to the start, in a larger array if needed
				byte[] wNew = (wSize + aBytes.length > pBytes.length) ? new byte[2 * (wSize + aBytes.length)] : pBytes;
				System.arraycopy(pBytes, pBegin, wNew, 0, wSize);
				pBytes = wNew;
				pBegin = 0;
				pEnd = wSize;
			}
			System.arraycopy(aBytes, 0, pBytes, pEnd, aBytes.length);
			pEnd += aBytes.length;
		}

		public int getSize() {
			return pEnd - pBegin;
		}

		/**
		 * @return the oldest byte, which stays in the buffer
		 */
		public byte peek() {
			// Meaningful only while getSize() is above zero.
			return pBytes[pBegin];
		}

		/**
		 * Removes the oldest byte.
		 */
		public void pop() {
			// Only the start index moves; the space is reclaimed by the next append that needs it.
			pBegin++;
		}

		/**
		 * @return a copy of the unread bytes
		 */
		public byte[] getBytes() {
			return Arrays.copyOfRange(pBytes, pBegin, pEnd);
		}

		/**
		 * @param aHexa true for the hexadecimal values, false for the chars and control names
		 */
		public String toStringDescr(boolean aHexa) {
			StringBuilder wSB = new StringBuilder();
			for (int i = pBegin; i < pEnd; i++) {
				if (i > pBegin)
					wSB.append(' ');
				wSB.append(CBytesUtils.byte2String(pBytes[i], aHexa));
			}
			return wSB.toString();
		}
	}

	private final CTermConnBuffer pBuffer = new CTermConnBuffer();
	private long pReceivedSize = 0;
	private long pTimeActivity = System.currentTimeMillis();

	public CTermConnListener(CTermConnSender aConnSender) throws Exception {
		super(aConnSender);
	}

	public CTermConnBuffer getBuffer() {
		return pBuffer;
	}

	/**
	 * Buffers the bytes received.
	 * @return true: the segment is taken
	 */
	@Override
	public boolean listenSegment(CSegment aSegment) throws CCommException {
		pBuffer.append(aSegment.getBytes());
		// pop never lowers this total, so it counts every byte received since the listener was
		// built.
		pReceivedSize += aSegment.getSize();
		resetTimeActivity();
		return true;
	}

	/**
	 * The connection failed or was closed by the terminal: the session is asked to disconnect.
	 */
	@Override
	public void listenException(Exception aException) {
		if (traceOn())
			traceWrite("Connection lost", aException);
		// Nothing is pushed while no session or events manager is set.
		CTermSessTerminal wSess = getCtx().getSessTerminal();
		if (wSess != null && wSess.getEventsMgr() != null)
			wSess.getEventsMgr().pushSessionDisconnectEvent(getResources().getUserMsg("sess.connectionlost"));
	}

	public long getReceivedSize() {
		return pReceivedSize;
	}

	/**
	 * @return the time of the last reception or reset, in ms
	 */
	public long getTimeActivity() {
		return pTimeActivity;
	}

	public void resetTimeActivity() {
		pTimeActivity = System.currentTimeMillis();
	}
}
