/*
 * Polls from a low-priority session thread, started in the constructor only for a positive test
 * delay, which is also its sleep between passes. Each pass checks the session status, then the
 * connection's inactivity, then the socket, so the socket is probed only for an active session
 * whose connection is idle.
 */
package taltalix.sessions;

import taltalix.connection.CTermConnManager;

/**
 * The session's watch on its connection. When nothing has been sent or received for the test delay
 * (config session.testdelay, in ms; 0 or less: no watch), the socket is checked, and a connection
 * found dead asks the session to disconnect, which then goes pending or stops. The check does not
 * count as activity, so the session timeout still applies.
 */
public class CTermSessMonitor extends CTermSessThread {

	private final CTermSessTerminal pSess;
	private final long pTestDelay;

	public CTermSessMonitor(CTermSessTerminal aSess) throws Exception {
		super("SessMonitor", aSess);
		pSess = aSess;
		pTestDelay = getConfig().getSessionTestDelay();
		if (pTestDelay > 0)
			threadStart(pTestDelay, Thread.MIN_PRIORITY);
	}

	/**
	 * Ends the watch once the connection is found dead.
	 */
	@Override
	protected boolean threadLoop() throws Exception {
		CTermConnManager wCnx = pSess.getConnectionMgr();
		// The conditions short-circuit in order: a session that is not active, or a null
		// connection manager, skips the pass and keeps the loop going.
		if (pSess.statusIsActive() && wCnx != null && !wCnx.hasActivitySince(pTestDelay)
				&& !wCnx.getConnServer().checkSocket(getVTConfig().getMiscCheckSocket())) {
			if (traceOn())
				traceWrite("Session monitor - Connection lost");
			pSess.getEventsMgr().pushSessionDisconnectEvent(getResources().getUserMsg("sess.connectionlost"));
			// Returning true ends the loop, so one lost connection raises exactly one disconnect
			// event.
			return true;
		}
		return false;
	}
}
