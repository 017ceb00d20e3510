/*
 * Runs a terminal server. Construction builds the shared configuration, resources, DOM managers,
 * regional settings and character mapping, then starts a connection daemon on the configured port
 * that hands each accepted socket to listenAcceptConn. An accepted connection is either matched to
 * an existing session (when sessions exist and IP reconnect mode is on) or becomes a new session
 * in the session list; a failure is logged, sent to the client as a user message and rethrown. A
 * table of per-session refresh events is re-pushed to active sessions whenever it changes, and XML
 * views of the configuration and sessions are served as strings.
 */
package taltalix.server;

import com.ixvodex.tracecli.CTraceBuffer;
import com.ixvodex.tracecli.ITracer;
import com.ixvodex.util.CException;
import com.ixvodex.util.CObjectBase;
import com.ixvodex.util.CStringFacilities;
import com.ixvodex.util.CXFile;
import com.ixvodex.util.CXFileDir;
import com.ixvodex.util.IFormatedLog;
import com.ixvodex.util.logging.CActivityLoggerBasic;
import com.ixvodex.util.logging.IActivityLogger;
import com.ixvodex.util.xml.CLDomDocument;
import com.ixvodex.util.xml.CLDomElement;
import com.ixvodex.x3.comm.protocol.CConnDeamon;
import com.ixvodex.x3.comm.protocol.CConnServer;
import com.ixvodex.x3.comm.protocol.CSegmentFlow;
import com.ixvodex.x3.comm.protocol.IAcceptListner;
import com.ixvodex.x3web.world.CX3World;

import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import taltalix.common.CTermConfig;
import taltalix.common.CTermContext;
import taltalix.common.CTermDomMgr;
import taltalix.common.CTermFiles;
import taltalix.common.CTermLogLocal;
import taltalix.common.CTermObject;
import taltalix.common.CTermRegionalSettingsList;
import taltalix.common.CTermResources;
import taltalix.events.CTermEvent;
import taltalix.screens.CTermScrnOutputBuffer;
import taltalix.sessions.CTermSessTerminal;
import taltalix.utils.CMiscUtils;
import taltalix.vt.CTermVTCharMapping;

public class CTermSrvManager extends CObjectBase implements IAcceptListner {
  /**
   * Rotation limits for the activity log: up to 10 files of 10,000,000 bytes each, passed to
   * CActivityLoggerBasic.newLogger in initActivityLogger.
   */
  public static final int    ACTLOG_FILE_COUNT = 10;
  public static final int    ACTLOG_FILE_SIZE  = 10 * 1000 * 1000;

  public static final String  LABEL_CANT_ACCEPT                              = "TERM SERVER CANT ACCEPT";
  /**
   * Format strings filled through CStringFacilities.sprintf: the listen port at creation, and at
   * destruction the count returned by destroyAllSessions.
   */
  public static final String  LABEL_CREATED                                  = "TERM SERVER CREATED ListenPort=[%s]";
  public static final String  LABEL_DESTROYED                                = "TERM SERVER DESTROYED NbPendingSessions=[%s]";
  public static final String  LABEL_ERROR                                    = "TERM SERVER ERROR ";
  public static final String  LABEL_PORT                                     = "port";
  public static final String  TAG_SERVER                                     = "termserver";
  /**
   * Starting value of pSrvPort only; initialize replaces it with the daemon port read from the
   * configuration.
   */
  public static final int     TELNETD_PORT                                   = 23;
  public static final String  TERM_SERVER_ID                                 = "STerm";

  private IActivityLogger                     pActivityLogger                = null;
  private CTermConfig                         pConfig;
  private CConnDeamon                         pConnDeamon;
  /**
   * Charset for error text sent before a session exists; resolved on the first sendError and then
   * reused by every later call.
   */
  private Charset                             pDefTermCharset                = null;
  private CTermDomMgr                         pDomMgrFENS;
  private CTermDomMgr                         pDomMgrFENT;
  private CTermDomMgr                         pDomMgrPROF;
  private CTermDomMgr                         pDomMgrSTY;
  private boolean                             pModeLocal                     = false;
  private CTermSrvListSessMonitor             pMonitor                       = null;
  /**
   * Holds one refresh event per session: a second add for the same session replaces the earlier
   * event.
   */
  private final Hashtable<CTermSessTerminal, CTermEvent> pRefreshHandlerList = new Hashtable<CTermSessTerminal, CTermEvent>();
  private CTermRegionalSettingsList           pRegionalSettingsList          = null;
  private CTermResources                      pResources;
  private CTermSrvListSess                    pSessions                      = null;
  private int                                 pSrvPort                       = TELNETD_PORT;
  private CTermTraceObject                    pTrace                         = null;
  private CX3World                            pX3World                       = null;
  private CTermVTCharMapping                  pCharMapping                   = null;

  // for local use
  public CTermSrvManager(ITracer aTracer) throws Exception {
    super(aTracer, null, TERM_SERVER_ID);
    pTrace = new CTermTraceObject(this, aTracer, 9);
    // Local mode derives its config from the local tools directory and logs through a local
    // logger, then initializes with local mode set.
    CTermFiles wFiles = CTermFiles.newLocalFiles();
    CTermConfig wConfig = new CTermConfig(aTracer, wFiles.getX3WebToolsDir().getAbsolutePath());
    setLogger(new CTermLogLocal(wFiles));
    initialize(true, wConfig);
  }

  // for webapp use
  public CTermSrvManager(ITracer aTracer, IFormatedLog aLogger, CTermConfig aConfig) throws Exception {
    super(aTracer, aLogger, TERM_SERVER_ID);
    // Only posts a message: construction goes on even when no tracer is available.
    if (getTracer() == null)
      CTermObject.errPostMsgStatic("no tracer available to instanciate CTermSessManager");

    pTrace = new CTermTraceObject(this, aTracer, 9);
    initialize(false, aConfig);
  }

  /**
   * Each configuration entry becomes a child element named by its key with its value as text, so
   * an entry k=v yields a k element containing v. The casts expect string keys and values; a
   * ClassCastException here reaches getDomConfig, which returns the error document instead.
   */
  private CLDomElement addConfigInDom(CLDomElement aNodeParent) {
    CLDomDocument wDoc = aNodeParent.getOwnerDocument();
    Iterator<Map.Entry<Object, Object>> wEntries = pConfig.entrySet().iterator();
    while (wEntries.hasNext()) {
      Map.Entry<Object, Object> wEntry = wEntries.next();
      CLDomElement wConfigElmt = wDoc.createElement((String) wEntry.getKey());
      wConfigElmt.setText((String) wEntry.getValue());
      aNodeParent.appendChild(wConfigElmt);
    }
    return aNodeParent;
  }

  public CLDomElement addDescrInDom(CLDomElement aNodeParent) {
    // pSessions is only set in initialize, so this delegation relies on construction having
    // completed.
    return pSessions.addDescrInDom(aNodeParent);
  }

  @Override
  public StringBuilder addDescrInSB(StringBuilder aSB) {
    super.addDescrInSB(aSB);
    CStringFacilities.addInStringDescr(aSB, LABEL_PORT, pSrvPort);
    return aSB;
  }

  @Override
  public CTraceBuffer addDescrInTB(CTraceBuffer aTB) {
    super.addDescrInTB(aTB);
    aTB.appendDescr(LABEL_PORT, pSrvPort);
    return aTB;
  }

  /**
   * The message is the cant-accept label followed directly by the connection's own description.
   */
  private String buildCantAcceptMsg(CConnServer aServerConn) {
    StringBuilder wSB = new StringBuilder();
    wSB.append(LABEL_CANT_ACCEPT);
    aServerConn.addDescrInSB(wSB);
    return wSB.toString();
  }

  /**
   * The daemon is locked first and only ended after the monitor thread has stopped and every
   * session is destroyed; the number of destroyed sessions goes into the destroyed log line.
   */
  public void destroy() {
    logActInfo("Destroy", "");
    pConnDeamon.lock();
    pMonitor.threadEnd();
    int wNbSessions = pSessions.destroyAllSessions();
    getLogger().logLine(this, CStringFacilities.sprintf(LABEL_DESTROYED, String.valueOf(wNbSessions)));
    pConnDeamon.end();
  }

  public IActivityLogger getActivityLogger() {
    return pActivityLogger;
  }

  public String getDomConfig() {
    // Any failure while building or serializing is logged and returned as a termserver element
    // holding the exception text, rather than thrown.
    try {
      CLDomDocument wDoc = new CLDomDocument(pTracer);
      CLDomElement wElmtSTerm = wDoc.appendChild(wDoc.createElement(TAG_SERVER));
      addConfigInDom(wElmtSTerm);
      return wDoc.serialize();
    } catch (Exception e) {
      getLogger().logErr(this, LABEL_ERROR, e);
      return getDomException(e);
    }
  }

  /**
   * Uses the same termserver root as the normal documents so callers read both alike; it sits
   * outside any try, so its own failure propagates.
   */
  private String getDomException(Exception e) {
    CLDomDocument wDoc = new CLDomDocument(pTracer);
    CLDomElement wElmtSTerm = wDoc.appendChild(wDoc.createElement(TAG_SERVER));
    wElmtSTerm.setText(CException.eInString(e));
    return wDoc.serialize();
  }

  public CTermDomMgr getDomMgrFENS() {
    return pDomMgrFENS;
  }

  public CTermDomMgr getDomMgrFENT() {
    return pDomMgrFENT;
  }

  public CTermDomMgr getDomMgrPROF() {
    return pDomMgrPROF;
  }

  public CTermDomMgr getDomMgrSTY() {
    return pDomMgrSTY;
  }

  public String getDomSessions() {
    // Same pattern as getDomConfig, but the termserver element is filled with the session list's
    // description.
    try {
      CLDomDocument wDoc = new CLDomDocument(pTracer);
      CLDomElement wElmtSTerm = wDoc.appendChild(wDoc.createElement(TAG_SERVER));
      addDescrInDom(wElmtSTerm);
      return wDoc.serialize();
    } catch (Exception e) {
      getLogger().logErr(this, LABEL_ERROR, e);
      return getDomException(e);
    }
  }

  public CTermRegionalSettingsList getRegionalSettingsList() {
    return pRegionalSettingsList;
  }
  
  public CTermVTCharMapping getCustomCharMapping() {
    return pCharMapping ;
  }

  public CTermSrvListSess getSessionList() {
    return pSessions;
  }

  public CTermConfig getTermConfig() {
    return pConfig;
  }

  public CTermResources getTermResources() {
    return pResources;
  }

  public CX3World getX3World() {
    return pX3World;
  }

  public boolean hasActivityLogger() {
    return pActivityLogger != null;
  }
  /**
   * Creates SERVERSLOGS/TALTALIX/ACTIVITY under the install data path, including missing folders,
   * and stores the logger in pActivityLogger. On failure the error goes to aLogger and
   * pActivityLogger stays null, which turns logActInfo and logActErr into no-ops. The caller
   * ignores the return value; the field carries the result.
   */
  private IActivityLogger initActivityLogger( final CTermConfig aConfig, final IFormatedLog aLogger) {
    
    try {
      final String wDataRootPath = aConfig.getInstallDataPath();

      CXFileDir f = new CXFileDir(wDataRootPath, "SERVERSLOGS");
      f = new CXFileDir(f, "TALTALIX");
      f = new CXFileDir(f, "ACTIVITY");
      f.createHierarchy();
      this.pActivityLogger = (CActivityLoggerBasic.newLogger(getClass().getSimpleName(),
                                                             new CXFile(f, "TermServer.%g.log").getAbsolutePath(),
                                                             aConfig.getLogLevel(),
                                                             ACTLOG_FILE_SIZE,
                                                             ACTLOG_FILE_COUNT));
      // Works here because pActivityLogger was assigned just above, so the Create entry is the
      // first activity line.
      logActInfo("Create", "");
    } catch (Exception e) {
      aLogger.logErr(this, "Error initializing activity logger", e);
    }
    return null;
  }

  private void initialize(boolean aModeLocal, CTermConfig aConfig) throws Exception {
    // Runs first so the activity logger exists before any later step tries to write to it.
    initActivityLogger(aConfig, getLogger());
    if (pTrace.open()) pTrace.init("initialize")
                             .append(" BeginStep")
                             .appendDescr("NbConfigParam", aConfig.size())
                             .appendDescr("hasLogger", getLogger() != null)
                             .appendDescr("hasConfig", aConfig != null)
                             .addDescrInTB(this)
                             .push();

    // The default language is passed for both constructor arguments.
    pResources = new CTermResources(aConfig.getDefaultLanguage(), aConfig.getDefaultLanguage());
    pModeLocal = aModeLocal;
    // initSessionGlobales assigns pConfig, so the port read on the next line depends on this call
    // coming first.
    initSessionGlobales(aModeLocal, aConfig);
    pSrvPort = pConfig.getDeamonPort();
    // The session list exists before the first connection can be accepted.
    pSessions = new CTermSrvListSess(this);
    pConnDeamon = new CConnDeamon(getTracer(), "TermSrv");
    // The listener is registered before startServer so that connections accepted from the moment
    // the server starts reach listenAcceptConn.
    pConnDeamon.addAcceptListner(this);
    pConnDeamon.startServer(pSrvPort);
    // The session monitor is created only after the server is listening; destroy stops it via
    // threadEnd before sessions are destroyed.
    pMonitor = new CTermSrvListSessMonitor(this);
    getLogger().logLine(this, CStringFacilities.sprintf(LABEL_CREATED, String.valueOf(pSrvPort)));
    if (pTrace.open()) pTrace.init("initialize").append(" EndStep").appendDescr("duration", getDuration()).push();
  }

  /**
   * Chooses file locations from pModeLocal, which initialize sets just before calling, while the
   * DOM managers receive aModeLocal; initialize passes the same value for both.
   */
  private void initSessionGlobales(boolean aModeLocal, CTermConfig aConfig) throws Exception {

    if (pTrace.open()) pTrace.init("initSessionGlobales").append(" BeginStep").appendDescr("ModeLocal", aModeLocal).push();

    pConfig = aConfig;
    CTermFiles wFiles = null;
    if (pModeLocal) {
      wFiles = CTermFiles.newLocalFiles();
    } else {
      wFiles = CTermFiles.newWebAppFiles(pConfig);
    }
    if (pTrace.open()) pTrace.init("initSessionGlobales")
                             .append(" BeginStep")
                             .appendDescr("ToolDir", wFiles.getX3WebToolsDir().getAbsolutePath())
                             .appendDescr("ToolDir", wFiles.getX3WebToolsDir().getAbsolutePath())
                             .push();
    // Resolves the world object from the tools directory chosen above, so local and webapp modes
    // read different locations.
    pX3World = CX3World.getX3World(null, wFiles.getX3WebToolsDir().getAbsolutePath());
    if (pTrace.open()) pTrace.init("initSessionGlobales").append(pX3World.toStringDescr()).push();
    // getTermConfig returns pConfig, so these four factories must run after pConfig is assigned at
    // the start of this method.
    pDomMgrFENS = CTermDomMgr.createDomMgrFENS(getTracer(), getTermConfig(), getLogger(), aModeLocal);
    pDomMgrFENT = CTermDomMgr.createDomMgrFENT(getTracer(), getTermConfig(), getLogger(), aModeLocal);
    pDomMgrPROF = CTermDomMgr.createDomMgrPROF(getTracer(), getTermConfig(), getLogger(), aModeLocal);
    pDomMgrSTY = CTermDomMgr.createDomMgrSTY(getTracer(), getTermConfig(), getLogger(), aModeLocal);

    pRegionalSettingsList = new CTermRegionalSettingsList(getTracer(), wFiles);
    // Both the regional settings and the custom VT character mapping are loaded from the same file
    // set as the world object.
    pCharMapping = new CTermVTCharMapping(getTracer(), getLogger(), wFiles) ;
    
    if (pTrace.open()) pTrace.init("initSessionGlobales").append(" EndStep").push();
  }

  public boolean isModeLocal() {
    return pModeLocal;
  }

  public void listenAcceptConn(CConnServer aServerConn) throws Exception {
    // Computed before the try so both catch branches and the message choice below agree. Example:
    // two live sessions with IP reconnect mode on gives true and tryReconnectSession is tried
    // first; with no sessions, a new session is always created.
    boolean wTryReconnect = !pSessions.isEmpty() && getTermConfig().isSessReconnectModeIP();
    String wErrMessage = null;
    try {
      logActInfo("NewConnect", aServerConn.getInetAddress().getHostAddress());
      if (pTrace.open()) {
        pTrace.init("listenAcceptConn").append("New request").push();
        pTrace.init("sessionsList").append(pSessions.toStringDescr()).push();
      }
      CTermSessTerminal wSess = null;

      aServerConn.setLinger(true, 1);
      // récup ssion si existe : si problème => failed + throw CTermSrvExcepRecnx
      if (wTryReconnect) wSess = pSessions.tryReconnectSession(aServerConn);

      // Si pas de session précédente => création, si pas bon => failed + throw
      if (wSess == null) {
        // Also reached when reconnect was tried but returned no session.
        wSess = pSessions.createNewSession(aServerConn);
      }
    } catch (CTermSrvExcepRecnx e) {
      // A reconnect exception's message is used unchanged, without the reconnect wrapping applied
      // in the generic branch.
      wErrMessage = e.getMessage();
      getLogger().logErr(this, buildCantAcceptMsg(aServerConn), wErrMessage);
    } catch (Throwable e) {
      wErrMessage = e.getMessage();
      // A throwable with no message falls back to its class name, for example a bare
      // NullPointerException gives "NullPointerException".
      if (wErrMessage == null || wErrMessage.length() == 0) wErrMessage = e.getClass().getSimpleName();
      if (wTryReconnect) wErrMessage = getTermResources().getUserMsg("sess.reconnectip.failedexcep", wErrMessage);
      if (pTrace.open()) pTrace.init("listenAcceptConn").appendDescr("Java Exception", e).push();
      getLogger().logErr(this, buildCantAcceptMsg(aServerConn), e);
    }
    // Any failure is recorded in the activity log, wrapped as a reconnect or connection user
    // message, formatted for the terminal screen and written to the socket before the method
    // fails.
    if (wErrMessage != null) {
      logActErr("NewConnect", CMiscUtils.str2LogMsg(wErrMessage));
      try {
        if (wTryReconnect) wErrMessage = getTermResources().getUserMsg("sess.reconnectip.failed", wErrMessage);
        else wErrMessage = getTermResources().getUserMsg("sess.connection.failed", wErrMessage);

        // send error message to client
        wErrMessage = CTermScrnOutputBuffer.getUserMessage(wErrMessage);
        sendError(aServerConn, wErrMessage);
      } catch (Throwable e) {
        if (pTrace.open()) {
          pTrace.init("listenAcceptConn").append("Error processing exception").append(wErrMessage).appendDescr("JavaException", e).push();
        }
      }
      // Throwing signals the daemon that this connection was not accepted, even though the error
      // text may already have reached the client.
      throw new Exception(wErrMessage);
    }
  }

  public void logActErr(String method, String line) {
    // Silently skipped when no activity logger exists; the method name is placed first in the
    // builder passed to str2Log.
    if (hasActivityLogger()) getActivityLogger().logError(this, "SrvMgr", CMiscUtils.str2Log(line, new StringBuilder().append(method)));
  }

  public void logActInfo(String method, String line) {
    if (hasActivityLogger()) getActivityLogger().logInfo(this, "SrvMgr", CMiscUtils.str2Log(line, new StringBuilder().append(method)));
  }

  public void removeSession(CTermSessTerminal aSess) {
    // Besides leaving the session list, the session's refresh event is dropped and the remaining
    // events are posted again.
    pSessions.removeSession(aSess);
    sessionEvtHandlerRefreshRemove(aSess);
  }

  private void sendError(CConnServer aServerConn, String aData) throws Exception {
    try {
      // A null connection sends nothing and raises no error.
      if (aServerConn != null) {
    	  // Récup charset en local. Si pas bon, charset en dur.
	if (pDefTermCharset == null){
	    try {
		// A throwaway context is built only to read the VT write charset; if that fails,
		// ISO-8859-1 is used and kept for all later sends.
		CTermContext wCtx = new CTermContext(this, "dummy");
		pDefTermCharset = wCtx.vtGetConfig().getMiscCharSetWrite(); 
	    } catch (Exception e){
		pDefTermCharset = Charset.forName("ISO-8859-1");		
	    }
	}

	    
        aServerConn.writeSegment(new CSegmentFlow(getTracer(), aData.getBytes(pDefTermCharset)));
      }
    } catch (Exception e) {
      // The send failure is traced with the text that could not be sent, then rethrown to
      // listenAcceptConn.
      if (pTrace.open()) pTrace.init("sendString").append("Error sending string to socket").append(aData).appendDescr("JavaException", e).push();
      throw e;
    }
  }

  public void sessionEvtHandlerRefreshAdd(CTermSessTerminal aSess, CTermEvent aEvt) {
    // A null session or event is not stored, but the existing events are still posted.
    if (aSess != null && aEvt != null) pRefreshHandlerList.put(aSess, aEvt);
    sessionEvtHandlerRefreshPost();
  }

  public void sessionEvtHandlerRefreshPost() {
    // The size check only skips locking for an empty table; each add or remove then pushes every
    // stored event again, not only the one that changed.
    if (pRefreshHandlerList.size() != 0) {
      // Hashtable locks itself: holding its lock keeps a put or remove out of the iteration.
      synchronized (pRefreshHandlerList) {
        Iterator<Map.Entry<CTermSessTerminal, CTermEvent>> wIt = pRefreshHandlerList.entrySet().iterator();
        while (wIt.hasNext()) {
          Map.Entry<CTermSessTerminal, CTermEvent> wEntry = wIt.next();
          CTermSessTerminal wSess = wEntry.getKey();
          CTermEvent wEvt = wEntry.getValue();
          // Inactive sessions receive nothing this round but keep their entry in the table.
          if (wSess != null && wEvt != null && wSess.statusIsActive()) wSess.getEventsMgr().pushEvent(wEvt);
        }
      }
    }
  }

  public void sessionEvtHandlerRefreshRemove(CTermSessTerminal aSess) {
    if (aSess != null) pRefreshHandlerList.remove(aSess);
    sessionEvtHandlerRefreshPost();
  }

  public CTermSessTerminal sessionGetByTermId(CTermSessTerminal aCurrentSession, String aTermId) {
    CTermSessTerminal wSess = pSessions.sessionGetByTermId(aTermId);
    // A caller never gets its own session back: a match equal to aCurrentSession yields null, as
    // does no match.
    if (wSess != null && aCurrentSession != null && wSess.equals(aCurrentSession)) wSess = null;
    return wSess;
  }

  public CTermSessTerminal sessionGetByX3User(CTermSessTerminal aCurrentSession, String aKey) {
    CTermSessTerminal wSess = pSessions.sessionGetByX3User(aKey);
    // Same exclusion of the caller's own session, applied to the lookup by X3 user key.
    if (wSess != null && aCurrentSession != null && wSess.equals(aCurrentSession)) wSess = null;
    return wSess;
  }

  public String toStringDescr() {
    // Describes the server by its session list only.
    return pSessions.toStringDescr();
  }
}
