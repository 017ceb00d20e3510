// Replacement of an outside library that cannot be had here: one accepted TCP connection, read in its own thread.
package com.ixvodex.x3.comm.protocol;

import com.ixvodex.tracecli.ITracer;
import com.ixvodex.x3.comm.util.CCommException;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A connection accepted by a {@link CConnDeamon}. Once {@link #startConn()} is called, a thread
 * reads the socket and gives each read to the segment listeners, the last pushed first, until one
 * takes it. The end of the stream, a read failure or a listener's {@link CCommException} closes
 * the connection and goes to the exception listeners. The connection outlives its listeners: they
 * can be cleared and others pushed, the reading thread going on.
 */
public class CConnServer implements Runnable {

	private static final int READ_SIZE = 4096;

	private final Socket pSocket;
	private ITracer pTracer;
	private final List<ISegmentListner> pSegmentListners = new CopyOnWriteArrayList<>();
	private final List<IExceptionListner> pExceptionListners = new CopyOnWriteArrayList<>();
	private Thread pThread = null;
	private volatile boolean pClosed = false;

	public CConnServer(ITracer aTracer, Socket aSocket) {
		pTracer = aTracer;
		pSocket = aSocket;
	}

	public ITracer getTracer() {
		return pTracer;
	}

	public void setTracer(ITracer aTracer) {
		pTracer = aTracer;
	}

	public InetAddress getInetAddress() {
		return pSocket.getInetAddress();
	}

	public void setLinger(boolean aOn, int aSeconds) throws SocketException {
		pSocket.setSoLinger(aOn, aSeconds);
	}

	public StringBuilder addDescrInSB(StringBuilder aSB) {
		return aSB.append(" Ip[").append(pSocket.getInetAddress().getHostAddress())
				.append("] Port[").append(pSocket.getPort())
				.append("] Closed[").append(pClosed).append(']');
	}

	/** ******** LISTENERS ***********/

	public void pushSegmentListner(ISegmentListner aListner) {
		pSegmentListners.add(aListner);
	}

	public void pushExceptionListner(IExceptionListner aListner) {
		pExceptionListners.add(aListner);
	}

	/**
	 * Drops every listener, e.g. before the connection is handed to another session.
	 */
	public void clearListners() {
		pSegmentListners.clear();
		pExceptionListners.clear();
	}

	/** ******** READ ***********/

	/**
	 * Starts the reading thread; later calls do nothing.
	 */
	public synchronized void startConn() {
		if (pThread == null) {
			pThread = new Thread(this, "CConnServer-" + pSocket.getInetAddress().getHostAddress() + ":" + pSocket.getPort());
			pThread.setDaemon(true);
			pThread.start();
		}
	}

	@Override
	public void run() {
		Exception wError = null;
		try {
			InputStream wIn = pSocket.getInputStream();
			byte[] wBuf = new byte[READ_SIZE];
			int wLen;
			while ((wLen = wIn.read(wBuf)) != -1) {
				if (wLen > 0) {
					dispatchSegment(new CSegment(pTracer, Arrays.copyOf(wBuf, wLen)));
				}
			}
			wError = new CCommException("Connection closed by the peer");
		} catch (Exception e) {
			wError = e;
		}
		// A close asked by the owner is not reported.
		boolean wReport = !pClosed;
		close();
		if (wReport) {
			trace("Connection ended - " + wError);
			for (IExceptionListner wListner : pExceptionListners) {
				wListner.listenException(wError);
			}
		}
	}

	private void dispatchSegment(CSegment aSegment) throws CCommException {
		for (int i = pSegmentListners.size() - 1; i >= 0; i--) {
			if (pSegmentListners.get(i).listenSegment(aSegment)) {
				return;
			}
		}
	}

	/** ******** WRITE ***********/

	public void writeSegment(CSegmentFlow aSegment) throws IOException {
		write(aSegment.getBytes());
	}

	private synchronized void write(byte[] aBytes) throws IOException {
		pSocket.getOutputStream().write(aBytes);
		pSocket.getOutputStream().flush();
	}

	/**
	 * @param aSendNullByte also writes a null byte, so that a connection dropped by the peer is
	 * found out.
	 * @return false when the connection is closed or the write fails.
	 */
	public boolean checkSocket(boolean aSendNullByte) {
		if (pClosed || pSocket.isClosed()) {
			return false;
		}
		if (aSendNullByte) {
			try {
				write(new byte[] { 0 });
			} catch (IOException e) {
				return false;
			}
		}
		return true;
	}

	/** ******** CLOSE ***********/

	public void close() {
		pClosed = true;
		try {
			pSocket.close();
		} catch (IOException e) {
			trace("Close failed - " + e);
		}
	}

	private void trace(String aMsg) {
		if (pTracer != null && pTracer.isTraceCallsOn()) {
			pTracer.trace(addDescrInSB(new StringBuilder("CConnServer ").append(aMsg)).toString());
		}
	}
}
