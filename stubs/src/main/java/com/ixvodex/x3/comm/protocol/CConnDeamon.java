// Replacement of an outside library that cannot be had here: a TCP daemon that accepts connections in its own thread.
package com.ixvodex.x3.comm.protocol;

import com.ixvodex.tracecli.ITracer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listens on a port and gives each accepted connection, as a {@link CConnServer}, to the accept
 * listeners. A listener that throws refuses the connection, which is then closed. Once locked,
 * the daemon closes every new connection at once; {@link #end()} stops listening.
 */
public class CConnDeamon implements Runnable {

	private final ITracer pTracer;
	private final String pName;
	private final List<IAcceptListner> pAcceptListners = new CopyOnWriteArrayList<>();
	private ServerSocket pServerSocket = null;
	private volatile boolean pLocked = false;

	public CConnDeamon(ITracer aTracer, String aName) {
		pTracer = aTracer;
		pName = aName;
	}

	public void addAcceptListner(IAcceptListner aListner) {
		pAcceptListners.add(aListner);
	}

	/**
	 * Opens the port, on every address of the host, and starts the accepting thread.
	 */
	public void startServer(int aPort) throws IOException {
		pServerSocket = new ServerSocket();
		pServerSocket.setReuseAddress(true);
		pServerSocket.bind(new InetSocketAddress(aPort));
		trace("Listening on port " + aPort);
		new Thread(this, pName + "-" + aPort).start();
	}

	/** Refuses the connections from now on. */
	public void lock() {
		pLocked = true;
	}

	/** Stops listening; the connections already accepted are left to their owners. */
	public void end() {
		pLocked = true;
		try {
			if (pServerSocket != null) pServerSocket.close();
		} catch (IOException e) {
			trace("Close failed - " + e);
		}
	}

	@Override
	public void run() {
		while (!pServerSocket.isClosed()) {
			Socket wSocket;
			try {
				wSocket = pServerSocket.accept();
			} catch (IOException e) {
				if (!pServerSocket.isClosed()) trace("Accept failed - " + e);
				continue;
			}
			CConnServer wConn = new CConnServer(pTracer, wSocket);
			if (pLocked) {
				trace("Locked - Connection refused");
				wConn.close();
				continue;
			}
			try {
				for (IAcceptListner wListner : pAcceptListners) {
					wListner.listenAcceptConn(wConn);
				}
			} catch (Throwable e) {
				trace("Connection refused - " + e);
				wConn.close();
			}
		}
		trace("Ended");
	}

	private void trace(String aMsg) {
		if (pTracer != null && pTracer.isTraceCallsOn()) {
			pTracer.trace("CConnDeamon " + pName + " - " + aMsg);
		}
	}
}
