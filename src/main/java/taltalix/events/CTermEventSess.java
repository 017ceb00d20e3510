/*
 * Builds the session's own events through static factories, one per kind, each storing its single
 * argument as the first parameter (a null is kept, since setParam stores it). The private
 * constructor keeps ids within 0 to 5, the range ID_LABELS covers. Handlers test the kind with the
 * isXxx methods and then read the first parameter, whose type depends on the kind: a String for
 * stop, pending and voice message, a session or a connection for reconnect, a parameter load
 * object, or an Integer for the VT report.
 */
package taltalix.events;

import com.ixvodex.x3.comm.protocol.CConnServer;

import taltalix.sessions.CTermSessParamLoad;
import taltalix.sessions.CTermSessTerminal;

/**
 * Events of the session itself: stop, set pending, reconnect, load parameters, VT report of the
 * terminal and X3 voice message.
 */
public class CTermEventSess extends CTermEvent {

	/**
	 * These values double as indexes into ID_LABELS, so a new id must take the next number and
	 * have its label appended at the same position.
	 */
	private static final int EVT_SESS_STOP = 0;
	private static final int EVT_SESS_PENDING = 1;
	private static final int EVT_SESS_RECONNECT = 2;
	private static final int EVT_SESS_LOADPARAMS = 3;
	private static final int EVT_SESS_VTREPORT = 4;
	private static final int EVT_SESS_VOICEMSG = 5;

	// Indexed by the ids above
	private static final String[] ID_LABELS = { "EVT_SESS_STOP", "EVT_SESS_PENDING", "EVT_SESS_RECONNECT",
			"EVT_SESS_LOADPARAMS", "EVT_SESS_VTREPORT", "EVT_SESS_VOICEMSG" };

	private CTermEventSess(int aId, Object aParam) {
		super(aId);
		setParam(aParam);
	}

	@Override
	public String getIdLabel() {
		return ID_LABELS[getId()];
	}

	@Override
	public boolean isSessionEvent() {
		return true;
	}

	public boolean isStopEvent() {
		return getId() == EVT_SESS_STOP;
	}

	public boolean isSetPendingEvent() {
		return getId() == EVT_SESS_PENDING;
	}

	public boolean isReconnectEvent() {
		return getId() == EVT_SESS_RECONNECT;
	}

	public boolean isLoadParamsEvent() {
		return getId() == EVT_SESS_LOADPARAMS;
	}

	public boolean isVTReport() {
		return getId() == EVT_SESS_VTREPORT;
	}

	public boolean isVoiceMsg() {
		return getId() == EVT_SESS_VOICEMSG;
	}

	@Override
	public String toString() {
		return "EvtSess " + getIdLabel();
	}

	/**
	 * @param aReason message shown to the user when the session ends, may be null
	 */
	public static CTermEventSess getStopEvent(String aReason) {
		return new CTermEventSess(EVT_SESS_STOP, aReason);
	}

	/**
	 * @param aReason message sent to the user before the connection is closed, may be null
	 */
	public static CTermEventSess getPendingEvent(String aReason) {
		return new CTermEventSess(EVT_SESS_PENDING, aReason);
	}

	/**
	 * @param aSessToReconnect pending session that takes over this session's connection
	 */
	public static CTermEventSess getReconnectEvent(CTermSessTerminal aSessToReconnect) {
		// Both reconnect factories use the same id; the handler tells them apart by the type of
		// the first parameter, a session here and a connection in the next one.
		return new CTermEventSess(EVT_SESS_RECONNECT, aSessToReconnect);
	}

	/**
	 * @param aConnServer new connection of this session
	 */
	public static CTermEventSess getReconnectEvent(CConnServer aConnServer) {
		return new CTermEventSess(EVT_SESS_RECONNECT, aConnServer);
	}

	public static CTermEventSess getLoadParamsEvent(CTermSessParamLoad aParams) {
		return new CTermEventSess(EVT_SESS_LOADPARAMS, aParams);
	}

	/**
	 * @param aProtocolNum protocol number of the terminal (e.g. 220), null when unknown
	 */
	public static CTermEventSess getTerminalReportEvent(Integer aProtocolNum) {
		// getFirstParamInteger reads the value back, and returns null both for this unknown case
		// and for a non-Integer parameter.
		return new CTermEventSess(EVT_SESS_VTREPORT, aProtocolNum);
	}

	/**
	 * @param aMsg text sent as it is to the terminal
	 */
	public static CTermEventSess getVoiceMsgEvent(String aMsg) {
		return new CTermEventSess(EVT_SESS_VOICEMSG, aMsg);
	}
}
