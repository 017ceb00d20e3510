/*
 * Owns the connection between a terminal session and the server. It builds an adapi client on
 * demand, opens and closes it, and forwards functions and screen actions through it, wrapping each
 * server answer in a reply object for the manager. The resources manager is created once in the
 * constructor and handed to every adapi client built later. open must succeed before execFunction
 * or sendAction; those two report failures inside the returned reply instead of throwing, while
 * open throws if the client is already connected.
 */
package taltalix.x3;

import com.ixvodex.tracecli.CTraceCli;
import com.ixvodex.tracecli.ITracer;
import com.ixvodex.x3.comm.client.ixvodex.CIxvodexReply;
import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiClientConfig;
import com.ixvodex.x3.comm.client.ixvodex.adapi.CX3Reply;
import com.ixvodex.x3.comm.client.ixvodex.adapi.client.CAdapiClient;

import taltalix.common.CTermException;
import taltalix.common.CTermObject;

/**
 * Client Ixvodex connexion et requetes entre la session et le serveur
 * 
 **/
public class CTermX3Client extends CTermObject {
		    
	// Client Adapi 
    private CTermX3AdapiClient pAdapiClient = null;
    private ITracer pCliTracer = null;    
	private CTermX3Manager pX3Mgr = null;
	private CTermX3ResourcesMgr pX3ResourcesMgr;    
    
	/**
	 * Client X3
	 **/
    public CTermX3Client(CTermX3Manager aX3Manager) throws Exception {    	
    	super(aX3Manager, true);
    	
        if (traceOn()) traceBeginStep("NewCTermX3Client");
        
        pCliTracer = this.getCtx().traceCliGet();
        pX3Mgr = aX3Manager;        
        // pX3Mgr must be assigned before this call, since the resources manager is built from it.
        pX3ResourcesMgr = createX3ResourcesMgr();
        
        if (traceOn()) traceEndStep();
    }
    		        
    /**
     * Le client Ixvodex est-il connecte?
     **/
    public boolean isOpen() {
        // A client object can exist while disconnected, so both the reference and the live
        // connection are checked.
        return pAdapiClient != null && pAdapiClient.isServerConnected();
    }
    
    
    /**
     * Fermeture de la connexion X3
     **/
    public CTermX3ReplyIxvodex close() {
        if (traceOn()) traceBeginStep("Close");
        
        CTermX3ReplyIxvodex wRply = null;
        
        if (isOpen()) {
            if (traceOn()) traceWrite("Client is open");
            // Returns null when nothing was open; in both cases the reference is dropped, so the
            // next open builds a fresh adapi client.
            wRply = createReplyIxvodex(pAdapiClient.end());
            if (traceOn()) traceWrite("Client closed");            
        } else {
            if (traceOn()) traceWrite("Client is not open - Already closed");
        }
        
		pAdapiClient = null;
		if (traceOn()) traceEndStep();
        return wRply;
    }

    
    public CTermX3ReplyIxvodex open() throws Exception {
        if (traceOn()) traceBeginStep("Open");
        
        CTermX3ReplyIxvodex wRply = null;
        
        if (isOpen()) 
            throw new CTermException("Can't open ixvodex client. Client is already open.") ;
        
        // A client kept from an earlier open that lost its connection is reused; otherwise a new
        // one is built.
        if (pAdapiClient == null) {
        	pAdapiClient = createAdapiClient();
        }
        pAdapiClient.initConfig();
            
        // The supervisor reply is created first with order id 1, and its CX3Reply is passed to
        // open, which fills it with the connection result.
        wRply = createReplySupervisor(pAdapiClient, 1);
        pAdapiClient.open(pX3Mgr.getIxvodexContext(), (CX3Reply) wRply.getIxvodexReply());
        
        boolean wOK = wRply.isOk() && pAdapiClient.isServerConnected();
        // A failed open discards the client, so isOpen stays false and the next open starts from a
        // new one.
        if (!wOK) pAdapiClient = null;
        
        if (traceOn()) {
            traceWrite("Connect=" + wRply.isOk()); 
            traceEndStep();
        }
        return wRply;
    }
    
	/**
	 * execute une fonction - non liée à un terminal
	 **/
	public CTermX3ReplyIxvodex execFunction(String aFuncId) {
	  
	    if (traceOn()) traceBeginStep("ExecFunction [" + aFuncId + "]");
	    
		CTermX3ReplyIxvodex wRply = null;
		
		try {

   			if (!isOpen()) throw new CTermException("Ixvodex client is not open.");
   			
			wRply = createReplySupervisor(pAdapiClient.openX3Function(aFuncId, ""));
		
		} catch (Throwable aThrow) {
			
			getLog().logErr(this, "X3ExecFunc", aThrow);
			pX3Mgr.logActErr("X3ExecFunc","KO",aThrow);
			
			// Errors are reported through a reply built with order id -1 that carries the
			// throwable, so the caller checks isOk instead of catching.
			if (wRply == null) wRply = createReplyIxvodex(-1);
            wRply.setThrowable(aThrow, 
            		"Can't execute function - Id=" + aFuncId + "]");
		}
		
		if (traceOn()) {
		    traceWrite("ExecFunction=" + wRply.isOk());
		    traceEndStep();
		}
		
		return wRply; 
	}

	
	public CTermX3ReplyIxvodex sendAction(CTermX3Action aAct) {
		
		CTermX3ReplyIxvodex wRply = null;
		
        if (traceOn()) traceBeginStep("sendX3Action [" + 
            (aAct== null ? "NULL" : aAct.getIdStr() + "]"));
		
		try {
		    
	            // Thrown inside the try, so a null action or a closed connection ends up as a
	            // failed reply, not an exception.
	            if (aAct == null) throw new CTermException("Null X3 action.");

	            if (!isOpen()) throw new CTermException("Ixvodex client is not open.");

	            if (traceOn()) traceWrite(aAct.toString());
	            
	            wRply = createReplySupervisor(pAdapiClient.sendX3Action(aAct));
		  
		} catch (Throwable aThrow) {
		    
			getLog().logErr(this, "X3SendAct", aThrow);
			pX3Mgr.logActErr("X3SendAct","KO",aThrow);
			
			if (wRply == null) wRply = createReplyIxvodex(-1);
            wRply.setThrowable(aThrow, 
            		"Can't send action" +  (
           		  aAct != null ?  " - " + aAct.toString(): ""));
		}
		
		if (traceOn()) {
		    traceWrite("sendAction=" + wRply.isOk());
		    traceEndStep();
		}
		
		return wRply;
	}
	

    public void leftListLoadStop() {
        // Sets the stop flag that the adapi client checks while loading the left list; does
        // nothing when no client exists.
        if (pAdapiClient != null) pAdapiClient.leftListLoadStopSet();
    }
	
    public boolean hasX3Request() {             
        return pAdapiClient != null && pAdapiClient.hasActiveRequest(); 
    }
    
    public CTermX3AdapiClient getAdapiClient() {
    	return pAdapiClient;
    }
    
    @Override
    public void traceBeginStep(String aMsg) {
    	super.traceBeginStep("X3Client - " + aMsg);
    }
    
	private CTermX3ResourcesMgr createX3ResourcesMgr() throws Exception {
		return new CTermX3ResourcesMgr(pX3Mgr);
	}
	
	/**
	 * Rend le gestionnaire des ressources X3
	 **/
	CTermX3ResourcesMgr getX3ResourcesMgr() {
		return pX3ResourcesMgr;
	}
		
	private CTermX3AdapiClient createAdapiClient() throws Exception {

	    if (traceOn()) traceBeginStep("Create ixvodex client");
	    
        CTraceCli wTraceCli = getCtx().traceCliGet();

        CAdapiClientConfig wCfg = getAdapiConfig();
        // The session weight is set on the config before the client is built from it.
        wCfg.setSessionWeight(31);

        if (traceOn()) {
                traceWrite("Ixvodex config");
                traceWrite(wCfg.toStringDescrFull("\r\n"));
        }
	    
	    CTermX3AdapiClient wCli = 
	        new CTermX3AdapiClient(getCtx().getWindowsMgr(),
	        					   wTraceCli, 
	        					   wCfg,
	        					   getX3ResourcesMgr());
	    
	    // The application id comes from the manager's context and is set together with the session
	    // language from the same config.
	    String wAdapiApplicationId = pX3Mgr.getIxvodexContext().getX3Application().getAdapiApplicationId();
	    wCli.setAdapiApplicationID(wAdapiApplicationId, wCfg.getSessionLang());
	    
	    if (traceOn()) {
	        traceWrite(wCli.toStringDescrFull());
	        traceEndStep();
	    }
	    
	    return wCli;
	}
	
	
    private CTermX3ReplyIxvodex createReplyIxvodex(CIxvodexReply aReply) {
    	return new CTermX3ReplyIxvodex(pX3Mgr, aReply);
    }
    
    private CTermX3ReplyIxvodex createReplyIxvodex(int aOrderId) {    
        return new CTermX3ReplyIxvodex(pX3Mgr, pCliTracer, aOrderId);
    }

    private CTermX3ReplySupervisor createReplySupervisor(CX3Reply aReply) {
        return new CTermX3ReplySupervisor(pX3Mgr, aReply);
    }

    private CTermX3ReplySupervisor createReplySupervisor(CAdapiClient aCli, int aOrderId) {
        return new CTermX3ReplySupervisor(pX3Mgr, aCli, pCliTracer, aOrderId);
    }

    
}
