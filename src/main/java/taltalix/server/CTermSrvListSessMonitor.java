package taltalix.server;

import java.util.ArrayList;

import taltalix.sessions.CTermSessTerminal;

/**
 *			Gestion du thread surveillant les sessions
 *******************************************************************************
 */
public class CTermSrvListSessMonitor extends CTermSrvThread {
	
	/**
	 * Below Thread.NORM_PRIORITY (5); Java thread priorities must lie in 1..10.
	 */
	private static final int MONITOR_PRIORITY = 4;	// entre 1 et  10

	private CTermSrvListSess pListSessions = null;
	
	public CTermSrvListSessMonitor(CTermSrvManager aMgr) throws Exception {
		super(aMgr, "SrvSessMon");
		
		pListSessions = getSessMgr().getSessionList();
	
		long wSleepTime = aMgr.getTermConfig().getSessMonitorSleepTime();
		threadStart(wSleepTime, MONITOR_PRIORITY); 

		if (traceOn()) traceWrite("New thread [" + getId() + "] - SleepTime=[" + wSleepTime + " ms]");
	}

	 @Override
	    public void clearReferences() { 
	        super.clearReferences();

	        pListSessions = null;
	    }
	
	/**
	 * Order matters: status is logged first, then idle active sessions are asked to disconnect.
	 * Expired sessions are then collected under the list lock and destroyed afterwards outside it.
	 * Always returns false.
	 */
	@Override
	protected boolean threadLoop() throws Exception {
	    
	    ArrayList<CTermSessTerminal> wExpired;

		// Trace l'état de la liste des sessions
		pListSessions.logActListStatus(false);
		
		// Signale les sessions actives inactives depuis trop longtemps
		pListSessions.checkTimeoutActives();
		// recupere les sessions a supprimer
		wExpired = pListSessions.checkTimeoutDestroy();
		
		// detruit les sessions en attente de destruction
        destroySessions(wExpired);
            
		return false;
	}

	@Override
	public void threadRunEnd(boolean aOk) {
		super.threadRunEnd(aOk);
		// References are released once the loop ends, leaving pListSessions null.
		clearReferences();
	}
	
	/** Detruit toutes les sessions marquées pour destruction
	 * @param aSessions liste des sessions marquées, null si aucune
	 */
	private void destroySessions(ArrayList<CTermSessTerminal> aSessions) {
		// Accepts null, which the list's checkTimeoutDestroy returns when nothing expired.
		if (aSessions != null && aSessions.size() != 0){
			for (CTermSessTerminal wSess : aSessions) {				
				// detruit la session
				pListSessions.destroySession(wSess, "Timeout");
			}
		}
	
	}
}
