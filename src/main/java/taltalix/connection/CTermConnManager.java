package taltalix.connection;

import com.ixvodex.x3.comm.protocol.CConnServer;

import taltalix.common.CTermObject;
import taltalix.screens.CTermScrnOutputBuffer;

/**
 * 00 - La connection au client<br>
 */
public class CTermConnManager extends CTermConnSender {
	/** *********************** ATTRIBUTS ****************************/

	/** listener principal de la session (unique) */
	private CTermConnListener pConnListener = null;

	/** ******************** CONSTRUCTION**************** **/

	/**
	 * 10
	 * @param aFather
	 * @param aConnServer
	 * @throws Exception
	 */
	public CTermConnManager(CTermObject aFather, CConnServer aConnServer) throws Exception {
		super(aFather, aConnServer);
	}

	/**
	 * 20 - libere aussi le listener
	 */
	protected void clearReferences(){
		super.clearReferences();
		pConnListener = null;
	}
	
	/** ******** CLOSE ***********/

	/**
	 * 31 - fermeture ; rend le CConnServer si la socket reste ouverte, sinon null
	 */
	public CConnServer close(boolean aCloseSocket){
		if (traceOn()) {
			final String wMsg = "Close connection manager - CloseSocket[" + aCloseSocket + "]";
			traceBeginStep(wMsg);
			toConsole(wMsg);
		}
		// The parent closes first, while the context is still available to it.
		final CConnServer wConnServer = super.close(aCloseSocket);
		
		// Guarded because the context or its events manager may already be gone.
		if (null != getCtx() && null != getCtx().getEventsMgr()) getCtx().getEventsMgr().razEvtCnxListener();
		
		pConnListener = null;
		
		// Must run before clearReferences(): after that traceOn() is false and the step would
		// never be ended.
		if (traceOn()) traceEndStep();
		
		// From here getCtx() is null; checkSocket and the send methods can no longer be used on
		// this object.
		clearReferences();
		
		// A caller that keeps the socket open gets the CConnServer back to reuse; a closed socket
		// yields null.
		return aCloseSocket ? null : wConnServer;
	}

	/** ******** SEND MESSAGES ***********/

	/**
	 *  32 - test de validite de la socket, si un send est envoye.
	 * @return 
	 */
	public boolean checkSocket() {
		// A missing connection server short-circuits to false without being checked.
		final boolean wOk = getConnServer() != null && getConnServer().checkSocket(getVTConfig().getMiscCheckSocket());  
		getCtx().getITracer().trace(String.format("send null byte terminal =[%s]", getCtx().getSessTerminal().getSessionId()));
		// Runs whether or not the check passed, so a failed check still restarts the activity
		// timer.
		resetTimeActivity();
		return wOk;
	}

	/**
	 * 33
	 * @param aMessage
	 */
	public void sendSessionUserMessage(String aMessage) {
		if (checkSocket()) {
			CTermScrnOutputBuffer wBuf = new CTermScrnOutputBuffer();
			// A null message is sent as an empty session end; nothing is sent if the socket check
			// fails.
			if (aMessage != null) {
				wBuf.appendSessionEnd(aMessage);
			} else {
				wBuf.appendSessionEnd("");
			}
			sendString(wBuf.toString());
		}
	}
	
	/** *********************** LISTNER ********************************/

	/** 
	 * 41 - definition du listener de la connection en cours 
	 * @param aListener
	 */
	public void setConnListener(CTermConnListener aListener){
		// A null listener is ignored and the previous one is kept. One listener receives both
		// segments and exceptions.
		if (aListener != null) {
			pConnListener = aListener;
			getConnServer().pushSegmentListner(aListener);
			getConnServer().pushExceptionListner(aListener);
		}
	}

	/**
	 * 42 - Pour usage externe specifique
	 * @return
	 */
	public CTermConnSender getConnSender() {
		return this; 
	}
	
	/** *********************** SIZE ********************************/

	public long getReceivedSize() {
		// Returns 0 before a listener is set and after close.
		if (pConnListener == null) return 0;
		return pConnListener.getReceivedSize();
	}
	public String getReceivedSizeStr() {
		return String.valueOf(getReceivedSize());
	}
	public long getSentSize() {
		return super.getSentSize();
	}
	public String getSentSizeStr() {
		return String.valueOf(getSentSize());
	}
	
	/** *********************** ACTIVITY ********************************/

	/**
	 * 50 - Prendre la date la plus forte
	 */
	public long getTimeActivity() {
		long wListenerTime = (pConnListener == null) ? 0 : pConnListener.getTimeActivity(); 
		long wSenderTime = super.getTimeActivity();
		// Takes the later of the two timestamps; a missing listener counts as 0.
		return wSenderTime > wListenerTime ? wSenderTime : wListenerTime;
	}

	/**
	 * 52 - vrai si une activite a eu lieu dans la duree donnee
	 * @param aDuration duree en ms
	 */
	public boolean hasActivitySince(long aDuration) {
		// Strict comparison: activity 4000 ms ago with aDuration 5000 gives true, and exactly 5000
		// ms gives false.
		return System.currentTimeMillis() - getTimeActivity() <  aDuration;
	}

	/** 
	 * 54 - mise a zero des dates d'acces 
	 */
	public void resetActivity(){
		// Both sides are reset so that getTimeActivity() starts from the same point.
		if (pConnListener != null) pConnListener.resetTimeActivity();
		super.resetTimeActivity();
	}
	
	/** *********************** INFORMATIONS ********************************/

	public String getIPAddress() {
		return getConnServer().getInetAddress().getHostAddress();
	}
	
	/** *********************** VT ********************************/

	public void sendAskForVtReport() {
		sendString(CTermScrnOutputBuffer.vtConfigGetReportSeq());
	}

}
