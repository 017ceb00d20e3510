/*
 * Sends text to a terminal. Each string is encoded in the write charset of the session's VT
 * config, wrapped in one segment and written to the connection; then the sent-byte count grows and
 * the activity time is reset. close either closes the socket or only drops its listeners, and
 * returns the connection in both cases so that a caller can hand it on. clearReferences later
 * drops the connection reference.
 */
package taltalix.connection;

import com.ixvodex.x3.comm.protocol.CConnServer;
import com.ixvodex.x3.comm.protocol.CSegmentFlow;

import taltalix.common.CTermObject;

/**
 * Writes to the terminal's connection, in the write charset of the session's VT config, and keeps
 * the count of bytes sent and the time of the last send.
 */
public class CTermConnSender extends CTermObject {

	private CConnServer pConnServer;
	private long pSentSize = 0;
	/**
	 * Set at construction, so a sender that has sent nothing yet counts as active from the moment
	 * it was created.
	 */
	private long pTimeActivity = System.currentTimeMillis();

	public CTermConnSender(CTermObject aFather, CConnServer aConnServer) throws Exception {
		super(aFather);
		pConnServer = aConnServer;
	}

	@Override
	protected void clearReferences() {
		super.clearReferences();
		pConnServer = null;
	}

	public CConnServer getConnServer() {
		return pConnServer;
	}

	/**
	 * A failed send is only traced: a lost connection is reported by its listener.
	 */
	public void sendString(String aStr) {
		try {
			byte[] wBytes = aStr.getBytes(getVTConfig().getMiscCharSetWrite());
			pConnServer.writeSegment(new CSegmentFlow(getITracer(), wBytes));
			// Counted only after writeSegment returns, so a string whose write throws adds nothing
			// and leaves the activity time unchanged. The count is in encoded bytes, so one char
			// may add more than one.
			pSentSize += wBytes.length;
			resetTimeActivity();
		} catch (Exception e) {
			if (traceOn())
				traceWrite("Error sending string", e);
		}
	}

	/**
	 * Closes the socket, or keeps it open without listener to hand it to another session.
	 * @return the connection
	 */
	public CConnServer close(boolean aCloseSocket) {
		// After clearReferences the connection is null, and close then does nothing but return
		// null.
		if (pConnServer != null) {
			if (aCloseSocket)
				pConnServer.close();
			else
				pConnServer.clearListners();
		}
		return pConnServer;
	}

	public long getSentSize() {
		return pSentSize;
	}

	/**
	 * @return the time of the last send or reset, in ms
	 */
	public long getTimeActivity() {
		return pTimeActivity;
	}

	public void resetTimeActivity() {
		pTimeActivity = System.currentTimeMillis();
	}
}
