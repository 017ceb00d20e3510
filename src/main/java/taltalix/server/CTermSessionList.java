/*
 * Keeps terminal sessions in two concurrent maps. pMapSession holds every lookup key of a session:
 * its id, reconnect IP, reconnect term id and connected-session keys. pMapBySessionId holds each
 * session once under its id and backs size, getAll and isEmpty. addTermSession registers the first
 * keys, and the add...Connected methods add login keys later. removeSession drops the id entries
 * and the alias keys it derives, the aliases only while they still map to that session's id.
 */
package taltalix.server;

import com.ixvodex.tracecli.CTracerNull;
import com.ixvodex.tracecli.ITracer;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import taltalix.sessions.CTermSessTerminal;

public class CTermSessionList {

	
	/**
	 * Several keys may map to the same session here, so this map's size is not a session count.
	 */
	private ConcurrentHashMap<String,CTermSessTerminal> pMapSession = new ConcurrentHashMap<String,CTermSessTerminal>();
	/**
	 * One entry per session id; it is written and removed together with the id entry of
	 * pMapSession.
	 */
	private ConcurrentHashMap<String,CTermSessTerminal> pMapBySessionId = new ConcurrentHashMap<String,CTermSessTerminal>();

    private ITracer					 pTracer;
	
	public CTermSessionList(ITracer aTracer) {
	    pTracer = aTracer;
	}

	public CTermSessionList() {
	    this(CTracerNull.getInstance());

	}
	
    /**
     * Counted from the id map so a session registered under an IP and a term id as well still
     * counts once.
     */
    public int size() {
	    int wResult;
	    
	    wResult = pMapBySessionId.size();
	    
	    return wResult;
	  
	}
	
	/**
	 * Returns the map's live values view, so callers see later additions and removals while they
	 * iterate.
	 */
	public Collection<CTermSessTerminal> getAll() {
	    Collection<CTermSessTerminal> wResult;
	    
	    wResult = pMapBySessionId.values();
	    
	    return wResult;
	}
	
	public boolean isEmpty() {
	    boolean wResult;
	    
	    wResult = pMapBySessionId.isEmpty();
	    
	    return wResult;
	}
	
	/**
	 * Both maps are cleared so the key map never resolves a session the id map no longer lists.
	 */
	public void clear() {
	    pMapSession.clear();
	    pMapBySessionId.clear();
	}
	
	/**
	 * Resolves any key held in pMapSession: a session id, reconnect IP,
	 * terminal id or composite X3 user key.
	 */
	public CTermSessTerminal getSessionByKey(String aKey) {
	    // Calls the tracer directly, so this line is written whatever isTraceCallsOn returns.
	    CTermSessTerminal wResult;
	    pTracer.trace(String.format("getSession By id %s", aKey));
	    wResult = pMapSession.get(aKey);
	    
	    return wResult;
	}
	
	/**
	 * Returns its argument whether or not any key was found.
	 */
	public CTermSessTerminal removeSession(CTermSessTerminal aTermSession) {
	    String wKey;
	    CTermSessTerminal wSess;
	    
	    // The IP alias was added with putIfAbsent, so it may belong to another session; it is
	    // removed only when the stored session has the same id.
	    if(aTermSession.reconnectIPGet()!= null) {
    	    trace(String.format("remove session base on Ip  key=[%s] session=[%s]", aTermSession.reconnectIPGet(), aTermSession));
    	    wSess = pMapSession.get(aTermSession.reconnectIPGet());
    	    if(wSess != null && wSess.getSessionId().equals(aTermSession.getSessionId())) {
    	        pMapSession.remove(aTermSession.reconnectIPGet())    ;
    	    }
	    }
	    // An empty term id was never registered as a key by addTermSession, so it is skipped here
	    // too.
	    if(aTermSession.reconnectTermIDGet() != null && ! aTermSession.reconnectTermIDGet().isEmpty()) {
	        trace(String.format("remove session base on termId  key=[%s] session=[%s]", aTermSession.reconnectTermIDGet(), aTermSession));
	        wSess = pMapSession.get(aTermSession.reconnectTermIDGet());
	        if(wSess != null && wSess.getSessionId().equals(aTermSession.getSessionId())) {
	            pMapSession.remove(aTermSession.reconnectTermIDGet());
	        }
	        

	    }
        // The id keys are removed without an ownership check, since a session id maps only to its
        // own session.
        trace(String.format("remove session base on SessionId  key=[%s] session=[%s]", aTermSession.getSessionId(), aTermSession));
        pMapSession.remove(aTermSession.getSessionId());
	    pMapBySessionId.remove(aTermSession.getSessionId());
	    
	    wKey = null;
	   
	    // Unlike the plain term id above, only null is excluded here before deriving the connected
	    // key.
	    if(aTermSession.reconnectTermIDGet() != null) {
	        wKey = aTermSession.getConnectedSessionKey(aTermSession.reconnectTermIDGet());
	        wSess = pMapSession.get(wKey);
	        if(wSess != null && wSess.getSessionId().equals(aTermSession.getSessionId())) {
	            trace(String.format("remove connected session base on termId  key=[%s] session=[%s]", wKey, aTermSession));
	            pMapSession.remove(wKey);
	        }
	    }
	    
        // Runs even when no X3 user was connected; the remove happens only if the derived key maps
        // to this session.
        wKey = aTermSession.getConnectedSessionKey(aTermSession.reconnectX3UserGetKey());
        wSess = pMapSession.get(wKey);
        if(wSess != null && wSess.getSessionId().equals(aTermSession.getSessionId())) {
            trace(String.format("remove connected session base on X3User key=[%s] session=[%s]", wKey, aTermSession));
            pMapSession.remove(wKey);
        } 
	    return aTermSession;
	}
	
	/**
	 * A later session logging in with the same user, language, server and folder replaces the
	 * earlier one under this key.
	 */
	public void addX3UserSessionConnected(CTermSessTerminal aTermSession, String aUserCode, String aLang) {
	    String wKey;
	    String wHostName;
	    int wHostPort;
	    String wFolder;
       
        wHostName = aTermSession.getX3Mgr().getIxvodexContext().getServerHostname();
        wHostPort = aTermSession.getX3Mgr().getIxvodexContext().getServerPort();
        wFolder = aTermSession.getX3Mgr().getIxvodexContext().getX3Folder();
        // Example: user "U1", language "FRA", host "h", port 1801, folder "F" give the key
        // "U1-FRA-h-1801-F".
        wKey = aUserCode + "-" + aLang + "-" + wHostName + "-" + wHostPort + "-" + wFolder;
        trace(String.format("add connected session base on X3User  key=[%s] session=[%s]", wKey, aTermSession));
        pMapSession.put(wKey, aTermSession);
	  
	}
	
	/**
	 * Writes only when a tracer is set and call tracing is on.
	 */
	private void trace(String aMessage) {
	    if (pTracer != null && pTracer.isTraceCallsOn()) pTracer.trace(this, aMessage);
	}
	
	public void addTermIdSessionConnected(CTermSessTerminal aTermSession) {
        String wKey;
  
        if(aTermSession.reconnectTermIDGet() != null) {
           
            // Drops the plain term id key whichever session owns it, before the connected key is
            // stored.
            if(pMapSession.get(aTermSession.reconnectTermIDGet()) != null) {
                pMapSession.remove(aTermSession.reconnectTermIDGet());
            }
        }
        
        // put overwrites, so the latest session connected for this term id wins.
        wKey = aTermSession.getConnectedSessionKey(aTermSession.reconnectTermIDGet());
        trace(String.format("add connected session base on termId  key=[%s] session=[%s]", wKey, aTermSession));
        pMapSession.put(wKey, aTermSession);
        
	}
	/**
	 * Aliases go in with putIfAbsent, so when two sessions share an IP or term id the first
	 * registered keeps it.
	 */
	public void addTermSession(CTermSessTerminal aTermSession) {
	    
	    if(aTermSession.reconnectIPGet() != null && pMapSession.putIfAbsent(aTermSession.reconnectIPGet(), aTermSession) == null) {
	        trace(String.format("add session base on Ip  key=[%s] session=[%s]", aTermSession.reconnectIPGet(), aTermSession));
        }
	    if(aTermSession.reconnectTermIDGet() != null && ! aTermSession.reconnectTermIDGet().isEmpty()) {
  
	        if(pMapSession.putIfAbsent(aTermSession.reconnectTermIDGet(), aTermSession) == null) {
	            trace(String.format("add session base on Ip  key=[%s] session=[%s]", aTermSession.reconnectTermIDGet(), aTermSession));
	        }
	    }
	    trace(String.format("add session base on Id  key=[%s] session=[%s]", aTermSession.getSessionId(), aTermSession));
	    // A duplicate session id is ignored and leaves both maps unchanged, keeping them in step.
	    if(! pMapSession.containsKey(aTermSession.getSessionId())) {
	        pMapSession.put(aTermSession.getSessionId(), aTermSession);
	        pMapBySessionId.put(aTermSession.getSessionId(), aTermSession);
	    }
	}

}
