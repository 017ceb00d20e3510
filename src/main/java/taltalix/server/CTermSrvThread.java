/*
 * Runs the subclass's threadLoop on a daemon thread that the constructor creates but only
 * threadStart starts, sleeping the set delay between passes. The volatile flag pThreadContinue is
 * the shared stop signal: run clears it when a pass returns true, and threadEnd clears it from
 * another thread. Any throwable ends the loop; either way, threadRunEnd is called last on the
 * thread, with false after an exception.
 */
package taltalix.server;

/**
 * Server-wide object running threadLoop() on its own daemon thread until it returns true or
 * threadEnd() is called: the server side's counterpart of CTermSessThread.
 */
public abstract class CTermSrvThread extends CTermSrvObject implements Runnable {

	private static final long THREAD_JOIN_TIMEOUT = 5000; // 5 s

	/**
	 * Volatile so that the loop sees a stop requested from another thread.
	 */
	private volatile boolean pThreadContinue = true;
	private long pThreadSleepDuration = 10;
	private Thread pThread;

	/**
	 * @param aMgr the session manager
	 * @param aId id of the object, part of the thread's name
	 */
	public CTermSrvThread(CTermSrvManager aMgr, String aId) {
		super(aMgr, aId);
		pThread = new Thread(this);
		pThread.setDaemon(true);
		// nanoTime gives different names to two objects that share the same id.
		pThread.setName("X3_CTermSrvThread_" + aId + '_' + System.nanoTime());
	}

	/**
	 * One pass of the thread's work.
	 * @return true when the work is finished; false to sleep and loop again
	 */
	protected abstract boolean threadLoop() throws Exception;

	/**
	 * Starts the thread.
	 * @param aSleepTime sleep between two passes, in ms
	 * @param aPriority thread priority (1 to 10)
	 */
	public void threadStart(long aSleepTime, int aPriority) {
		if (traceOn()) traceWrite("Start thread " + getId() + " - Sleep=" + aSleepTime + " ms - Priority=" + aPriority);
		pThreadSleepDuration = aSleepTime;
		pThread.setPriority(aPriority);
		// Thread.start throws when called a second time, so threadStart works once per object.
		pThread.start();
	}

	@Override
	public void run() {
		boolean wRanOk = false;
		try {
			while (pThreadContinue) {
				// The flag is read again only between passes, so a stop waits for the current pass
				// and its sleep to finish.
				if (threadLoop()) pThreadContinue = false;
				else Thread.sleep(pThreadSleepDuration);
			}
			wRanOk = true;
		} catch (Throwable e) {
			if (getLogger() != null) getLogger().logErr(this, "Error running thread [" + getId() + "]", e);
			if (traceOn()) traceWrite("Error running thread [" + getId() + "] " + e);
		}
		threadRunEnd(wRanOk);
	}

	/**
	 * Called on the thread when its loop is over.
	 * @param aOk false when the loop ended on an exception
	 */
	public void threadRunEnd(boolean aOk) {
		toConsole("threadRunEnd [" + getClass().getSimpleName() + "] ok=" + aOk);
	}

	/** Stops the loop (after the current pass or sleep) and waits for the thread's end, 5 s at most. */
	public void threadEnd() {
		pThreadContinue = false;
		Thread wThread = pThread;
		// Returns at once in three cases: when called from the loop's own thread, where join would
		// wait on itself until the timeout; when the thread never started or has ended; or when
		// clearReferences has dropped it.
		if (wThread == null || wThread == Thread.currentThread() || !wThread.isAlive()) return;
		try {
			wThread.join(THREAD_JOIN_TIMEOUT);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that the catch consumed, so the caller can still see it.
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void clearReferences() {
		super.clearReferences();
		pThread = null;
	}
}
