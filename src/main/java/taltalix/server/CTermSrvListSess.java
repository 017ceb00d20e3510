/*
 * Server-side registry of terminal sessions built on a CTermSessionList. It creates sessions with
 * counter-based ids, finds them by incoming IP, term id or X3 user key, and logs list status and
 * memory to the activity logger. The monitor thread calls logActListStatus, then
 * checkTimeoutActives, then checkTimeoutDestroy, and destroys what the last one returns. Most
 * compound reads and updates lock on the pAllSessions object; the underlying maps are concurrent,
 * so removeSession and toStringDescr work without that lock. Inactive active sessions get a
 * disconnect event, while sessions stuck in wait or pending states past their timeout are marked
 * wait-close and handed back for destruction.
 */
package taltalix.server;

import com.ixvodex.util.CXSortList;
import com.ixvodex.util.xml.CLDomElement;
import com.ixvodex.x3.comm.protocol.CConnServer;

import java.util.ArrayList;
import java.util.Iterator;

import taltalix.common.CTermContext;
import taltalix.sessions.CTermSessComparator;
import taltalix.sessions.CTermSessStatus;
import taltalix.sessions.CTermSessTerminal;
import taltalix.utils.CMiscUtils;

public class CTermSrvListSess extends CTermSrvObject {

	/**
	 * Identifier passed to the CTermSrvObject constructor for this list.
	 */
	public static final String	SESS_LIST_ID = "SList";

	/**
	 * Interval between periodic status logs: 1000 * 60 = 60000 ms.
	 */
	public static final long PERIOD_REFRESH_STATUS = 1000L * 60L ;

	/**
	 * Also used as the lock object for multi-step work on the session list.
	 */
	private CTermSessionList pAllSessions = null;
	
	/** Compteur servant a construire les identifiants de session */
	private int		pNumSessionId = 0;
	
	/** Timeout en ms d'une session pendante avant sa destruction. 0=>Jamais  */
	private long pTimeoutPendingSession;
	/** Timeout en ms d'inactivité d'une session active avant passage en mode pending (ou déconnexion si
	 * elle n'accepte pas le mode pending ) */
	private long pTimeoutSession;
	
	/** Timeout en ms maxi pour attendre fin de processing de la session avant fermeture de la connexion
	 * (Décompte à partir du passage dans un état d'attente ) */
	private long pTimeoutWaitStatus;

	/**
	 * Count logged last time and the earliest time of the next periodic log; logActListStatus
	 * reads and updates both under the list lock.
	 */
	private int         pLogStatusLastCount = 0;
	private long        pLogStatusTimer = 0L; 
	
	public CTermSrvListSess(CTermSrvManager aMgr) {
		super(aMgr, SESS_LIST_ID);

		pAllSessions = new CTermSessionList(getTracer());
		
		// The timeouts are read from the configuration once, here; changes made later are not
		// picked up by this instance.
		pTimeoutPendingSession = aMgr.getTermConfig().getSessionPendingTimeout();
		pTimeoutSession = aMgr.getTermConfig().getSessionTimeout();
		pTimeoutWaitStatus = aMgr.getTermConfig().getSessMonitorWaitTimeout();
		
		if (traceOn()) traceWrite("New SessionsList - TimeoutPendingSession[" + pTimeoutPendingSession 
				+ "] - TimeoutSession[" + pTimeoutSession 
				+ "] - TimeoutWaitStatus[" + pTimeoutWaitStatus + "]");
	}

	public CTermSessionList getAllSession() {
        return pAllSessions;
    }

   @Override
    public void clearReferences() {
	    super.clearReferences();
		// Empties both maps of the list, so no session stays reachable through this registry.
		if (pAllSessions != null) pAllSessions.clear();
	}

	public boolean isEmpty() {
		return pAllSessions.isEmpty();
	}

	public int getNbSessions() {
		return pAllSessions.size();
	}

	/** Retourne une copie triée de la liste actuelle */
	synchronized public CXSortList<CTermSessTerminal> getSortSessions() throws Exception {

		CXSortList<CTermSessTerminal> wResult = null;
		
		// The copy is filled under the list lock and returned, so callers can iterate it while
		// sessions come and go.
		synchronized (pAllSessions) {

			wResult = new CXSortList<CTermSessTerminal>(new CTermSessComparator<CTermSessTerminal>());

			for(CTermSessTerminal sess : pAllSessions.getAll()) {
				wResult.add(sess);
			}

		}

		return wResult;
	}

	/** Retourne la premiere session active trouvée
	 * @return null Si pas de session active
	 */
	public CTermSessTerminal getFirstActive() {

		CTermSessTerminal wResult = null;
		CTermSessTerminal wSess;

		// Map iteration order is not defined, so which active session is returned is arbitrary
		// when several are active.
		synchronized (pAllSessions) {

			Iterator<CTermSessTerminal> wIt = pAllSessions.getAll().iterator();

			while (wIt.hasNext() && wResult == null) {
				wSess = wIt.next();

				if (wSess.statusIsActive()) {
					wResult = wSess;
				}
			}
		}

		return wResult;
	}



	/** Tente de reconnecter sur une session pendante de même adresse IP
	 * 
	 *  @param aServerConn Connexion client à réconnecter
	 * 
	 *  @return Session réccupéré / null si rien
	 */
	public CTermSessTerminal tryReconnectSession(CConnServer aServerConn) throws Exception {

		String				wIncommingIP;
		CTermSessTerminal	wSess;

		wSess = null;

		synchronized (pAllSessions) {


			// The lookup uses only the host address, so any terminal behind the same IP can take
			// over a session registered under that IP.
			wIncommingIP = aServerConn.getInetAddress().getHostAddress();
			if (wIncommingIP != null && wIncommingIP.length() != 0) {

				wSess = sessionGetByIP(wIncommingIP); 
				
				// Session trouvé, est elle en attente de ce terminal ?
				if (wSess != null) {

					String wErrMsg = null;

					if (wSess.statusIsPending()) {
						// Session en attente
						if (traceOn()) traceWrite("tryReconnectSession - Session pending - Accept reconnexion");

					} else if (wSess.statusIsActive()) {
						if (traceOn()) traceWrite("tryReconnectSession - Session active - Accept reconnexion");

					} else {	// Session dans un état d'attente, reconnexion refusée
						// Any state other than pending or active is refused; the message carries
						// the wait timeout in seconds, e.g. 30000 ms gives "30".
						String wStatus = wSess.statusGetLabel();
						wErrMsg = getTermResources().getUserMsg("sess.reconnectip.failedstatus", 
								wStatus, String.valueOf(pTimeoutWaitStatus / 1000L));

						if (traceOn()) {
							traceWrite("tryReconnectSession - statusIsWaitPending or statusIsWaitActive - Do not accept connexion");
							traceWrite(wErrMsg);
						}
					}

					if (wErrMsg != null) {
						// Pas de reconnexion possible
						errPostReconnect(wErrMsg);
					} else {

						// Positionne l'evenement pour demander la reconnexion AVANT de relacher le verrouillage
						wSess.getEventsMgr().pushSessionReconnectEvent(aServerConn);
					}
				}
			}
		}

		// The found session is returned even when reconnection was refused, so a non-null result
		// does not by itself mean the reconnect event was pushed.
		return wSess;
	}

	public CTermSessTerminal createNewSession(CConnServer aServerConn) throws Exception {

		// Ids are "1", "2", ... from this instance's counter; addTermSession ignores the new
		// session if its id is already a key.
		String	wSessId = getNewSessionId();
		CTermSessTerminal	wResult = null;

		synchronized (pAllSessions) {
			wResult = CTermSessTerminal.newInstance(new CTermContext(getSessMgr(), wSessId), aServerConn);
			pAllSessions.addTermSession(wResult);

			if (traceOn()) traceWrite("createNewSession - Id[" + wSessId+"]\n" + toStringDescr());
		}

		return wResult;
	}

	public CTermSessTerminal sessionGetByTermId(String aTermID) {
		CTermSessTerminal wResult = null;
		
		synchronized (pAllSessions) {
			// The lookup goes through the shared key map, so a string equal to a session id or an
			// IP key would also resolve here.
			wResult = pAllSessions.getSessionByKey(aTermID);

			wResult = pAllSessions.getSessionByKey(aTermID);
			if (traceOn()) {
			    traceWrite("CheckTermId - TermID[" + aTermID + "Found[" + (wResult != null) + "]");

				String wMsg = "sessionGetByTermId - Incomming TermID[" + aTermID + "] - Found[" + (wResult != null) + "]" 
				+ (wResult == null ? "" : " - Status[" + wResult.statusGetLabel() + "]");
				traceWrite(wMsg);
				toConsole(wMsg);
			}
			// Every lookup is logged with OK or KO whether or not tracing is on.
			logActInfo("GetByTermId" ,aTermID + ';' + ((wResult == null) ? "KO" : "OK"));
		}

		return wResult;

	}
	   public CTermSessTerminal sessionGetByX3User(String aKey) {
	        CTermSessTerminal wResult = null;
	        
	        synchronized (pAllSessions) {
	            // Plain key lookup; the caller must pass the key exactly as it was stored.
	            wResult = pAllSessions.getSessionByKey(aKey);
	            if (traceOn()) {
	                String wMsg = "sessionGetByX3User - aKey[" + aKey + "] - Found[" + (wResult != null) + "]" 
	                + (wResult == null ? "" : " - Status[" + wResult.statusGetLabel() + "]");
	                traceWrite(wMsg);
	                toConsole(wMsg);
	            }
	            logActInfo("GetByX3User" ,aKey + ';' + ((wResult == null) ? "KO" : "OK"));
	        }

	        return wResult;

	    }
	  
	
	public void logActListStatus(boolean force) {
		
		StringBuilder	  wSB;
		int[] wCpt;

		synchronized (pAllSessions) {
		    // Logs when forced, when the count changed since the last log, or when sessions exist
		    // and the timer expired. Example: 3 sessions, last count 3, timer passed, so it logs;
		    // 0 sessions with an unchanged count log nothing.
		    if (pAllSessions != null && 
		            (force || pLogStatusLastCount != pAllSessions.size() 
		                  || ((pAllSessions.size() > 0) && (System.currentTimeMillis() > pLogStatusTimer)))) {
		            pLogStatusTimer = System.currentTimeMillis() + PERIOD_REFRESH_STATUS;
		            pLogStatusLastCount = pAllSessions.size();
		            
		            // Counters are indexed by each session's statusGetIndex, so the array must
		            // cover every status index.
		            wCpt = CTermSessStatus.getStatusArray();
		            for(CTermSessTerminal sess : pAllSessions.getAll()) {
		                if(sess!= null) {
		                    wCpt[sess.statusGetIndex()] = wCpt[sess.statusGetIndex()] + 1;
		                }
		            }
	                // Gives e.g. "NbSess(3);label(n);..." with one entry per status index.
	                wSB = new StringBuilder().append("NbSess").append('(').append(pLogStatusLastCount).append(')');

		            for(int i =0; i < wCpt.length; i++) {
		                wSB.append(';').append(CTermSessStatus.getStatusLabel(i)).append('(').append(wCpt[i]).append(')');
		            }

		            logActInfo("Status",wSB.toString());
		            
		            wSB = new StringBuilder();
	                // "%,d" adds grouping separators, e.g. 1048576 prints as 1,048,576 in an
	                // English locale.
	                String fmt = "%,d";
		            
		            wSB.append("free").append('(').append(String.format(fmt,Runtime.getRuntime().freeMemory())).append(')');
		            wSB.append(';').append("total").append('(').append(String.format(fmt,Runtime.getRuntime().totalMemory())).append(')');
		            wSB.append(';').append("max").append('(').append(String.format(fmt,Runtime.getRuntime().maxMemory())).append(')');
		            logActInfo("Memory",wSB.toString());
		        
		    }
		}
	}


	/** Vérifie tous les timeout de destruction des sessions
	 * @return Objet contenant la liste des sessions à détruire / null si rien
	 */
	public ArrayList<CTermSessTerminal> checkTimeoutDestroy() {

		ArrayList<CTermSessTerminal> wResult = null;
		long wTimeOut;
		long wElapsed;
		boolean wInWaitStatus;
		
		synchronized (pAllSessions) {

		    if(pAllSessions.size() != 0) {

                for(CTermSessTerminal wSess : pAllSessions.getAll()) {

                    wTimeOut = 0L;

                    // Wait states use the wait timeout, pending uses the pending timeout, and
                    // every other state keeps 0, which means no destroy timeout.
                    wInWaitStatus = wSess.statusIsWaitActive() || wSess.statusIsWaitPending() || wSess.statusIsWaitClose();
                    if (wInWaitStatus) { 
                        wTimeOut = pTimeoutWaitStatus;

                    } else if (wSess.statusIsPending()) {
                        wTimeOut = pTimeoutPendingSession;

                    }

                    if (wTimeOut != 0L) {

                        // Age is measured from the last status change, not from the last activity.
                        wElapsed = System.currentTimeMillis() - wSess.statusGetTime();
                        
                        // Example: pending timeout 600000 ms and status set 700000 ms ago, so
                        // 700000 > 600000 and the session is marked and collected.
                        if (wElapsed > wTimeOut) {	// timeout arrivé

                            if (traceOn()) traceWrite("CheckTimeoutDestroy - Session [" + wSess.getSessionId() + "] - Status[" + wSess.statusGetLabel() 
                            + "] - Destroy timeout detected - Timeout[" + wTimeOut + "]");

                            // Marque la session en attente de fermeture
                            wSess.statusSetWaitClose();
                            // The list is created only on the first expiry, so null means nothing
                            // expired.
                            if (wResult == null) wResult = new ArrayList<CTermSessTerminal>();
 
                            wSess.logActInfo("TimeoutDestroy", wInWaitStatus ? "Close active session" : "Close pending session" );
                            wResult.add(wSess);
                        }
                    }
                }
		    }
		}
		

		// Retourne la liste des éléments à détruire (mais non detruit)
		if (wResult != null) logActListStatus(true);

		// Sessions are only marked here; the caller destroys them after the lock is released.
		return wResult;
	}

	/** Vérifie qu'il n'y a pas de session avec activité trop ancienne 
	 * @return Indique si des sessions ont été modifiées/detruite
	 */
	public boolean  checkTimeoutActives() { 
	    boolean wProcessed = false;
	
	    synchronized (pAllSessions) {

	        if(pAllSessions.size() != 0) {
	       
	            for(CTermSessTerminal wSess : pAllSessions.getAll()) {

	                
	                // Only active sessions with a connection manager are checked; the others are
	                // left to checkTimeoutDestroy.
	                if (wSess.statusIsActive()) {
	                                     
	                    if(wSess.getConnectionMgr() != null ) {
	                        if (! wSess.getConnectionMgr().hasActivitySince(pTimeoutSession)) {
	                            
	                            if (traceOn()) traceWrite("checkTimeoutActives - Session [" + wSess.getSessionId() + "] - Status[" + wSess.statusGetLabel() 
	                                    + "] - Inactivity timeout detected - Timeout[" + pTimeoutSession + "]");

	                            String wMsg = null;

	                            // The result decides the message and log label: wait for
	                            // reconnection if pending mode was enabled, close otherwise.
	                            boolean pending = wSess.reconnectSetPendingEnabled();

	                            if (pending) {                                
	                                wMsg = wSess.getCtx().getResources().getUserMsg("sess.pendingtimeout");
	                            } else {
	                                wMsg = wSess.getCtx().getResources().getUserMsg("sess.closetimeout");
	                            }
	                            wSess.logActInfo("TimeoutDetected", pending ? "Ask wait for reconnection" : "Ask close session");
	                            // Only an event is pushed here; the status change is left to
	                            // whoever handles the event.
	                            wSess.getCtx().getEventsMgr().pushSessionDisconnectEvent(wMsg);
	                            wProcessed = true;
	                        }
	                    }
	                }


	           }
	        }
	    }
        // A forced status log is written only when at least one session was flagged.
        if (wProcessed) logActListStatus(true);

        return wProcessed;
	}
	/** Enlève une session de la liste 
	 * 
	 * @param aSess session à enlever
	 */
	public void	removeSession(CTermSessTerminal aSess) {

		// Runs without the list lock; the concurrent maps handle the individual removals. The
		// returned value is aSess itself.
		CTermSessTerminal wSess = pAllSessions.removeSession(aSess);
		if (wSess != null) {
		    wSess.logActInfo("Remove", "Remove from list");
		}
		if (traceOn()) {

			String wMsg = "removeSession - Id[" + aSess.getSessionId() + "] - Found[" + (wSess != null) + "]" + toStringDescr();
			traceWrite(wMsg);
			toConsole(wMsg);
		}

	}

	public void destroySession(CTermSessTerminal aSess, String why) {
        // A null session is ignored; the reason string is passed on to destroy.
        if (aSess != null) aSess.destroy(why);
	}



	/** Détruit toutes les sessions
	 */
	public int destroyAllSessions() {

		CTermSessTerminal wSess;
		int wCount = 0;

		logActInfo("KillAllSes" ,"");
	    
		if (traceOn()) {
			String wMsg = "DestroyAllSessions begin - " + " "+ toStringDescr();
			traceWrite(wMsg);
			toConsole(wMsg);
		}

		synchronized (pAllSessions) {


		    // Iterates a snapshot, not the live values view, so sessions changing while they are
		    // destroyed do not affect the loop.
		    ArrayList<CTermSessTerminal> sessToDestroy = new ArrayList<CTermSessTerminal>(pAllSessions.getAll());
			    
			for (Iterator<CTermSessTerminal> iterator = sessToDestroy.iterator(); iterator.hasNext();) {

				wSess = iterator.next();

				// Counted before destroy, so failed destructions are included in the returned
				// count.
				wCount++;
				try {
					destroySession(wSess , "Stop tomcat");
					
				} catch (Exception e) {

					// A session that closed itself meanwhile has no context left: its kept number is used.
					String wMsg = "DestroyAllSessions error - SessId[" + wSess.getSessionNum() + "]";
					getLogger().logErr(this, wMsg, e);
					if (traceOn()) traceWrite(wMsg + " - Msg[" + e.getMessage() + "]");					
				}
			}

		}

		if (traceOn()) {

			String wMsg = "DestroyAllSessions end - Count[" + wCount + "] - " + toStringDescr();
			traceWrite(wMsg);
			toConsole(wMsg);
		}

		return wCount;

	}

	public CLDomElement addDescrInDom(CLDomElement aNodeParent) {
		// The size is read before the lock is taken, so it can differ from the number of session
		// nodes added below.
		aNodeParent.setAttribute("size", String.valueOf(pAllSessions.size()));

		synchronized (pAllSessions) {
		   for(CTermSessTerminal wSess : pAllSessions.getAll()) { 
				wSess.addDescrInDom(aNodeParent);
			}
		}


		return aNodeParent;
	}

	public String toStringDescr() {

		String wResult;
		int wNbActive;
		int wNbWaitActive;
		int wNbPending;
		int wNbWaitPending;
		int wNbWaitClose;
		int wNbClose;
		CTermSessTerminal wSess;

		// Each session is counted under the first status that matches in this order; a session
		// matching none is counted only in the total.
		wNbActive = 0;
		wNbWaitActive = 0;
		wNbPending = 0;
		wNbWaitPending = 0;
		wNbClose = 0;
		wNbWaitClose = 0;

		// Iterates the live view without the list lock, so the counts are a snapshot that may mix
		// states.
		Iterator<CTermSessTerminal> wIt =  pAllSessions.getAll().iterator();
		while (wIt.hasNext()) {
			wSess = wIt.next();
			if (wSess.statusIsActive()) {
				wNbActive++;
			} else if (wSess.statusIsWaitActive()) {
				wNbWaitActive++;
			} else if (wSess.statusIsPending()) {
				wNbPending++;
			} else if (wSess.statusIsWaitPending()) {
				wNbWaitPending++;
			} else if (wSess.statusIsClose()) {
				wNbClose++;
			} else if (wSess.statusIsWaitClose()) {
				wNbWaitClose++;
			}
		}


		// Example: 2 active and 1 pending give "NBSessions[3] - Active[2] - WaitActive[0] -
		// Pending[1] - WaitPending[[0] - WaitClose[0] - Close[0]".
		wResult = "NBSessions[" + pAllSessions.size() + "] - Active[" + wNbActive + "] - WaitActive[" + wNbWaitActive 
				+ "] - Pending[" + wNbPending + "] - WaitPending[" 
				+ "[" + wNbWaitPending + "] - WaitClose[" + wNbWaitClose + "]"
				+ " - Close[" + wNbClose + "]";

		return wResult;
	}

	/** Accès a la session par son ip
	 *
	 * @param aIncommingIP adresse ip seul à comparer
	 */
	private CTermSessTerminal	sessionGetByIP(String aIncommingIP) {

		CTermSessTerminal wResult = null;

		// tryReconnectSession calls this while holding the list lock; the IP is matched as an
		// exact key.
		wResult = pAllSessions.getSessionByKey(aIncommingIP);


		if (traceOn()) {
		    String wMsg = "tryReconnectSession - Incomming IP[" + aIncommingIP + "] - Found[" + (wResult != null) + "]" + (wResult == null ? "" :
	        " - Status[" + wResult.statusGetLabel() + "]");
		    traceWrite(wMsg);
		    toConsole(wMsg);
		}
		logActInfo("GetByIP" ,aIncommingIP + ';' + ((wResult == null) ? "KO" : "OK"));
		

		return wResult;
	}

	
	/** Construit un nouvel identifiant de session */
	private String	getNewSessionId() {

		// Pre-increment, so the first id of an instance is "1" and ids restart when a new list is
		// built.
		pNumSessionId++;

		return String.valueOf(pNumSessionId);
	}

	public void logActInfo(String method, String line) {
	    
	    // Nothing is written when the session manager has no activity logger; the method name is
	    // passed to str2Log along with the line.
	    if (getSessMgr().hasActivityLogger()) {
	        getSessMgr().getActivityLogger().logInfo(this, "SrvMon",CMiscUtils.str2Log(line,  new StringBuilder().append(method)));
	    }
	}
	
	
}
