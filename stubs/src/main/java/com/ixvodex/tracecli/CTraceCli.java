// Replacement of an outside library that cannot be had here: the trace client (no trace server here: lines go to standard error).
package com.ixvodex.tracecli;

import com.ixvodex.util.CException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Trace client of an application: on or off, a default level, a default connection (host and
 * port, kept for display) and chanels created by {@link #newChanel(boolean, String, int)}.
 * Level 0 means off. Lines are written on standard error.
 */
public class CTraceCli implements ITracer {

	private final String pAppli;
	private final List<CTraceChanel> pChanels = new ArrayList<CTraceChanel>();
	private boolean pConnOpened = false;
	private String pDefHost;
	private int pDefPort;
	private String pInstanceId = "";
	private int pLevel = 0;
	private boolean pTraceOn;

	/**
	 * A chanel: writes while it is open, its level is not 0 and its client is on.
	 */
	private class CTraceChanel implements ITracer {
		private final String pName;
		private int pChanelLevel;
		private boolean pOpen;

		CTraceChanel(boolean aOpen, String aName, int aLevel) {
			pOpen = aOpen;
			pName = aName;
			pChanelLevel = aLevel;
		}

		public boolean isTraceCallsOn() {
			return pOpen && pChanelLevel > 0 && pTraceOn;
		}

		public void trace(Object aWho, String aText, Throwable e) {
			if (isTraceCallsOn()) write(pName, aWho, aText, e);
		}
	}

	/**
	 * @param aAppli name of the application, written on each line of the client itself.
	 * @param aTraceOn true: the client starts on.
	 * @param aHost host of the default connection.
	 * @param aPort port of the default connection.
	 */
	public CTraceCli(String aAppli, boolean aTraceOn, String aHost, int aPort) {
		pAppli = aAppli;
		pTraceOn = aTraceOn;
		pDefHost = aHost;
		pDefPort = aPort;
	}

	public synchronized void closeAllChanels() {
		for (CTraceChanel wChanel : pChanels) wChanel.pOpen = false;
	}

	public void closeDefaultConn() {
		pConnOpened = false;
	}

	/**
	 * Closes and forgets every chanel.
	 */
	public synchronized void destroyAllChanels() {
		closeAllChanels();
		pChanels.clear();
	}

	public String getDefaultHost() {
		return pDefHost;
	}

	public int getDefaultPort() {
		return pDefPort;
	}

	public int getLevel() {
		return pLevel;
	}

	public boolean hasConnOpened() {
		return pConnOpened;
	}

	public boolean isTraceCallsOn() {
		return pTraceOn && pLevel > 0;
	}

	public boolean isTraceOn() {
		return pTraceOn;
	}

	/**
	 * @return a new chanel, open or not, with its level.
	 */
	public synchronized ITracer newChanel(boolean aOpen, String aName, int aLevel) {
		CTraceChanel wChanel = new CTraceChanel(aOpen, aName, aLevel);
		pChanels.add(wChanel);
		return wChanel;
	}

	/**
	 * Opens every chanel at the default level.
	 */
	public synchronized void openAllChanels() {
		for (CTraceChanel wChanel : pChanels) {
			wChanel.pOpen = true;
			wChanel.pChanelLevel = pLevel;
		}
	}

	public void openDefaultConn() {
		pConnOpened = true;
	}

	public void setDefaultConn(String aHost, int aPort) {
		pDefHost = aHost;
		pDefPort = aPort;
	}

	public void setDefaultLevel(int aLevel) {
		pLevel = aLevel;
	}

	public void setInstanceId(String aInstanceId) {
		pInstanceId = aInstanceId;
	}

	public void setTraceOn(boolean aTraceOn) {
		pTraceOn = aTraceOn;
	}

	public void trace(Object aWho, String aText, Throwable e) {
		if (isTraceCallsOn()) write(pAppli, aWho, aText, e);
	}

	/**
	 * Writes "time instance chanel class text" and the stack of e, if any.
	 */
	private void write(String aChanel, Object aWho, String aText, Throwable e) {
		StringBuilder wSB = new StringBuilder(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()));
		wSB.append(' ').append(pInstanceId).append(' ').append(aChanel);
		if (aWho != null) wSB.append(' ').append(aWho.getClass().getSimpleName());
		wSB.append(' ').append(aText);
		if (e != null) wSB.append(System.lineSeparator()).append(CException.eInString(e));
		System.err.println(wSB);
	}
}
