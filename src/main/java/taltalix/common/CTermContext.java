/*
 * Holds the per-session state of a terminal session: configuration, trace client and session
 * trace, language resources, regional settings, formatter and video-terminal configuration. The
 * constructor copies the configuration, mode and session id from the server manager, then
 * initialize builds the pieces in a fixed order. Getters that go through the session terminal
 * throw NullPointerException until setSessTerminal has been called, and again after
 * clearReferences. At run time, setLang switches resources and formatter settings, and
 * traceCliModify reconfigures the remote trace client; traceCliClose is traceCliModify with level
 * 0.
 */
package taltalix.common;

import com.ixvodex.tracecli.CTraceCli;
import com.ixvodex.tracecli.ITracer;
import com.ixvodex.util.IFormatedLog;
import com.ixvodex.util.logging.IActivityLogger;
import com.ixvodex.x3.formater.CFormaterFactory;
import com.ixvodex.x3.formater.IFormater;
import com.ixvodex.x3web.world.CX3World;

import taltalix.connection.CTermConnManager;
import taltalix.events.CTermEvtManager;
import taltalix.server.CTermSrvManager;
import taltalix.sessions.CTermSessTerminal;
import taltalix.vt.CTermVTConfig;
import taltalix.win.CTermWinManager;
import taltalix.x3.CTermX3Manager;

public class CTermContext {
	
	//-----------------------------------------------------------------
	//					Variables
	//-----------------------------------------------------------------
	// -- Config -------------------------------------
	private CTermAdapiConfig pAdapiConfig = null;
	/**
	 * Taken from the server manager in the constructor; most getters and initialize dereference
	 * it, so it must stay non-null until clearReferences.
	 */
	private CTermConfig pConfig = null;
	/**
	 * False until setExpertMode is called; displaySolutions ORs it in, while displaySolutionsList
	 * ignores it.
	 */
	private boolean pExpertMode = false;
	private CTermFiles pFiles= null;
	/**
	 * Created by the first setLang call and only reconfigured by later calls; getFormater prefers
	 * the X3 client formatter over this one.
	 */
	private IFormater pFormater= null;
	private boolean pModeLocal= false;		// Terminal mode Local or Server
	/**
	 * Null until setLang runs; getLang then falls back to the configured default language.
	 */
	private CTermRegionalSettings pRegionalSettings= null;
	/**
	 * Only written and read through vtSetReportTerminalMode and vtGetReportTerminalMode; null
	 * until the first write.
	 */
	private String pReportTermProtocol= null;
	/**
	 * Rebuilt on each setLang; getResources returns a fresh default-language instance while this
	 * is null.
	 */
	private CTermResources pResources= null;
	private CTermResourcesWin pWinResources= null;
	private CTermConfigSelectX3App pSelectX3App= null;
	/**
	 * Final and kept by clearReferences; traceCliCreate builds the trace client instance id from
	 * it.
	 */
	private final String pSessionId;
	// -- Objects -------------------------------------
	private CTermSrvManager pSessManager= null;
	/**
	 * Null until setSessTerminal; getConnectionMgr, getEventsMgr, getWindowsMgr, getX3Manager and
	 * getFormater all dereference it.
	 */
	private CTermSessTerminal pSessTerminal= null;
	private CTermTrace pTrace= null;
	/**
	 * Created in initialize and shared by every traceCli method; the session tracer is a channel
	 * of this client.
	 */
	private CTraceCli pTraceClient= null;
	private CTermVTConfig pVTConfig= null;		// Object that load VT map file
	
	//----------------------------------------------------------------
	//			Static Variables
	//----------------------------------------------------------------
	private static final String A_TRMSESSION_TRACE_NAME= "X3TERM";
	/**
	 * Application name given to the trace client.
	 */
	private static final String TRACECLI_APPLI= "X3TERM";
	/**
	 * Channel name used for every tracer created by traceCliNewITracer.
	 */
	private static final String TRACECLI_X3= "X3TERM";
	// VT stands for Video Terminal
	public final static String VT_100= "VT100";

	// ---------------------------------------------------------------
	//			Constructor
	// ---------------------------------------------------------------
	public CTermContext( CTermSrvManager aSessManager, String aSessId) throws Exception {
		super();
		pSessManager= aSessManager;
		pConfig= aSessManager.getTermConfig();
		pModeLocal= aSessManager.isModeLocal();
		pSessionId= aSessId;
		// Must come last because initialize reads pConfig, pModeLocal and pSessionId; any
		// exception it throws propagates, so no half-built context is returned.
		initialize();
	}
	
	//------------------------------------------
	//		main clearReferences
	//------------------------------------------
	public void clearReferences() {
		// Drops object references for release; afterwards most getters return null or throw
		// NullPointerException. pExpertMode, pModeLocal, pReportTermProtocol and pSessionId are
		// kept.
		this.pTrace = null;
		this.pResources = null;
		this.pWinResources = null;
		this.pConfig = null;
		this.pFiles = null;
		this.pVTConfig = null;
		this.pSessTerminal = null;
		this.pSessManager = null;
		this.pFormater = null;
		this.pRegionalSettings = null;
		this.pTraceClient = null;
		this.pAdapiConfig = null;
		this.pSelectX3App = null;
	}

	
	//---------------------------------------------------------------------
	//					main displaySolutions
	//---------------------------------------------------------------------
	public boolean displaySolutions() {
		// The terminal is asked first, so this throws without a session terminal even in expert
		// mode, unlike displaySolutionsList.
		return getSessTerminal().displaySolutions() || isExpertMode();
	}

	//---------------------------------------------------------------------
	//					main displaySolutionsList
	//---------------------------------------------------------------------
	/** @return true if solutions should be displayed, ignoring the Expert Flag */
	public boolean displaySolutionsList() {
		// With no session terminal yet, solutions are shown by default.
		return ( (pSessTerminal== null) ? true:pSessTerminal.displaySolutions() );
	}

	//---------------------------------------------------------------------
	//					main getActivityLog
	//---------------------------------------------------------------------
	public IActivityLogger getActivityLog() {
		// Throws NullPointerException after clearReferences; hasActivityLog checks the manager for
		// null first.
		return pSessManager.getActivityLogger();
	}

	//---------------------------------------------------------------------
	//					main getAdapiConfig
	//---------------------------------------------------------------------
	public CTermAdapiConfig getAdapiConfig() {
		return pAdapiConfig;
	}
	//---------------------------------------------------------------------
	//					main getConfig
	//---------------------------------------------------------------------
	public CTermConfig getConfig() {
		return pConfig;
	}

	//---------------------------------------------------------------------
	//					main getConnectionMgr
	//---------------------------------------------------------------------
	public CTermConnManager getConnectionMgr() {
		// Requires setSessTerminal to have been called; the connection manager belongs to the
		// terminal, not to this context.
		return getSessTerminal().getConnectionMgr();
	}

	//---------------------------------------------------------------------
	//					main getDomMgrFENS
	//---------------------------------------------------------------------
	public CTermDomMgr getDomMgrFENS() {
		// The four domain managers live on the server manager, so every session sharing it gets
		// the same instances.
		return pSessManager.getDomMgrFENS();
	}
	//---------------------------------------------------------------------
	//					main getDomMgrFENT
	//---------------------------------------------------------------------
	public CTermDomMgr getDomMgrFENT() {
		return pSessManager.getDomMgrFENT();
	}
	//---------------------------------------------------------------------
	//					main getDomMgrPROF
	//---------------------------------------------------------------------
	public CTermDomMgr getDomMgrPROF() {
		return pSessManager.getDomMgrPROF();
	}

	//---------------------------------------------------------------------
	//					main getDomMgrSTY
	//---------------------------------------------------------------------
	public CTermDomMgr getDomMgrSTY() {
		return pSessManager.getDomMgrSTY();
	}
	
	//---------------------------------------------------------------------
	//					main getEventsMgr
	//---------------------------------------------------------------------
	public CTermEvtManager getEventsMgr() {
		return getSessTerminal().getEventsMgr();
	}

	//---------------------------------------------------------------------
	//					main getFiles
	//---------------------------------------------------------------------
	public CTermFiles getFiles() {
		return pFiles;
	}

	//---------------------------------------------------------------------
	//					main getFormater
	//---------------------------------------------------------------------
	public IFormater getFormater() {
		IFormater wRes= null;
		// getX3Manager dereferences the session terminal, so this also needs setSessTerminal
		// first.
		if (getX3Manager() != null) {
			wRes= getX3Manager().getX3ClientFormater();
		}
		// Falls back to the session formatter when there is no X3 manager or it has no client
		// formatter.
		return (wRes== null) ? pFormater:wRes;
	}
	//---------------------------------------------------------------------
	//					main getFormaterKind
	//---------------------------------------------------------------------
	public String getFormaterKind() {
		// Same configured kind string that setLang used to create pFormater; it may not match
		// getFormaterType when the X3 formatter is in use.
		return getAdapiConfig().getFormaterKind();
	}
	//---------------------------------------------------------------------
	//					main getFormaterType
	//---------------------------------------------------------------------
	public int getFormaterType() {
		// Kind of the effective formatter returned by getFormater, not of pFormater.
		return getFormater().getKind();
	}

	//---------------------------------------------------------------------
	//					main getITracer
	//---------------------------------------------------------------------
	public ITracer getITracer() {
		return getTrace().getITracer();
	}

	//---------------------------------------------------------------------
	//					main getLang
	//---------------------------------------------------------------------
	public String getLang() {
		// Before the first setLang, pRegionalSettings is null and the configured default language
		// is reported.
		return (pRegionalSettings==null) ? 	getConfig().getDefaultLanguage() :
											pRegionalSettings.getLang();
	}

	//------------------------------------------
	//			main getLog
	//------------------------------------------
	public IFormatedLog getLog() {
		return pSessManager.getLogger();
	}

	//---------------------------------------------------------------------
	//					main getResources
	//---------------------------------------------------------------------
	public CTermResources getResources() {
		// The fallback is built on each call and not stored, so repeated calls before setLang
		// create new objects, with the default language passed as both arguments.
		return ((pResources== null) ? new CTermResources(pConfig.getDefaultLanguage(), 
					pConfig.getDefaultLanguage()) : pResources);
	}

	//---------------------------------------------------------------------
	//					main getSelectX3Appli
	//---------------------------------------------------------------------
	public CTermConfigSelectX3App getSelectX3Appli() {
		return pSelectX3App;
	}
	
	//------------------------------------------
	//			main getSessionId
	//------------------------------------------
	public String getSessionId() {
		return pSessionId;
	}

	//---------------------------------------------------------------------
	//					main getSessionsManager
	//---------------------------------------------------------------------
	public CTermSrvManager getSessionsManager() {
		return pSessManager;
	}
	//---------------------------------------------------------------------
	//					main getSessReconnectMode
	//---------------------------------------------------------------------
	public String getSessReconnectMode() {
		return pConfig.getSessReconnectMode();
	}
	//---------------------------------------------------------------------
	//					main getSessTerminal
	//---------------------------------------------------------------------
	public CTermSessTerminal getSessTerminal() {
		return pSessTerminal;
	}

	//---------------------------------------------------------------------
	//					main getTrace
	//---------------------------------------------------------------------
	public CTermTrace getTrace() {
		return pTrace;
	}

	//---------------------------------------------------------------------
	//					main getWindowsMgr
	//---------------------------------------------------------------------
	public CTermWinManager getWindowsMgr() {
		return getSessTerminal().getWindowsMgr();
	}

	//---------------------------------------------------------------------
	//					main getWinResources
	//---------------------------------------------------------------------
	public CTermResourcesWin getWinResources() {
		// Same uncached default-language fallback as getResources.
		return pWinResources== null ? new CTermResourcesWin(pConfig.getDefaultLanguage(), 
				pConfig.getDefaultLanguage()) :pWinResources;
	}

	//---------------------------------------------------------------------
	//					main getX3Manager
	//---------------------------------------------------------------------
	public CTermX3Manager getX3Manager() {
		return getSessTerminal().getX3Mgr();
	}


	//---------------------------------------------------------------------
	//					main getX3World
	//---------------------------------------------------------------------
	public CX3World getX3World() {
		return pSessManager.getX3World();
	}

	//---------------------------------------------------------------------
	//					main hasActivityLog
	//---------------------------------------------------------------------
	public boolean hasActivityLog() {
		// Null-safe, so it can be called after clearReferences.
		return ((pSessManager != null) && pSessManager.hasActivityLogger());
	}

	//---------------------------------------------------------------------
	//					main hasSessReconnectMode
	//---------------------------------------------------------------------
	public boolean hasSessReconnectMode() {
		// True when any one of the three reconnect modes is set in the configuration.
		return isSessReconnectModeIP() ||	isSessReconnectModeX3USER() || isSessReconnectModeTERMID();
	}

	//------------------------------------------
	//					initialize 
	//------------------------------------------
	private void initialize ()  throws Exception{
		// Init with default lang, then forced later
		ITracer wTracerSess= null;
		// Order matters: the trace client must exist before its tracer, the ADAPI config must
		// exist before setLang reads its formatter kind, and pTrace must exist before setLang and
		// vtSetMode trace through it.
		try {
			// --- Client trace ---------------------------
			pTraceClient= traceCliCreate(pSessionId);
			// Kept in a local so the catch block can still report when pTrace was never created.
			wTracerSess= traceCliNewITracer(); 

			pSelectX3App= new CTermConfigSelectX3App(pConfig);
			pAdapiConfig= pConfig.newAdapiConfig(wTracerSess);
			// --- Files ----------------------------------
			if (pModeLocal) {
				pFiles= CTermFiles.newLocalFiles();
				// -- Trace ----------------------------
				pTrace= new CTermTraceFile(wTracerSess, pFiles.getFileTrace());
			} else {
				pFiles= CTermFiles.newWebAppFiles(pConfig);
				pTrace= new CTermTrace(wTracerSess);
			}
			// --- Trace (could be File or Std) -------------------
			pTrace.setTraceOn(pTraceClient.isTraceOn());
			pTrace.traceBeginStep("Init session context"); 
			pTrace.traceWrite("Trace configured");

			// -- Lang ---------------------------
			// Always create the resources with the default language
			setLang(pConfig.getDefaultLanguage());
			// Set VT
			vtSetMode(pConfig.getDefaultVideoTerminal());
			// Closes the step opened above; setLang and vtSetMode run inside it.
			pTrace.traceEndStep();

		} catch (Exception e) {
			// Reports through pTrace when it was built, closing the step opened in the try;
			// otherwise through the raw tracer if that exists. The exception is always rethrown.
			String wMsg= "Terminal context initialization failed"; // $NON-NLS-1$
			if (pTrace!= null){
				pTrace.traceWrite(wMsg, e);
				pTrace.traceEndStep();
			} else if (wTracerSess!= null) {
				wTracerSess.trace(this, wMsg, e);
			}
			throw e;
		}
	}

	//---------------------------------------------------------------------
	//					main isExpertMode
	//---------------------------------------------------------------------
	public boolean isExpertMode() {
		return pExpertMode;
	}

	//---------------------------------------------------------------------
	//					main isModeLocal
	//---------------------------------------------------------------------
	public boolean isModeLocal() {
		return pModeLocal;
	}

	//---------------------------------------------------------------------
	//					main isSessReconnectModeIP
	//---------------------------------------------------------------------
	public boolean isSessReconnectModeIP() {
		return pConfig.isSessReconnectModeIP();
	}
	//---------------------------------------------------------------------
	//					main isSessReconnectModeTERMID
	//---------------------------------------------------------------------
	public boolean isSessReconnectModeTERMID() {
		return pConfig.isSessReconnectModeTERMID();
	}

	//---------------------------------------------------------------------
	//					main isSessReconnectResign
	//---------------------------------------------------------------------
	public boolean isSessReconnectResign() {
		return pConfig.isSessReconnectResign();
	}
	
	//---------------------------------------------------------------------
	//					main isSessReconnectModeX3USER
	//---------------------------------------------------------------------
	public boolean isSessReconnectModeX3USER() {
		// Passes true to the config check; the other two reconnect checks take no argument.
		return pConfig.isSessReconnectModeX3USER(true);
	}

	//---------------------------------------------------------------------
	//					main isTraceSessionOn
	//---------------------------------------------------------------------
	public boolean isTraceSessionOn() {
		// False before the ADAPI config exists and after clearReferences; traceCliModify writes
		// the flag read here.
		return ((pAdapiConfig== null) ? false:
			pAdapiConfig.getClientTraceChanelOn());
	}

	//---------------------------------------------------------------------
	//					main setExpertMode
	//---------------------------------------------------------------------
	public void setExpertMode(boolean aExpertMode) {
		pExpertMode= aExpertMode;
	}

	//---------------------------------------------------------------------
	//					main setLang
	//---------------------------------------------------------------------
	public void setLang(String aLang) throws Exception{
		String wMsg;
		// The step opened here is closed at the end; an exception in between leaves it open.
		getTrace().traceBeginStep("SetLang["+ aLang+ "]");
		String wDefLang= pConfig.getDefaultLanguage();
		// A load failure is only traced and logged, never thrown; the resources object is kept
		// either way.
		pResources= new CTermResources(aLang, wDefLang);
		if (pResources.hasLoadException()) {
			wMsg="Error loading ["+ pResources.getClass().getSimpleName()+ "]"+
						" Lang=["+ aLang + "] DefLang=["+ wDefLang+ "]";
			getTrace().traceWrite(wMsg);
			getTrace().traceWrite(pResources.getLoadException());
			if (getLog()!= null) {
				getLog().logErr(this, wMsg, pResources.getLoadException());
			}
		}
		// Window resources follow the same load-and-report rule as the general resources above.
		pWinResources= new CTermResourcesWin(aLang, wDefLang);
		if (pWinResources.hasLoadException()) {
			wMsg="Error loading ["+ pWinResources.getClass().getSimpleName()+ "]"+
						" Lang=["+ aLang + "] DefLang=["+ wDefLang+ "]";
			getTrace().traceWrite(wMsg);
			getTrace().traceWrite(pWinResources.getLoadException());
			if (getLog()!= null) {
				getLog().logErr(this, wMsg, pWinResources.getLoadException());
			}
		}

		// The lines below dereference the result, so a language with no regional settings makes
		// this call throw NullPointerException.
		pRegionalSettings= pSessManager.getRegionalSettingsList().getSettings(aLang);
		// Create the Formater the first time only
		if (pFormater == null) {
			String wFmtType= getAdapiConfig().getFormaterKind();
			getTrace().traceWrite("Create new formater - Type["+ wFmtType+"]");
			pFormater= CFormaterFactory.newFormater(this.getITracer(),wFmtType);
			// An invalid formatter is reported but still stored and configured below.
			if (! pFormater.isValid()) {
				CTermObject.errPostMsgStatic("Can't load Formater - "+ // $NON-NLS-1$
							"Type["+ wFmtType + "] - Descr["+ pFormater.toStringDescr()+"]"); // $NON-NLS-1$ $NON-NLS-2$
			}
		}
		// Applied on every call, so switching language updates month names, date order, separator
		// and pivot, and the decimal and thousands separators.
		pFormater.setMonthList(pRegionalSettings.getMonthList());
		pFormater.setUserDateFormat(pRegionalSettings.getDateOrder(), pRegionalSettings.getDateSepStr(), pRegionalSettings.getDatePivot());
		pFormater.setUserDecimalSep(pRegionalSettings.getDecimalSepStr());
		pFormater.setUserThousandSep(pRegionalSettings.getThousandSepStr());
		pFormater.setVOn(true);
		pFormater.setZOn(true);
		getTrace().traceWrite("Formater set - Descr["+ pFormater.toStringDescr()+"]");
		
		// Gives the ADAPI config the same regional settings as the formatter, so both work from
		// one source.
		getAdapiConfig().setRegionalSettings(pRegionalSettings);
		getTrace().traceWrite("Ixvodex config");
		getTrace().traceWrite(getAdapiConfig().toStringDescrFull("\r\n")); // $NON-NLS-1$
		getTrace().traceEndStep();
	}
	
	//------------------------------------------------
	//	main setSessTerminal 
	//------------------------------------------------
	public void setSessTerminal(CTermSessTerminal aSess) {
		// Enables the getters that delegate to the terminal; passing null disables them again.
		pSessTerminal= aSess;
	}
	
	//---------------------------------------------------------------------
	//					main traceCliClose
	//---------------------------------------------------------------------
	public void traceCliClose(){
		// Keeps the current host and port so no new connection is requested; level 0 turns tracing
		// off and closes open channels and the default connection.
		this.traceCliModify(this.traceCliHost(), this.traceCliPort(), 0);
	}

	//---------------------------------------------------------------------
	//					main traceCliCreate
	//---------------------------------------------------------------------
	private CTraceCli traceCliCreate(String aSessId) {
		// All settings come from the session config; the client id joins host and session id, e.g.
		// host "trace01" and session "42" give "trace01-42".
		boolean wOn= pConfig.getClientTraceOn();
		String wHost= pConfig.getClientTraceHost();
		int wPort= pConfig.getClientTracePort();
		int wLevel= pConfig.getClientTraceChanelLevel();
		CTraceCli wTraceCli= new CTraceCli(TRACECLI_APPLI, wOn, wHost, wPort);
		wTraceCli.setDefaultLevel(wLevel);
		wTraceCli.setInstanceId(wHost+'-'+ aSessId);
		return wTraceCli;
	}
	
	
	//---------------------------------------------------------------------
	//					main traceCliDestroy
	//---------------------------------------------------------------------
	public void traceCliDestroy () {
		// Detaches the session trace from its tracer before the client destroys its channels;
		// throws NullPointerException after clearReferences.
		pTrace.traceWrite("Destroy trace client");
		pTrace.setITracer(null, false);
		pTraceClient.destroyAllChanels();
	}

	//---------------------------------------------------------------------
	//					main traceCliGet
	//---------------------------------------------------------------------
	public CTraceCli traceCliGet() {
		return pTraceClient;
	}
	
	
	//---------------------------------------------------------------------
	//					main traceCliHost
	//---------------------------------------------------------------------
	public String traceCliHost(){
		return pTraceClient.getDefaultHost();
	}

	//---------------------------------------------------------------------
	//					main traceCliLevel
	//---------------------------------------------------------------------
	public int traceCliLevel(){
		// Reports 0 while tracing is off, so traceCliModify compares an off client as level 0.
		if (traceCliOn()) {
			return pTraceClient.getLevel();
		} else {
			return 0;
		}
	}
	//---------------------------------------------------------------------
	//					main traceCliModify
	//---------------------------------------------------------------------
	//	If a Chanel is already opened on another host/port 
	// 	or all chanels opened and trace will be set to Off 
	//	reset is first made to clean everything
	//	trace chanel could be closed if destination is the same, in order to open it later
	//---------------------------------------------------------------------
	public void traceCliModify(String aHost, int aPort, int aLevel) {
		pTrace.traceBeginStep("Set trace client");
		// Normalizes the input: an empty or null host becomes localhost, a port of 0 or less
		// becomes 1515, and a level of 0 or less becomes 0, which means off. For example (null, 0,
		// -3) gives localhost, 1515, 0.
		String wHost= ((aHost==null)||(aHost.length()== 0)) ? "localhost":aHost;
		int wPort= (aPort <=0)? 1515: aPort;
		int wLevel= (aLevel<=0)? 0: aLevel;
		pTrace.traceWrite("OLD=Host["+ traceCliHost()+ "] Port["+ traceCliPort()+"] Level["+ traceCliLevel()+"]");
		pTrace.traceWrite("NEW"+ "Host["+ wHost+ "] Port["+ wPort+"] Level["+ wLevel+"]");

		// Host comparison ignores case, so "LocalHost" and "localhost" count as the same
		// destination.
		boolean wNewConn= (! wHost.equalsIgnoreCase(traceCliHost()))||(wPort != traceCliPort());
		boolean wNewLevel= wLevel != traceCliLevel();
		boolean wTraceOn= (wLevel != 0);
		boolean wAlreadyOpened= pTraceClient.hasConnOpened();
			
		// Reset : close default connection and all Chanels already created
		pTrace.traceWrite("NewConn["+ wNewConn+"] NewLevel["+ wNewLevel+"] wTraceOn["+ wTraceOn+"] AlreadyOpened["+ wAlreadyOpened+"]");
		// Closes only when something is open and tracing goes off or the destination changes.
		// Resetting wAlreadyOpened lets the block below reopen on the new destination.
		if (wAlreadyOpened	&& ((! wTraceOn) || wNewConn))  {
			pTrace.traceWrite("Trace - Close chanels and default connection");
			pTraceClient.closeAllChanels();
			pTraceClient.closeDefaultConn();
			wAlreadyOpened= false;
		}
		// Priority of default connection : also used to open for example 
		// Chanel on an already closed default connection
		if (wNewConn) {
			// The default connection is moved before the open below, so channels open on the new
			// host and port.
			pTraceClient.setDefaultConn(wHost, wPort);
		}
		// Set before opening, so the reopened channels start with the new on or off state.
		pTraceClient.setTraceOn(wTraceOn);
		if (wNewLevel) {
			pTraceClient.setDefaultLevel(wLevel);
		}
		// Example: open on localhost:1515 at level 2, then (localhost, 1515, 5): no close, level
		// set to 5, no reopen, because only the level changed.
		if (wTraceOn && ! wAlreadyOpened) {
			pTraceClient.openDefaultConn();
			pTraceClient.openAllChanels();
		}
		// Set forced value of trace chanel with the new level  
		getAdapiConfig().setClientTraceChanelOn(wTraceOn);
		getAdapiConfig().setClientTraceChanelLevel(wLevel);
		pTrace.traceWrite(" - Adapi TraceOn="+ getAdapiConfig().getClientTraceChanelOn()+ 
				" Level="+ getAdapiConfig().getClientTraceChanelLevel());
		// The session trace follows the client, so a level of 0 also silences pTrace.
		pTrace.setTraceOn(wTraceOn);
		pTrace.traceEndStep();
	}

	//---------------------------------------------------------------------
	//					main traceCliNewITracer
	//---------------------------------------------------------------------
	// Create a Tracer for one "step"
	public ITracer traceCliNewITracer(){
		// Each call creates a new channel; while the client is off, the channel is created off
		// with level 0.
		int wLevel= pTraceClient.isTraceOn() ? pTraceClient.getLevel(): 0;
		return pTraceClient.newChanel(pTraceClient.isTraceOn(), // Inherit from global TraceOn
				TRACECLI_X3, wLevel);
	}
	
	//---------------------------------------------------------------------
	//					main traceCliOn
	//---------------------------------------------------------------------
	public boolean traceCliOn(){
		return pTraceClient.isTraceOn();
	}

	//---------------------------------------------------------------------
	//					main traceCliPort
	//---------------------------------------------------------------------
	public int traceCliPort(){
		return pTraceClient.getDefaultPort();
	}

	//---------------------------------------------------------------------
	//					main vtGetConfig
	//---------------------------------------------------------------------
	public CTermVTConfig vtGetConfig() {
		return pVTConfig;
	}

	//---------------------------------------------------------------------
	//					main vtGetMode
	//---------------------------------------------------------------------
	public String vtGetMode() {
		// Before vtSetMode is called, pVTConfig is not created
		return ((pVTConfig== null) ? "" : pVTConfig.getVideoTerminal());
	}

	//---------------------------------------------------------------------
	//					main vtGetReportTerminalMode
	//---------------------------------------------------------------------
	public String vtGetReportTerminalMode() {
		// Null until vtSetReportTerminalMode is called; it is independent of the mode set by
		// vtSetMode.
		return pReportTermProtocol;
	}

	//---------------------------------------------------------------------
	//					main vtSetMode
	//---------------------------------------------------------------------
	public void vtSetMode(String aTerm)  throws Exception{
		pTrace.traceWrite("Set VideoTerminal="+ aTerm);
		// Each call replaces the previous VT configuration with a new one built for this context.
		pVTConfig= new CTermVTConfig(this, aTerm);
	}

	//---------------------------------------------------------------------
	//					main vtSetReportTerminalMode
	//---------------------------------------------------------------------
	public void vtSetReportTerminalMode(String aTerm) {
		pReportTermProtocol= aTerm;
	}
}
