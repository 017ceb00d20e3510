/*
 * Runs one terminal client's session as a thread. newInstance builds the session, and init creates
 * the event, window and X3 managers around a CConnServer before the thread starts. Each threadLoop
 * pass pops one event and hands it to the windows manager, this class's session handlers or the X3
 * manager, then acts on the event's reply (stop, or an X3 action) and redraws or echoes to the
 * client. A session can be parked as pending and later handed a new connection, matched by IP,
 * terminal ID or X3 user. Status goes through a CTermSessStatus object, and close shuts every
 * manager down before clearing references.
 */
package taltalix.sessions;

import com.ixvodex.util.CException;
import com.ixvodex.util.CStringFacilities;
import com.ixvodex.util.CXDateTime;
import com.ixvodex.util.CXStringUtils;
import com.ixvodex.util.IXDescriber;
import com.ixvodex.util.xml.CLDomDocument;
import com.ixvodex.util.xml.CLDomElement;
import com.ixvodex.x3.comm.protocol.CConnServer;
import com.ixvodex.x3.comm.protocol.CSegmentFlow;

import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.logging.Level;

import taltalix.common.CTermConfigSelectX3App;
import taltalix.common.CTermContext;
import taltalix.common.CTermException;
import taltalix.common.CTermLogicalException;
import taltalix.connection.CTermConnManager;
import taltalix.events.CTermEvent;
import taltalix.events.CTermEventSess;
import taltalix.events.CTermEventWin;
import taltalix.events.CTermEventX3;
import taltalix.events.CTermEvtManager;
import taltalix.events.CTermEvtReply;
import taltalix.utils.CMiscUtils;
import taltalix.vt.CTermVTLoadCfgAbstract;
import taltalix.win.CTermWinManager;
import taltalix.win.fields.CTermWinField;
import taltalix.win.windows.CTermWindow;
import taltalix.win.windows.CTermWindowSplash;
import taltalix.x3.CTermX3Application;
import taltalix.x3.CTermX3Manager;

public class CTermSessTerminal extends CTermSessThread implements IXDescriber {

	// *****************************************************
	// * Static data
	// *****************************************************
	
	final static String LABEL_DESTROYED = "TERM SESSION DESTROYED" + "e" + "duration=[%s]\n%s";
	/**
	 * Format of the creation log line; init fills its single %s with toStringDescr().
	 */
	final static String LABEL_CREATED = "TERM SESSION CREATED" + "e" + "\n%s";
	final static String LABEL_SESSIONNUM = "SessionNum";
	final static String LABEL_ELAPSEDTIME = "Elapsed time";
	final static String LABEL_CREATION_DATE = "CreationDate";
	final static String LABEL_CREATION_HOUR = "CreationHour";
	
	/**
	 * Element and attribute names written by addDescrInDom: one session element that carries the
	 * other names as attributes.
	 */
	final static String TAG_SESSION = "session";
	final static String TAG_SESSIONNUM = "num";
	final static String TAG_CREATION_DATE = "date";
	final static String TAG_CREATION_HOUR = "hour";
	final static String TAG_DURATION_SINCE = "since";
	final static String TAG_INETADDRESS = "ip";
	final static String TAG_TERMID = "termId";
	final static String TAG_X3KEY = "x3Key";
	final static String TAG_RECONNECT = "reconnect";

	// *****************************************************
	// * Object data
	// *****************************************************

	private CTermEvtManager pEvtMgr = null;
	private CTermWinManager pWinMgr = null;
	private CTermX3Manager pX3Mgr = null;
	private CTermConnManager pConnMgr = null;
	private CTermSessMonitor pSessMonitor = null;

	/**
	 * Client host address taken once in init. reconnect never updates it, so it keeps the first
	 * connection's address. It is used for matching by IP and leads every activity log line.
	 */
	private String pReconnectIPAddress = null;
	/**
	 * Set only by reconnectTermIDSet; null until loaded parameters carry a terminal ID.
	 */
	private String pReconnectTerminalID = null;
	/**
	 * Creation time in epoch milliseconds; the creation date and hour and the elapsed duration are
	 * all derived from it.
	 */
	private long pTimeCreating = System.currentTimeMillis();

	private boolean pDisplaySolutions = true;
	/**
	 * Start of the wait for a terminal ID, in milliseconds; zero means no wait.
	 * reconnectTermIDWaitInit sets it only in TERMID reconnect mode, and only for a session that
	 * is neither pending nor wait-pending.
	 */
	private long pTermIDWaitStartTime = 0;

	/**
	 * Stop message taken from the reply that ended the session; close appends it to the goodbye
	 * text.
	 */
	private String pCloseSessionUserMsg = null;

	private CTermSessStatus pStatusObject = null;

	/**
	 * Set by destroy; the shown code reads it only in close's trace title.
	 */
	private boolean pDestroy = false;

	/**
	 * Id given to every activity log call: "Sess" followed by the session id, so session 12 logs
	 * as Sess12.
	 */
	private String pActLogId;

	/** The session's number, kept for its own use once its context is cleared */
	private final String pSessionNum;

	/**
	 * Registers this session on the context and copies its id before any manager exists. The
	 * managers are created later, in init.
	 */
	private CTermSessTerminal(CTermContext aContext) throws Exception {
		super("Session", aContext);
		aContext.setSessTerminal(this);
		pActLogId = "Sess" + aContext.getSessionId();
		pSessionNum = aContext.getSessionId();
	}

	/** @return the session's number, also once the session is closed */
	public String getSessionNum() {
		return pSessionNum;
	}

	private void init(CConnServer aConnServer) throws Exception {

		// Must come first, because reconnectTermIDWaitInit below reads the status through
		// statusIsPendingOrWaitPending.
		pStatusObject = new CTermSessStatus(this);
		pReconnectIPAddress = aConnServer.getInetAddress().getHostAddress();

		if (traceOn()) {
			String wMsg = "New session terminal[" + this.getSessionId() + "]" + " - Ip[" + pReconnectIPAddress + "]" + " - ReconnectMode[" + this.getCtx().getSessReconnectMode() + "]";
			this.toConsole(wMsg);
			this.traceWriteTitle(wMsg);
			this.traceBeginStep("New terminal");
		}
		// The event manager has to exist before connect, which wires its connection listener to
		// the connection manager.
		pEvtMgr = new CTermEvtManager(this);
		pWinMgr = new CTermWinManager(this);
		pX3Mgr = new CTermX3Manager(this);

		// connect creates the connection manager used by the welcome message below.
		// startConnServer must follow, since it starts the listener that feeds that manager.
		this.connect(aConnServer);
		this.startConnServer(aConnServer);

		// Welcome message
		this.getConnectionMgr().sendSessionUserMessage(this.getResources().getUserMsg("sess.welcome", webAppGetVersNum(), webAppGetVersPatch()));

		this.getLog().logLine(this, CStringFacilities.sprintf(CTermSessTerminal.LABEL_CREATED, this.toStringDescr()));

		// Starts the terminal-ID wait clock when the reconnect mode asks for it; threadRunBegin
		// then shows the reconnect splash instead of the first window.
		this.reconnectTermIDWaitInit();

		if (this.getConfig().getSessCheckTermMode()) {
			// Asks the client for its VT report; processEventVtReport handles the answer.
			this.getConnectionMgr().sendAskForVtReport();
		}

		if (traceOn()) {
			this.traceEndStep();
		}

	}
	
	/**
	 * Epoch milliseconds of the last full redraw from threadLoop; zero until the first one.
	 * descrToBuilder reports it.
	 */
	public long getLastRedraw() {
		return pLastRedraw;
	}

	public void setLastRedraw(long aLastRedraw) {
		this.pLastRedraw = aLastRedraw;
	}

	private long pLastRedraw = 0;

	@Override
	public void clearReferences() {
		// The context is captured before the superclass clears its references, so it can still be
		// cleared itself at the end.
		CTermContext wCtx = this.getCtx();
		super.clearReferences();
		pEvtMgr = null;
		pWinMgr = null;
		pX3Mgr = null;
		pConnMgr = null;
		pSessMonitor = null;
		if (wCtx != null)
			wCtx.clearReferences();
	}

	/**
	 * Points the server's tracer at this session's tracer, then starts its listener thread; a null
	 * server is ignored. It runs after init and after a reconnect from the socket listener.
	 */
	private void startConnServer(CConnServer aConnServer) {

		if (aConnServer != null) {

			if (aConnServer.getTracer() != getITracer()) {
				aConnServer.setTracer(getITracer());
			}

			// Start listener thread
			aConnServer.startConn();
		}

	}

	private void connect(CConnServer aConnServer) throws Exception {

		if (traceOn())
			this.traceBeginStep("Connect session");

		// A fresh connection manager and monitor are made for each connection, so reconnect calls
		// this again after disconnect.
		pConnMgr = new CTermConnManager(this, aConnServer);
		pSessMonitor = new CTermSessMonitor(this);

		// Cross-wiring: the event manager sends through the connection's sender, and the
		// connection delivers incoming data to the event manager's listener.
		pEvtMgr.setEvtCnxListener(pConnMgr.getConnSender());
		pConnMgr.setConnListener(pEvtMgr.getEvtCnxListener());

		if (traceOn())
			this.traceEndStep();

	}

	/**
	 * Ends the monitor, optionally sends aUserMessage, then closes the connection manager. It
	 * returns the CConnServer that the close hands back, which is null when no connection manager
	 * exists. With aCloseConnServer false the server stays usable, so processEventReconnectSession
	 * can pass a live socket to another session. The top window is told about the disconnect
	 * either way.
	 */
	private CConnServer disconnect(boolean aCloseConnServer, String aUserMessage) throws Exception {

		CConnServer wConnServer = null;

		if (traceOn())
			this.traceBeginStep("Disconnect session");

		if (pSessMonitor != null) {
			if (traceOn())
				this.traceWrite("Close session monitor");
			pSessMonitor.threadEnd();
			pSessMonitor = null;
		}

		if (pConnMgr != null) {
			if (traceOn())
				this.traceWrite("Close connection manager");
			if (aUserMessage != null)
				pConnMgr.sendSessionUserMessage(aUserMessage);
			wConnServer = pConnMgr.close(aCloseConnServer);
			pConnMgr = null;
		}

		CTermWindow wCurWin = this.getWindowsMgr().windowPeek();
		if (wCurWin != null)
			wCurWin.onSessionDisconnect();

		if (traceOn())
			this.traceEndStep();

		return wConnServer;

	}

	/**
	 * Swaps in a new client connection. It logs "mode;status[;message]", closes the old connection
	 * (sending aDisconnectMessage to the old client), wires aConnServer, shows a reconnected
	 * message box and resends the whole screen. It does not start aConnServer's listener; the
	 * socket-listener path calls startConnServer afterwards.
	 */
	public void reconnect(CConnServer aConnServer, String aDisconnectMessage) throws Exception {

		assertNotNull(aConnServer);

		if (traceOn()) {
			String wMsg = "Reconnect from CConnServer - sessionNum [" + this.getSessionId() + "]";
			this.toConsole(wMsg);
			this.traceBeginStep(wMsg);
		}

		StringBuilder sb = new StringBuilder();
		sb.append(this.getCtx().getSessReconnectMode()).append(';').append(this.statusGetLabel());
		if (aDisconnectMessage != null) {
			sb.append(';').append(aDisconnectMessage);
		}
		this.logActInfo("Reconnect", sb.toString());

		this.disconnect(true, aDisconnectMessage);
		this.connect(aConnServer);

		pWinMgr.pushMsgBoxReconnected();

		CTermWindow wCurWin = this.getWindowsMgr().windowPeek();
		if (wCurWin != null)
			wCurWin.onSessionReconnect();

		this.getWindowsMgr().sendScreen();

		if (this.getConfig().getSessCheckTermMode()) {
			this.getConnectionMgr().sendAskForVtReport();
		}

		if (traceOn())
			this.traceEndStep();

	}

	@Override
	public void handlerException(CTermException e) {

		// Logical errors only open an error box on the top window, and the session goes on. Any
		// other error is kept as the stop exception, and a stop event is queued; close later
		// reports that error to the client.
		if (e == null || e instanceof CTermLogicalException) {
			// Logical error
			try {
				this.getWindowsMgr().windowPeek().msgBoxOpenError(e.getMessage());
			} catch (Exception wExcept) {
				logActErr("handlerException", "can't open modal error logical", wExcept);
			}
		} else {
			// Technical error
			this.pStopException = e;
			this.getEventsMgr().pushSessionStopEvent(e.getMessage());
		}
	}

	@Override
	protected boolean threadLoop() throws Exception {

		// Handles at most one event per pass and returns true only when that event's reply asks to
		// stop the session.
		boolean wStopSession = false;

		// Pop event
		CTermEvent wEvt = this.getEventsMgr().popEvent();

		// While a terminal ID is awaited, only session events run; other popped events are traced
		// and dropped, not re-queued. Once the timeout passes, the wait ends and the first window
		// opens, and the event popped in that pass is dropped.
		if (this.reconnectTermIDWait()) {
			if (this.reconnectTermIDWaitCheck()) {
				// Session is waiting for TERMID, only process session events
				if (wEvt != null) {
					if (wEvt.isSessionEvent()) {
						this.processEvent((CTermEventSess) wEvt);
					} else {
						if (this.traceOn())
							this.traceWrite("Session waiting for TERMID - Event not processed [" + wEvt.getIdLabel() + "]");
					}
				}
			} else {
				// Timeout for TERMID wait expired, go to the first window
				this.reconnectTermIDWaitStop(true);
			}
		} else {

			if (wEvt != null) {

				if (this.traceOn())
					this.traceBeginStep("Session - Process new event");

				// Process the event and check if we got any reply
				if (wEvt.isWindowEvent()) {
					this.getWindowsMgr().processEvent((CTermEventWin) wEvt); // Windows event

				} else if (wEvt.isSessionEvent()) {
					this.processEvent((CTermEventSess) wEvt); // Session event

				} else if (wEvt.isX3Event()) {
					this.getX3Mgr().processEvent((CTermEventX3) wEvt); // X3 event

				} else {
					throw new CTermLogicalException(this, "Unknown event type");
				}

				// A stop request wins over an X3 action, so a reply carrying both never runs the
				// action. The stop message is saved for close.
				CTermEvtReply wEvtReply = wEvt.getReply();
				if (wEvtReply != null) {
					wStopSession = wEvtReply.hasStopSession();
					if (wStopSession) {
						pCloseSessionUserMsg = wEvtReply.getStopSessionMsg();
					} else if (wEvtReply.hasX3Action()) {
						// Do we have a X3 action to go ?
						this.getX3Mgr().processEventReply(wEvtReply);
					}
				}

				// echo character
                if(this.getConfig().isEchoCharacter() && this.isInputCharOrBackSpaceEvent(wEvt) &&
                		this.getWindowsMgr().windowPeek().getFocusObject() instanceof CTermWinField)
                {
                	// With echo on and a field focused, typed characters collect in
                	// pEchoCharToSend. They go out as a partial screen only when the event says a
                	// redraw is due. A backspace passes the test but adds no character. Any other
                	// case falls to the full-redraw branch below.
                	this.addCharacterToEcho(wEvt);
                	if(this.needsRedrawEcho((CTermEventWin) wEvt)){
                		this.getWindowsMgr().sendScreen(pEchoCharToSend);
                		this.clearEchoCharacter();
                	}
                }
				// Do we need to redraw the screen ? Not when the session stops: the close clears it,
				// and a failing draw would otherwise keep the stop from ever being returned.
                else if (!wStopSession && this.getWindowsMgr().needsRedraw()) {
    				// The redraw time is recorded before sending, and the echo buffer is emptied
    				// because a full screen already shows the typed characters.
    				this.pLastRedraw=Calendar.getInstance().getTimeInMillis();
                    this.getWindowsMgr().sendScreen();
                    this.clearEchoCharacter();
                }
                
				if (this.traceOn())
					this.traceEndStep();
			}
		}

		return wStopSession;

	}

	private boolean needsRedrawEcho(CTermEventWin aEvt) {
		// The window event decides, for this session, whether the echoed characters must be sent
		// now.
		return aEvt.isMustRedraw(this);
	}

	/**
	 * Characters typed since the last send: typing "a" then "b" gives "ab" until a sendScreen call
	 * clears it.
	 */
	private String pEchoCharToSend = "";

	private void addCharacterToEcho(CTermEvent aEvt) {
		// Only input-character events add text, using their first parameter's string form; key
		// events such as backspace add nothing.
		if (aEvt != null && this.isInputCharEvent(aEvt)) {
			Object wObj = aEvt.getFirstParam();
			pEchoCharToSend += wObj.toString();
		}
	}

	private void clearEchoCharacter() {
		pEchoCharToSend = "";
	}

	// Event id 3 is an input character window event
	private boolean isInputCharEvent(CTermEvent aEvt) {
		return (aEvt instanceof CTermEventWin && aEvt.getId() == CTermEventWin.EVT_WIN_INPUT);
	}

	// Event id 2 with first param 15 is a back space key
	private boolean isInputCharOrBackSpaceEvent(CTermEvent aEvt) {
		// True for window input events, or for key events whose integer first parameter is the
		// backspace key. A null parameter fails the key test.
		return (aEvt instanceof CTermEventWin && aEvt.getId() == CTermEventWin.EVT_WIN_INPUT )
				|| 
				(aEvt.getId() == CTermEventWin.EVT_WIN_KEY 
				&& aEvt.getFirstParamInteger() != null
				&& aEvt.getFirstParamInteger().intValue() == CTermEventWin.KEY_BACKSPACE);
	}

	/*
	 * This method handles all session events 
	 */
	public boolean processEvent(CTermEventSess aEvent) throws Exception {

		// Checks the event kinds in a fixed order and runs the first match; anything else is only
		// traced. Always returns true.
		if (this.traceOn())
			this.traceBeginStep("Process session event [" + aEvent.getIdLabel() + "]");

		if (aEvent.isReconnectEvent()) {
			this.processEventReconnectSession(aEvent);

		} else if (aEvent.isStopEvent()) {
			this.processEventStopSession(aEvent);

		} else if (aEvent.isSetPendingEvent()) {
			this.processEventPendingSession(aEvent);

		} else if (aEvent.isLoadParamsEvent()) {
			this.processEventLoadParams(aEvent);

		} else if (aEvent.isVTReport()) {
			this.processEventVtReport(aEvent);

		} else if (aEvent.isVoiceMsg()) {
			this.processEventVoiceMsg(aEvent);

		} else {
			if (this.traceOn())
				this.traceWrite("Unprocessed event");
		}

		if (this.traceOn())
			this.traceEndStep();

		return true;
	}

	protected void processEventStopSession(CTermEventSess aEvent) throws Exception {
		// The user message is the event's first string parameter only for a real stop event.
		String wUserMsg = aEvent.isStopEvent() ? aEvent.getFirstParamStr() : null;
		processEventStopSession(aEvent, wUserMsg);
	}

	protected void processEventStopSession(CTermEventSess aEvent, String aUserMsg) throws Exception {

		// This event stops further processing of terminal session

		// Register stop event on the reply object
		// (which will be used by session connection manager to stop)
		if (this.traceOn()) {
			this.traceBeginStep("Process stop session event");
			this.traceWrite(aUserMsg);
		}
		this.logActInfo("AskStop", CMiscUtils.str2LogMsg(aUserMsg));
		// Marks the stop on the event's reply, which threadLoop reads after processing to return
		// true. A null message becomes an empty string. The reconnect handler also ends its own
		// session this way, with a reconnect event.
		aEvent.createReply().setStopSession(true, aUserMsg != null ? aUserMsg : "");
		if (this.traceOn())
			this.traceEndStep();
	}

	/**
	 * Parks the session. It closes the connection (sending the optional message) and sets the
	 * status to pending, but returns no stop reply, so the thread keeps running and waits to be
	 * reconnected.
	 */
	protected void processEventPendingSession(CTermEventSess aEvent) throws Exception {
		if (this.traceOn()) {
			this.traceBeginStep("Process set pending session event");
			this.toConsole("processEventPendingSession [" + this.getSessionId() + "]");
		}
		String wUserMsg = aEvent.isSetPendingEvent() ? aEvent.getFirstParamStr() : null;
		this.disconnect(true, wUserMsg);
		this.logActInfo("Disconnect", wUserMsg == null ? "Set pending session" : CMiscUtils.str2LogMsg(wUserMsg));
		this.statusSetPending();
		if (this.traceOn())
			this.traceEndStep();
	}

	/**
	 * Stores the client's reported mode in the context and compares it with the session's VT mode.
	 * When terminal-mode checking is on and the two protocols fail checkProtocol, the VTSELECT
	 * local window is queued. With no report, only a log line and a trace are written.
	 */
	protected void processEventVtReport(CTermEventSess aEvent) throws Exception {

		if (this.traceOn())
			this.traceBeginStep("Process client VT Report");

		// First param is the terminal protocol number
		Integer wTermProtocol = aEvent.getFirstParamInteger();
		
		this.logActInfo("VtReport", wTermProtocol == null ? "No report" : wTermProtocol.toString());
		
		if (wTermProtocol != null) {

			// VT on client side
			if (this.traceOn())
				this.traceWrite("TerminalProtocol="+wTermProtocol.toString());

			// Store the terminal mode in the session context
			this.getCtx().vtSetReportTerminalMode(CTermVTLoadCfgAbstract.numToProtocol(wTermProtocol));
			Integer wSessionProtocol = CTermVTLoadCfgAbstract.protocolToNum(this.getCtx().vtGetMode());

			if (wSessionProtocol != null) {

				// VT on session side
				if (this.traceOn())
					this.traceWrite("SessionProtocol=" + wSessionProtocol.toString());

				if (this.getConfig().getSessCheckTermMode() && !CTermVTLoadCfgAbstract.checkProtocol(wSessionProtocol, wTermProtocol)) {
					// If protocols are different on term and session side
					if (this.traceOn())
						this.traceWrite("Terminal and session protocol do not match.");
					this.getEventsMgr().pushOpenLocalWindowEvent("VTSELECT", false, true);
				}

			}

		} else {
			if (this.traceOn())
				this.traceWrite("No report received by server");
		}

		if (this.traceOn())
			this.traceEndStep();

	}

	/**
	 * Logs the first string parameter of the event and sends it unchanged to the client.
	 */
	protected void processEventVoiceMsg(CTermEventSess aEvent) {

		String wMsg = aEvent.getFirstParamStr();

		if (this.traceOn()) {
			this.traceBeginStep("Process voice message");
			this.traceWrite("Msg[" + wMsg.toString() + "]");
		}

		this.logActInfo("VtVoiceMsg", CMiscUtils.str2LogMsg(wMsg.toString()));

		this.getConnectionMgr().sendString(wMsg);

		if (this.traceOn())
			this.traceEndStep();

	}

	/**
	 * Two sources are handled. If the parameter is another session, this session holds the newly
	 * arrived socket. When the target has no open socket, this session detaches its CConnServer
	 * without closing it, gives it to the target and stops itself. Otherwise it stops with a busy
	 * message. If the parameter is a CConnServer, a new socket for this same session came from the
	 * listener. Errors are logged and rethrown.
	 */
	protected void processEventReconnectSession(CTermEventSess aEvent) throws Exception {

		try {

			if (this.traceOn())
				this.traceBeginStep("Process reconnect session event");

			Object wParam = aEvent.getFirstParam();
			if (wParam != null) {

				CConnServer wConnServer = null;
				CTermSessTerminal wSessToReconnect = null;

				if (wParam instanceof CTermSessTerminal) {
					// Connection comes from another session which will be closed
					this.statusSetWaitClose();
					wSessToReconnect = (CTermSessTerminal) wParam;
					if (this.traceOn())
						this.traceWrite("SessionToReconnect[" + wSessToReconnect.getSessionId() + "]" + "-Status[" + wSessToReconnect.statusGetLabel() + "]" + "-IP[" + wSessToReconnect.reconnectIPGet() + "]");

					if (wSessToReconnect.reconnectHasSocketOpen() == false) {
						// Session to reconnect can be closed
						if (this.traceOn())
							this.traceWrite("Session to reconnect - Socket not open - Reconnection proceeds");
						// false keeps the socket open, so the target session can take it over
						// through reconnect.
						wConnServer = this.disconnect(false, null); // Disconnect
						assertNotNull(wConnServer);
						wSessToReconnect.reconnect(wConnServer, null);
						// Stop current session
						this.processEventStopSession(aEvent, "Connection has been used to reconnect a pending session");

					} else {
						if (this.traceOn())
							this.traceWrite("Session to reconnect - Socket open - Reconnection canceled");
						// Socket is open on session to reconnect
						StringBuilder wID = new StringBuilder(this.getCtx().getSessReconnectMode()).append("/");
						if (this.getCtx().isSessReconnectModeTERMID())
							wID.append(wSessToReconnect.reconnectTermIDGetLib());
						else if (this.getCtx().isSessReconnectModeX3USER())
							wID.append(wSessToReconnect.reconnectX3UserGetKeyLib());
						this.processEventStopSession(aEvent, this.getResources().getUserMsg("sess.closebusy", wID.toString(), wSessToReconnect.statusGetLabel(), wSessToReconnect.reconnectIPGet()));
					}

				} else if (wParam instanceof CConnServer) {
					// Connection comes from the socket listener
					wSessToReconnect = this;
					if (this.traceOn())
						this.traceWrite("SessionToReconnect[" + wSessToReconnect.getSessionId() + "]" + "-Status[" + this.statusGetLabel() + "]");
					wConnServer = (CConnServer) wParam;
					String wUserMsg = this.getResources().getUserMsg("sess.disconnectip", this.reconnectIPGet());
					this.reconnect(wConnServer, wUserMsg);
					this.startConnServer(wConnServer);

				} else {
					throw new CTermException("Unprocessed parameter class [" + wParam.getClass().getName() + "]");
				}

				// Success of reconnect operation is marked by setting the
				// session to reconnect as active
				wSessToReconnect.statusSetActive();

			}
		} catch (Exception e) {
			this.logActErr("Reconnect", "Error", e);
			throw e;
		}

		if (this.traceOn())
			this.traceEndStep();

	}

	/**
	 * During a terminal-ID wait the parameters go to reconnectByTermID, which may hand the client
	 * to another session; otherwise they load here. Brutal closing is applied afterwards in both
	 * cases.
	 */
	protected void processEventLoadParams(CTermEventSess aEvent) throws Exception {

		if (this.traceOn())
			this.traceBeginStep("Process load parameters session event");

		CTermSessParamLoad wParam = (CTermSessParamLoad) aEvent.getFirstParam();
		if (wParam != null) {
			if (this.reconnectTermIDWait()) {
				this.reconnectByTermID(wParam);
			} else {
				this.processLoadParams(wParam);
			}
			if(wParam.hasBrutalClosing()){
				setBrutalClosing(wParam.getBrutalClosing());
			}
		} else {
			if (this.traceOn())
				this.traceWrite("Null CTermSessParamLoad");
		}

		if (this.traceOn())
			this.traceEndStep();

	}

	/**
	 * Applies the VT mode, terminal ID and client trace settings, and returns true only when the
	 * parameters carry an X3 application. Exceptions are logged and not rethrown.
	 */
	protected boolean processLoadParams(CTermSessParamLoad aParams) {

		boolean wOk = false;

		// Process the event
		if (this.traceOn())
			this.traceBeginStep("Load session parameters");

		try {
		
			if(aParams.hasTermVT())
				getCtx().vtSetMode(aParams.getTermVT());
			
			if (aParams.hasTermID())
				this.reconnectTermIDSet(aParams.getTermID());
			
			if(aParams.checkX3TraceInfo()){
				if(aParams.getTraceOn()){
					getCtx().traceCliModify(aParams.getTraceHost(), aParams.getTracePort(), aParams.getTraceLevel());
				}else{
					getCtx().traceCliClose();
				}
			}


		
			// Open new application ?
			CTermX3Application wX3App = aParams.getX3Application();
			// Switching application drops all windows and the adx client, then clears queued
			// events so none runs against the new application. After that it queues SOLUTIONS,
			// then LOGON.
			if (wX3App != null) {
				
				// Close all opened windows
				pWinMgr.windowCloseAll();
				
				// Close adx connection
				pX3Mgr.adxCliClose();

				// Set and configure
				pX3Mgr.setX3Application(wX3App);
				
				// Check logon info on application
				if (aParams.checkX3LogonInfo()) 
					pX3Mgr.setLogon(aParams.getX3User(), aParams.getX3Pwd(), aParams.getX3Lang());
				
				// Clear all events
				this.pEvtMgr.clearEvents();
				
				// Build new event list
				this.pEvtMgr.pushOpenLocalWindowEvent("SOLUTIONS", false, false);
				this.pEvtMgr.pushOpenLocalWindowEvent("LOGON", false, true);

				// Set flag indicating if solution page should be displayed
				pDisplaySolutions = aParams.getDisplaySolutions();
				
				wOk = true;

				// Look for another session already connected with the same TERMID
				CTermSessTerminal wSessToReconnect = this.getCtx()
						.getSessionsManager()
						.sessionGetByTermId(this, this.getConnectedSessionKey(this.reconnectTermIDGet()));
				if(wSessToReconnect != null && ! this.getCtx().isSessReconnectResign() && aParams.hasTermID()){
					this.tryReconnect(wSessToReconnect);
				}
			}

		} catch (Exception e) {
			String wMsg = "Error processing user parameters";
			if (this.traceOn())
				this.traceWrite(wMsg, e);
			this.getLog().logErr(this, wMsg, e);
		}

		if (this.traceOn())
			this.traceEndStep();

		return wOk;

	}

	/**
	 * Builds "prefix-host-port-folder" from the X3 manager's context; for example prefix T1, host
	 * h, port 1801 and folder F give "T1-h-1801-F".
	 */
	public String getConnectedSessionKey(String aPrefix){
		String wHostName = this.getX3Mgr().getIxvodexContext().getServerHostname();
		int wHostPort = this.getX3Mgr().getIxvodexContext().getServerPort();
		String wFolder = this.getX3Mgr().getIxvodexContext().getX3Folder();
		return aPrefix + "-" + wHostName + "-" + wHostPort + "-" + wFolder;
	}

	/**
	 * Only queues a reconnect event naming the target; processEventReconnectSession does the work
	 * later on this session's thread.
	 */
	public boolean tryReconnect(CTermSessTerminal aSessToReconnect) {
		if (aSessToReconnect != null) {
			this.getEventsMgr().pushSessionReconnectEvent(aSessToReconnect);
			return true;
		}
		return false;
	}

	@Override
	public void threadRunBegin() throws Exception {
		super.threadRunBegin();
		// Marks the session active before anything is shown. During a terminal-ID wait it shows
		// the reconnect splash; otherwise it opens the first window.
		this.statusSetActive(); // SESS_ACTIVE
		if (this.reconnectTermIDWait()) {
			this.getWindowsMgr().sendScreen(CTermWindowSplash.getSplashTERMIDReconnect(this));
		} else {
			this.gotoFirstWindow();
		}
	}

	private void gotoFirstWindow() {

		if (this.traceOn())
			this.traceBeginStep("gotoFirstWindow");

		// Reset here, since processLoadParams may then replace it with the configured value.
		pDisplaySolutions = true;

		boolean wCnxAuto = false;
		try {
			CTermConfigSelectX3App wX3App = this.getCtx().getSelectX3Appli();
			if (wX3App != null && wX3App.isValid()) {
				if (this.traceOn()) {
					this.traceBeginStep("X3-Application found into configuration");
					this.traceWrite(wX3App.toStringDescr());
				}
				// A valid application from configuration is loaded as if the client had sent it. A
				// true result means LOGON is already queued, so the solutions page is skipped.
				wCnxAuto = this.processLoadParams(new CTermSessParamLoad(this, wX3App, false));
				this.traceEndStep();
			} else {
				if (this.traceOn())
					this.traceBeginStep("No X3-Application found into configuration");
			}

		} catch (Exception e) {
			if (this.traceOn()) {
				this.traceWrite("Error loading X3 application from config", e);
			}
			this.getLog().logErr(this, "Error loading X3 application from config", e);
		}

		if (!wCnxAuto) {
			// solution page, keeping what the terminal already sent (e.g. its VT report)
			this.getEventsMgr().pushOpenLocalWindowEvent("SOLUTIONS", false, true);
		}

		if (this.traceOn())
			this.traceEndStep();

	}

	@Override
	public void threadRunEnd(boolean aOk) {
		// Always closes with a goodbye message. Errors are only traced, because the client may
		// already be gone.
		super.threadRunEnd(aOk);
		// Clean up
		try {
			this.close(aOk, true);
		} catch (Exception e) {
			if (this.traceOn())
				this.traceWrite("client already close ", e);
		}
	}

	@Override
	public void threadStart() throws Exception {
		super.threadStart();
		// Logs "OK;Reconnection;" followed by the reconnect mode, or NONE when the mode is null or
		// empty.
		StringBuilder wSB = new StringBuilder();
		wSB.append("OK").append(';').append("Reconnection").append(';');
		String mode = this.getCtx().getSessReconnectMode();
		wSB.append((mode != null && !mode.isEmpty()) ? mode : "NONE");
		logActInfo("Open", wSB.toString());
	}

	private void close(boolean aOk, boolean aSendMsg) throws Exception {
		// Runs in a fixed order: status close (which also removes the session from the sessions
		// manager), goodbye message, monitor, connection, event, window and X3 managers, then the
		// client trace and references. After clearReferences every manager getter returns null.
		logActInfo("Close", aOk ? "" : "Close on error");
		if (this.traceOn()) {
			this.toConsole("Begin close session [" + this.getSessionId() + "]");
			this.traceBeginStep("Close terminal" + " - Id[" + this.getSessionId() + "] " + " - Destroy[" + pDestroy + "]");
			this.traceWrite("Status[" + this.statusGetLabel() + "]");
		}
		this.statusSetClose();

		// Inform remote client that we are going to close the connection
		if (pConnMgr != null && aSendMsg) {
			StringBuilder wMsg = new StringBuilder();
			// The goodbye text names the stop error, or its class's simple name when the message
			// is empty. Otherwise it is the normal quit text plus any stop message on a new line.
			if (this.getStopException() != null) {
				String wErr = this.getStopException().getMessage();
				if (wErr == null || wErr.length() == 0) {
					wErr = this.getStopException().getClass().getSimpleName();
				}
				wMsg.append(this.getResources().getUserMsg("win.splash.quitko", wErr));
			} else {
				wMsg.append(this.getResources().getUserMsg("win.splash.quitok"));
				if (pCloseSessionUserMsg != null)
					wMsg.append("\r\n").append(pCloseSessionUserMsg);
			}
			pConnMgr.sendSessionUserMessage(wMsg.toString());
		}

		// Close the socket connection
		if (pSessMonitor != null) {
			if (this.traceOn())
				this.traceWrite("Close session monitor");
			pSessMonitor.threadEnd();
		}
		if (pConnMgr != null) {
			pConnMgr.close(true);
		}
		// Close events manager
		if (pEvtMgr != null) {
			pEvtMgr.close();
		}

		// Close windows manager
		if (pWinMgr != null) {
			pWinMgr.close();
		}

		// Close X3 manager
		if (pX3Mgr != null) {
			pX3Mgr.close();
		}

		// Log the close
		this.getLog().logLine(this, "CLOSE TERMINAL");

		if (this.traceOn()) {
			this.traceEndStep();
			this.toConsole("End close session [" + this.getSessionId() + "]");
		}

		this.getCtx().traceCliDestroy();
		this.clearReferences();

	}

	/**
	 * Synchronized. It sets the destroy flag and ends the thread only if it is still running; it
	 * never calls close directly.
	 */
	public synchronized void destroy(String why) {

		if (this.traceOn()) {
			this.traceBeginStep("Destroy terminal");
			this.traceWrite(why);
		}
		
		this.logActInfo("Destroy", why);

		// Set the destroy flag to true
		pDestroy = true;

		if (!this.threadContinue()) {
			if (this.traceOn())
				this.traceWrite("Terminal is being closed");
		} else {
			this.threadEnd();
		}

		if (this.traceOn())
			this.traceEndStep();

	}

	public CTermEvtManager getEventsMgr() {
		return pEvtMgr;
	}

	public CTermWinManager getWindowsMgr() {
		return pWinMgr;
	}

	public CTermX3Manager getX3Mgr() {
		return pX3Mgr;
	}

	public CTermConnManager getConnectionMgr() {
		return pConnMgr;
	}

	public boolean displaySolutions() {
		return pDisplaySolutions;
	}

	public boolean isAdxCliOpen() {
		try {
			// False when the X3 manager is gone or the check throws, so it can be called on a
			// closed session.
			return pX3Mgr != null && pX3Mgr.adxCliIsOpen();
		} catch (Exception e) {
			if (this.traceOn())
				this.traceWrite("client already close");
			return false;
		}
	}

	// *********************************************
	// * IXDescriber implementation
	// *********************************************
	public CLDomElement addDescrInDom(CLDomElement aNodeParent) {
		// Appends one session element to aNodeParent with id, creation date and hour, elapsed
		// time, reconnect mode, IP, terminal ID and X3 key. It returns the new element.
		CLDomDocument wDoc = aNodeParent.getOwnerDocument();
		CLDomElement wElmtSession = wDoc.createElement(TAG_SESSION);
		aNodeParent.appendChild(wElmtSession);

		wElmtSession.setAttribute(TAG_SESSIONNUM, this.getSessionId());
		wElmtSession.setAttribute(TAG_CREATION_DATE, this.getCreationDate());
		wElmtSession.setAttribute(TAG_CREATION_HOUR, this.getCreationHour());
		wElmtSession.setAttribute(TAG_DURATION_SINCE, this.getDurationStr());
		wElmtSession.setAttribute(TAG_RECONNECT, this.getCtx().getSessReconnectMode());
		wElmtSession.setAttribute(TAG_INETADDRESS, pReconnectIPAddress);
		wElmtSession.setAttribute(TAG_TERMID, this.reconnectTermIDGetLib());
		wElmtSession.setAttribute(TAG_X3KEY, this.reconnectX3UserGetKeyLib());

		return wElmtSession;
	}

	public String getCreationDateX3Fmt() {
		return CXDateTime.time2StrAAAAMMJJ(pTimeCreating);
	}

	public String getCreationDate() {
		return CStringFacilities.time2StringAAAAMMJJ(pTimeCreating);
	}

	public String getCreationHour() {
		return CStringFacilities.time2StringHHMMSS(pTimeCreating);
	}

	public String getDurationStr() {
		// Elapsed milliseconds since creation, formatted by the helper.
		return CStringFacilities.time2StringMMSSmmm(System.currentTimeMillis() - pTimeCreating);
	}

	// *********************************************
	// * Connection functions
	// *********************************************

	public boolean reconnectSetPendingEnabled() {
		// Decides whether a lost connection may park this session. IP mode always allows it,
		// TERMID mode needs a non-empty terminal ID, and X3USER mode needs an open adx client. No
		// mode, or any other mode, refuses.
		if (this.getCtx().hasSessReconnectMode()) {
			if (this.getCtx().isSessReconnectModeIP()) {
				return true;
			} else if (this.getCtx().isSessReconnectModeTERMID()) {
				return this.reconnectTermIDHas();
			} else if (this.getCtx().isSessReconnectModeX3USER()) {
				return this.isAdxCliOpen();
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	// *************************************************************
	// * Reconnection by IP functions
	// *************************************************************

	public String reconnectIPGet() {
		return pReconnectIPAddress;
	}

	public boolean reconnectIPCheck(String aIncommingIP) {
		// Exact, case-sensitive comparison with the first connection's address.
		return pReconnectIPAddress.equals(aIncommingIP);
	}

	public String getReconnectId() {
		// The terminal ID takes precedence, and the IP is the fallback when no ID was set.
		if (pReconnectTerminalID != null)
			return pReconnectTerminalID;
		else
			return pReconnectIPAddress;
	}

	// *************************************************************
	// * Reconnection by TERMID functions
	// *************************************************************

	private void reconnectTermIDWaitInit() {
		// Pending or wait-pending sessions never wait, and neither do sessions outside TERMID
		// mode.
		if (!statusIsPendingOrWaitPending()) {
			if (this.getCtx().isSessReconnectModeTERMID()) {
				pTermIDWaitStartTime = System.currentTimeMillis();
			} else {
				pTermIDWaitStartTime = 0;
			}
		} else {
			pTermIDWaitStartTime = 0;
		}
	}

	private void reconnectTermIDWaitStop(boolean aGotoFirstWindow) {
		if (traceOn())
			this.traceWrite("reconnectTermIDWaitStop - GotoFirstWindow[" + aGotoFirstWindow + "]");
		// Clearing the start time ends the wait; reconnectTermIDWait then returns false.
		pTermIDWaitStartTime = 0;
		if (aGotoFirstWindow)
			this.gotoFirstWindow();
	}

	private boolean reconnectTermIDWait() {
		return (pTermIDWaitStartTime != 0);
	}

	private boolean reconnectTermIDWaitCheck() {
		// Milliseconds since the wait began, compared with the configured timeout: with a 30000
		// timeout, a wait begun at t=1000 is still valid at t=25000 (24000 elapsed).
		return (System.currentTimeMillis() - pTermIDWaitStartTime) < this.getConfig().getSessionTermIDTimeout();
	}

	public String reconnectTermIDGet() {
		return pReconnectTerminalID;
	}

	public String reconnectTermIDGetLib() {
		// "NONE" stands in for a missing ID in log and description output.
		return (pReconnectTerminalID == null) ? "NONE" : pReconnectTerminalID;
	}

	public boolean reconnectTermIDHas() {
		return ((pReconnectTerminalID != null) && (pReconnectTerminalID.length() != 0));
	}

	public void reconnectTermIDSet(String aTermID) {
		pReconnectTerminalID = aTermID;
		if (this.traceOn()) {
			this.traceWrite("Set TERMID=" + pReconnectTerminalID);
			this.toConsole("Set session TERMID" + " - SessionNum[" + this.getSessionId() + "]" + " - TermID[" + pReconnectTerminalID + "]");
		}
		this.logActInfo("reconnectTermIDSet", "set TermId");
		// Also adds the session to the all-sessions list, so later lookups by terminal ID can find
		// it.
		this.getCtx().getSessionsManager().getSessionList().getAllSession().addTermSession(this);
	}

	/**
	 * Taken from loaded parameters that carry a brutal-closing setting; each change is written to
	 * the activity log.
	 */
	private boolean pBrutalClosing = false;

	public void setBrutalClosing(boolean aValue) {
		pBrutalClosing=aValue;
		if (this.traceOn()) {
			this.traceWrite("Set BRUTALCLOSING=" + pBrutalClosing);
			this.toConsole("Set session BRUTALCLOSING" + " - SessionNum[" + this.getSessionId() + "]" + " - BrutalClosing[" + pBrutalClosing + "]");
		}
		this.logLineBrutalClosing();
	}
	
	public boolean isBrutalClosing() {
		return pBrutalClosing ;
	}
	
	public boolean reconnectTermIDCheck(String aTermID) {
		// Case-insensitive, so "t1" matches "T1". A null argument or an empty stored ID never
		// matches.
		if (this.reconnectTermIDHas() && aTermID != null)
			return pReconnectTerminalID.equalsIgnoreCase(aTermID);
		else
			return false;
	}

	// *************************************************************
	// * Reconnection by X3 USER functions
	// *************************************************************

	public String reconnectX3UserGetKey() {
		// Return a X3 user key when using reconnect by X3 user mode
		return new StringBuilder(pX3Mgr.getIxvodexContext().getX3UserId()).append('-').append(pX3Mgr.getIxvodexContext().getX3Language()).toString();
	}

	public String reconnectX3UserGetKeyLib() {
		// Gives the "user-language" key only while the adx client is open, and "NONE" otherwise.
		if (this.isAdxCliOpen()) {
			return this.reconnectX3UserGetKey();
		} else {
			return "NONE";
		}
	}

	public boolean reconnectX3UserCheck(String aX3User, String aX3Lang) {
		if (this.isAdxCliOpen()) {
			// User and language must both match, ignoring case, and only while the adx client is
			// open.
			return pX3Mgr.getIxvodexContext().getX3UserId().equalsIgnoreCase(aX3User) && pX3Mgr.getIxvodexContext().getX3Language().equalsIgnoreCase(aX3Lang);
		} else {
			return false;
		}
	}

	public boolean reconnectX3UserCheckPwd(String aUser, String aPwd) {
		if (this.isAdxCliOpen() && aPwd != null && aUser != null) {
			// Unlike the user check, this one is case-sensitive for both password and user, and it
			// fails on null arguments.
			return pX3Mgr.getIxvodexContext().getX3Password(false).equals(aPwd) && pX3Mgr.getIxvodexContext().getX3UserId().equals(aUser);
		} else {
			return false;
		}
	}

	// **************************************************************************
	// * Reconnect by TERMID
	// **************************************************************************
	protected void reconnectByTermID(CTermSessParamLoad aParam) throws Exception {

		// If no other session holds the terminal ID, this session loads the parameters, takes the
		// ID and stops waiting. It opens the first window only when no X3 application came,
		// because otherwise processLoadParams already queued the windows. If a session is found,
		// the wait stops with no window and a reconnect event names that session.
		if (this.traceOn())
			this.traceBeginStep("reconnectByTermID");

		if (aParam != null) {
			CTermSessTerminal wSess = null;
			if (aParam.hasTermID()) {
				String wTermID = aParam.getTermID();
				wSess = this.getCtx().getSessionsManager().sessionGetByTermId(this, wTermID);
			} else {
				if (this.traceOn())
					this.traceWrite("No TERMID received");
			}
			if (wSess == null) {
				// Load parameters
				this.processLoadParams(aParam);
				// Assign TERMID
				this.reconnectTermIDSet(aParam.getTermID());
				// Disable TERMIDWait, going to the first window if we do not have a X3 application
				this.reconnectTermIDWaitStop(aParam.getX3Application() == null);
			} else {
				// Ask to reconnect existing session to this session
				this.reconnectTermIDWaitStop(false);
				this.getEventsMgr().pushSessionReconnectEvent(wSess);
			}
		}

		if (this.traceOn())
			this.traceEndStep();

	}

	// **************************************************************************
	// * Check whether the session can be reserved (and not closed) when a
	// * reconnection is requested
	// **************************************************************************
	private boolean reconnectHasSocketOpen() {
		// Only an active or wait-active session with a socket that passes checkSocket counts as
		// busy. Any exception counts as no open socket.
		try {
			if (this.statusIsActive() || this.statusIsWaitActive()) {
				return this.getConnectionMgr() != null && this.getConnectionMgr().checkSocket();
			} else {
				return false;
			}
		} catch (Exception e) {
			// Ignore
			return false;
		}
	}

	public boolean statusIsPendingOrWaitPending() {
		return pStatusObject.isStatusPending() || pStatusObject.isStatusWaitPending();
	}

	// **************************************************************************
	// *  Manipulate the Status
	// **************************************************************************
	public String statusGetLabel() {
		return pStatusObject.getStatusLabel();
	}

	public boolean statusIsWaitActive() {
		return pStatusObject.isStatusWaitActive();
	}

	public boolean statusIsActive() {
		return pStatusObject.isStatusActive();
	}

	public boolean statusIsWaitPending() {
		return pStatusObject.isStatusWaitPending();
	}

	public boolean statusIsPending() {
		return pStatusObject.isStatusPending();
	}

	public boolean statusIsWaitClose() {
		return pStatusObject.isStatusWaitClose();
	}

	public boolean statusIsClose() {
		return pStatusObject.isStatusClose();
	}

	public void statusSetClose() {
		pStatusObject.setStatus(CTermSessStatus.STATUS_CLOSE);
		// Removing the session here means it can no longer be found for reconnection.
		this.getCtx().getSessionsManager().removeSession(this);
	}

	public void statusSetActive() {
		if (pConnMgr != null)
			pConnMgr.resetActivity();
		pStatusObject.setStatus(CTermSessStatus.STATUS_ACTIVE);
	}

	public void statusSetPending() {
		pStatusObject.setStatus(CTermSessStatus.STATUS_PENDING);
	}

	public void statusSetWaitPending() {
		pStatusObject.setStatus(CTermSessStatus.STATUS_WAITPENDING);
	}

	public void statusSetWaitClose() {
		pStatusObject.setStatus(CTermSessStatus.STATUS_WAITCLOSE);
	}

	public void statusSetWaitActive() {
		pStatusObject.setStatus(CTermSessStatus.STATUS_WAITACTIVE);
	}

	public long statusGetTime() {
		return pStatusObject.getTime();
	}

	public int statusGetIndex() {
		return pStatusObject.getIndex();
	}

	// **************************************************************************
	// * Log activity functions
	// **************************************************************************

	public void logActErr(String method, String line, Throwable e) {
		// Does nothing without a context or activity log, so it can run after clearReferences. A
		// throwable's stack is folded into one line with '|' between entries.
		if (this.getCtx() == null || this.getCtx().hasActivityLog() == false)
			return;
		if (e == null) {
			this.getCtx().getActivityLog().logError(this, pActLogId, logActLine(method, line));
		} else {
			String wStack = CException.eInString(e, '|');
			this.getCtx().getActivityLog().logError(this, pActLogId, logActLine(method, line + ";" + wStack), null);
		}

	}

	public void logActInfo(String method, String line) {
		if (this.getCtx() == null || this.getCtx().hasActivityLog() == false)
			return;
		this.getCtx().getActivityLog().logInfo(this, pActLogId, logActLine(method, line));
	}

	public void logActFinest(String method, String line) {
		if (this.getCtx() == null || this.getCtx().hasActivityLog() == false)
			return;
		this.getCtx().getActivityLog().log(this, pActLogId, Level.FINEST, logActLine(method, line));
	}
	
	private void logLineBrutalClosing() {
		if (this.getCtx() == null || this.getCtx().hasActivityLog() == false)
			return;
		// Same prefix as logActLine, with the current brutal-closing value in the line.
		StringBuilder wSB = new StringBuilder();
		wSB.append(pReconnectIPAddress).append(';');
		wSB.append("brutalClosing").append(';');
		wSB.append(String.format("TermId(%s)",pReconnectTerminalID)).append(';');
		wSB.append(String.format("BrutalClosing(%b)", pBrutalClosing)).append(';');
		this.getCtx().getActivityLog().logInfo(this, pActLogId, CMiscUtils.str2Log("brutalClosing", wSB));
	}

	private String logActLine(String method, String line) {
		StringBuilder wSB = new StringBuilder();
		// Prefix for every activity line: "ip;method;TermId(id);", where a missing ID prints as
		// TermId(null).
		wSB.append(pReconnectIPAddress).append(';');
		wSB.append(method).append(';');
		wSB.append(String.format("TermId(%s)",pReconnectTerminalID)).append(';');
		return CMiscUtils.str2Log(line, wSB);
	}

	// **************************************************************************
	// * Creating session
	// **************************************************************************
	public static CTermSessTerminal newInstance(CTermContext aContext, CConnServer aConnServer) throws Exception {

		// Constructs the session, runs init and starts the thread. On failure it logs, then stops
		// the thread if it is alive. Otherwise it closes without a goodbye and writes the
		// open-failed text straight to the raw connection as a segment. Cleanup errors are only
		// logged, and the first exception is rethrown.
		CTermSessTerminal sess = null;

		try {

			sess = new CTermSessTerminal(aContext);
			sess.init(aConnServer);
			sess.threadStart();

			return sess;

		} catch (Exception e) {
			if (sess != null) {
				try {
					sess.logActErr("Open", "Error initalizing session", e);
					if (sess.traceOn()) {
						sess.traceWrite(e);
					}
	
					// Try to close terminal session
					if (sess.threadIsAlive()) {
						sess.threadStop();
					} else {
						sess.close(false, false);
						if (aConnServer != null) {
							String msg = sess.getResources().getMsgErr("sess.openfailed");
							if (msg != null) {
								aConnServer.writeSegment(new CSegmentFlow(aContext.getITracer(), msg.getBytes(Charset.defaultCharset())));
							}
						}
					}
				} catch (Throwable t) {
					sess.logActErr("SesOpen", "Error closing session", t);
				}
			}
			throw e;
		}
	}

	// **************************************************************************
	// * Descriptive String
	// **************************************************************************
	public String descrToString() {
		return this.descrToBuilder(new StringBuilder()).toString();
	}

	@Override
	public String toString() {
		return this.descrToString();
	}

	public StringBuilder descrToBuilder(StringBuilder aSB) {
		// Each item goes in through appendInSB. The terminal ID and X3 user key appear only when
		// the configuration uses the matching reconnect mode.
		CXStringUtils.appendInSB(aSB, "SessionId=%s", new Object[]{this.getSessionId()});
		CXStringUtils.appendInSB(aSB, "Ip=%s", new Object[]{this.reconnectIPGet()});
		CXStringUtils.appendInSB(aSB, "isReconnectIp=%s", new Object[]{this.getConfig().isSessReconnectModeIP()});
		CXStringUtils.appendInSB(aSB, "isReconnectTermId=%s", new Object[]{this.getConfig().isSessReconnectModeTERMID()});
		CXStringUtils.appendInSB(aSB, "isReconnectX3User=%s", new Object[]{this.getConfig().isSessReconnectModeX3USER(false)});
		if (this.getConfig().isSessReconnectModeTERMID())
			CXStringUtils.appendInSB(aSB, "TermId=%s", new Object[]{this.reconnectTermIDGet()});
		if (this.getConfig().isSessReconnectModeX3USER(false))
			CXStringUtils.appendInSB(aSB, "X3user=%s", new Object[]{this.reconnectX3UserGetKey()});
		CXStringUtils.appendInSB(aSB, "lastRedrawTime=%d", new Object[]{this.getLastRedraw()});
		return aSB;
	}

}
