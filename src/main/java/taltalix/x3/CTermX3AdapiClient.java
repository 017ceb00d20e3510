package taltalix.x3;

import com.ixvodex.tracecli.CTraceCli;
import com.ixvodex.util.CXStringUtils;
import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiClientConfig;
import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiMessage;
import com.ixvodex.x3.comm.client.ixvodex.adapi.IAdapiLeftListControler;
import com.ixvodex.x3.comm.client.ixvodex.adapi.IAdapiSynchronousMessListner;
import com.ixvodex.x3.comm.client.ixvodex.adapi.client.CAdapiClient;
import com.ixvodex.x3.comm.client.ixvodex.adapi.client.IAdapiRequest;
import com.ixvodex.x3.comm.protocol.CSegment;
import com.ixvodex.x3.comm.protocol.CStructIst;
import com.ixvodex.x3.comm.util.CCommException;
import com.sage.x3.comm.protocol.client.IIxvodexClient;
import com.sage.x3.comm.protocol.client.IIxvodexRequest;

import taltalix.common.CTermContext;
import taltalix.events.CTermEventSess;
import taltalix.events.CTermEvtCnxListener;
import taltalix.screens.CTermScrnOutputBuffer;
import taltalix.sessions.CTermSessTerminal;
import taltalix.win.CTermWinManager;

/**
 * TerminalIxvodex - Session Juliet pipe avec IIxvodexClient
 **/
public class CTermX3AdapiClient 
			 extends CAdapiClient 
             implements IAdapiSynchronousMessListner, 
             		    IAdapiLeftListControler, 
             		    CTermEvtCnxListener.ITermWinEvtHandler {

    private final static int KEY_STOP_LEFTLIST = 11;
    
    private String pLeftListHoldMsg = null;
    private boolean pLeftListStopLoad = false;
    private int pStopLeftListKey = KEY_STOP_LEFTLIST;
    private CTermX3ResourcesMgr pX3ResourcesMgr = null;
    private CTermWinManager pWinMgr = null;
    private String pX3CnxHoldMsg = null;

    
    public CTermX3AdapiClient(CTermWinManager aWinMgr,
    						  CTraceCli aTraceCli,
    						  CAdapiClientConfig aAdapiConfig,
    						  CTermX3ResourcesMgr aX3ResourcesMgr) {
        
    	// The same resources manager is handed to the superclass and kept locally for
    	// listenSegment and getX3ResourcesMgr.
    	super(aTraceCli, aAdapiConfig, aX3ResourcesMgr, IIxvodexClient.ETypeClient.JULIET);
    	
        pWinMgr = aWinMgr;
        pX3ResourcesMgr = aX3ResourcesMgr;
        
        // Registers this client for both roles, so voice messages and left-list loading are routed
        // to the methods of this class.
        setSynchronousMessListner(this);           
        setLeftListControler(this);
    }
    
    /**
     *  Gestionnaire des evenements 
     **/
    public CTermEvtCnxListener getEvtCnxListener() {
    	return getSessionCtx().getEventsMgr().getEvtCnxListener();
    }
    
    public CTermContext getSessionCtx() {
        return pWinMgr.getCtx();
    }
    
    /**
     * Ecoute du message X3
     */
    @Override
    public boolean listenSegment(CSegment aSegment) throws CCommException {
    	
    	// Logs only when the manager, its context and the terminal session are all present; the
    	// segment always reaches super either way.
    	if ((pX3ResourcesMgr != null) &&
    	    (pX3ResourcesMgr.getCtx() != null) &&
    	    (pX3ResourcesMgr.getCtx().getSessTerminal() != null)) {
    		//log
    		CTermSessTerminal wTermSess = pX3ResourcesMgr.getCtx().getSessTerminal();
    		wTermSess.logActFinest("listenSegment", String.format("listen node %s",aSegment));
    		
    	}
    	return super.listenSegment(aSegment);
    }
   
    
    /**
     * Rend le gestionnaire des ressources X3
     **/
    public CTermX3ResourcesMgr getX3ResourcesMgr() {
        return pX3ResourcesMgr;
    }
    
    /**
     * Init Configuration
     * 	- Connexion
     * 	- Message d'attente liste à gauche
     *  - Touche arret liste à gauche
     * Appelé à chaque connexion X3
     **/
    public void initConfig() {
        
        // Runs on every X3 connection, so the stop key and hold messages always reflect the
        // current config and screen width.
        if (traceOn()) traceBeginStep("Set configuration");
        
        try {
        	pStopLeftListKey = getSessionCtx().getConfig().getDispLeftListStopKey();
 			int wCols = getSessionCtx().getWindowsMgr().getNbScreenCols();
        	String wMsg1 = getSessionCtx().getResources().getUserMsg("win.splash.leftlist1");
        	String wMsg2 = getSessionCtx().getResources().getUserMsg("win.splash.leftlist2");
			// A missing message becomes ""; a present one is adjusted to the screen column count
			// with spaces, so it fills the whole line.
			wMsg1 = (wMsg1 == null ? "" : CXStringUtils.strAdjustLeft(wMsg1, wCols, ' '));
			wMsg2 = (wMsg2 == null ? "" : CXStringUtils.strAdjustLeft(wMsg2, wCols, ' '));
			short wAttrib = getSessionCtx().vtGetConfig().getDispAttrWaitX3Reply();
			pLeftListHoldMsg = CTermScrnOutputBuffer.getConnexionHold(wMsg1,wMsg2, wAttrib);            
            pX3CnxHoldMsg = CTermScrnOutputBuffer.getConnexionHold("*", wAttrib);            
            
        } catch (Exception e) {
            if (traceOn()) traceWrite("Error reading configuration", e);
            pLeftListHoldMsg = null;
            pX3CnxHoldMsg = null;
            pStopLeftListKey = KEY_STOP_LEFTLIST;
        }

        if (traceOn()) {
            traceWrite("StopLeftListKey=" + pStopLeftListKey);  
            traceWrite("X3CnxHoldMsg=" + pX3CnxHoldMsg);                     
            traceWrite("X3LeftListHoldMsg=" + pLeftListHoldMsg);            
            traceEndStep();
        }
    }

    
    /**
     * Ajoute la touche d'arret du chargement de la liste a gauche
     **/
    public void leftListAddEvtHandler() {
        this.getEvtCnxListener().handlerAdd(pStopLeftListKey, this);
    }

    
    /**
     * Initialise la cloture de la liste a gauche - Reset
     **/
    public synchronized void leftListLoadStopReset() {
        // The stop flag is synchronized because the key handler sets it while the left-list loader
        // reads it.
        pLeftListStopLoad = false; 
    }
    
    /**
     * Initialise la cloture de la liste a gauche par l'utilisateur
     **/
    public synchronized void leftListLoadStopSet() {
        if (traceOn()) traceWrite("X3LeftList - Set stop loading by user");
        pLeftListStopLoad = true; 
    }
    
    /**
     * Retire la touche d'arret du chargement de la liste a gauche 
     **/    
    public void leftListRemoveEvtHandler() {
        this.getEvtCnxListener().handlerRemove(pStopLeftListKey, this);
    }
    
    /**
     * A t'on stoppe le chargement de la liste a gauche via la touche? 
     **/
    public synchronized boolean leftListStopLoad() {
        return pLeftListStopLoad;
    }    
    
    /**
     * Force le stop ou le continue pour le chargement de la liste a gauche
     **/
    public boolean mustLoadingContinue(CStructIst aLeftListIst) {        
        // Loading goes on until the user presses the stop key; the list structure is not
        // consulted.
        return !leftListStopLoad();
    }
    
    /**
     * Ecrit une chaine vers le terminal
     **/
    public void sendVTString(String aString) {
        // Errors while writing to the terminal are swallowed, so a failed hold message never
        // interrupts the X3 request.
        try {            
            getSessionCtx().getConnectionMgr().sendString(aString);
        } catch (Exception e) {
        }
    }    
    
   /**
    * Cree une reponse et connexion
    */
    @Override
    public IIxvodexRequest setActiveRequest(IAdapiRequest aRequest) {
    	// Requests with action id 1075 get no hold screen and no x3BeginX3Call; a null request
    	// goes straight to super.
    	if (aRequest != null && 
    		aRequest.getActionId() != ACT_END) {
           	
    		//Hold Center Screen
        	sendVTString(pX3CnxHoldMsg);
        	
    		//Action on WinMgr
    		pWinMgr.x3BeginX3Call(aRequest.getActionId());
    	}
        return super.setActiveRequest(aRequest);
    }

	/**
     * Recherche un message syncrhone (Voice)
     * @param aMessage
     */
	@Override
	public void showSynchronousMess(CAdapiMessage aMessage) {
		// Only messages of type 25 with non-empty text become voice events; everything else is
		// dropped.
		if (aMessage != null && 
			aMessage.getTyp() == 25) {

			String wMsg = aMessage.getMess();
			if (wMsg != null && wMsg.length() != 0) {
				
				if (traceOn()) traceBeginStep("Received voice message");
				
				//On lance un evenement non strategique
				pWinMgr.getCtx().getEventsMgr().pushEvent(
						CTermEventSess.getVoiceMsgEvent(wMsg));
				 
				if (traceOn()) traceEndStep();
			}
			
		}

	}

    
    /**
     * La liste a gauche est initialisee
     **/
    public void startLoading(CStructIst aLeftListIst) {
        
        if (traceOn()) traceWrite("X3LeftList - StartLoad");        
        
        // Shows the hold message and registers the stop key before the flag is reset for this
        // load.
        sendVTString(pLeftListHoldMsg);
        leftListAddEvtHandler();
        leftListLoadStopReset();
    }
    
    /**
     * La liste a stoppee son chargement
     **/
    public void stopLoading(CStructIst aLeftListIst) {
        
        // ByUser is traced before the reset below clears it.
        if (traceOn()) traceWrite("X3LeftList - StopLoad - ByUser=" + leftListStopLoad());        
        
        leftListRemoveEvtHandler();
        // Removes the stop key and clears the flag so the next load starts from "continue".
        leftListLoadStopReset();
    }
    
    /**
     * Le gestionnaire est notifie de l'arret de la LeftList
     */
    @Override
    public boolean termWinEvtHandler(int aUserKey) throws Exception  {
        // Any key routed here stops the load; aUserKey is not checked. Returning true reports the
        // key as handled.
        leftListLoadStopSet();
        return true;
    }
    
    /**
     * Send a BeginStep to the windows manager
     */
    public void traceBeginStep(String aStr) {
    	pWinMgr.traceBeginStep(aStr);
    }
    
    /**
     * Send EndStep to the windows manager
     */
    public void traceEndStep() {
    	pWinMgr.traceEndStep();
    }
    
    public boolean traceOn() {
    	return pWinMgr.traceOn();
    }
    
    /**
     * Send Trace Write to the windows manager
     */
    public void traceWrite(String aStr) {
    	pWinMgr.traceWrite(aStr);
    }
    
    /**
     * Send Trace Write to the windows manager
     */
    public void traceWrite(String aStr, Exception e) {
    	pWinMgr.traceWrite(aStr, e);
    }
    
}
