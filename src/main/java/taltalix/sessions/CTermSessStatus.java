/*
 * Tracks the current status of one session in volatile fields, changed only through the
 * synchronized setStatus, which traces each transition on the owning session. Readers take the
 * status and its entry time without locking. The static label and counter helpers let callers
 * build per-status tallies indexed the same way as getIndex.
 */
package taltalix.sessions;

/**
 * Status of a terminal session and the time it was entered. The statuses are numbered 1 to 6:
 * 1 waiting active, 2 active, 3 waiting pending, 4 pending, 5 waiting close, 6 closed; a session
 * starts waiting active. Their index (0 to 5) is the status number minus one.
 */
public class CTermSessStatus {

	static final int STATUS_WAITACTIVE = 1;
	static final int STATUS_ACTIVE = 2;
	static final int STATUS_WAITPENDING = 3;
	static final int STATUS_PENDING = 4;
	static final int STATUS_WAITCLOSE = 5;
	static final int STATUS_CLOSE = 6;

	// Indexed by status index
	private static final String[] STATUS_LABELS = { "WaitActive", "Active", "WaitPending", "Pending", "WaitClose", "Close" };

	private final CTermSessTerminal pSess;
	/**
	 * Volatile so that status tests on other threads see the latest change without taking the
	 * lock.
	 */
	private volatile int pStatus = STATUS_WAITACTIVE;
	private volatile long pTime = System.currentTimeMillis();

	public CTermSessStatus(CTermSessTerminal aSess) {
		pSess = aSess;
	}

	/**
	 * The time is that of the last change: setting the current status again keeps it.
	 * @param aStatus status number, 1 to 6
	 */
	public synchronized void setStatus(int aStatus) {
		// Calls that repeat the current status are ignored, producing neither a trace line nor a
		// new time; for example, setting active twice keeps the time of the first call.
		if (aStatus != pStatus) {
			if (pSess.traceOn())
				pSess.traceWrite("Session status " + getStatusLabel() + " -> " + STATUS_LABELS[aStatus - 1]);
			pStatus = aStatus;
			pTime = System.currentTimeMillis();
		}
	}

	/**
	 * @return the time the current status was entered, in ms
	 */
	public long getTime() {
		return pTime;
	}

	/**
	 * @return the status index, 0 to 5
	 */
	public int getIndex() {
		return pStatus - 1;
	}

	public String getStatusLabel() {
		return getStatusLabel(getIndex());
	}

	public static String getStatusLabel(int aIndex) {
		return STATUS_LABELS[aIndex];
	}

	/**
	 * @return one counter per status index, all 0
	 */
	public static int[] getStatusArray() {
		// Sized from the label table, so there is one slot per status, indexed like getIndex: an
		// active session counts in slot 1.
		return new int[STATUS_LABELS.length];
	}

	public boolean isStatusWaitActive() {
		return pStatus == STATUS_WAITACTIVE;
	}

	public boolean isStatusActive() {
		return pStatus == STATUS_ACTIVE;
	}

	public boolean isStatusWaitPending() {
		return pStatus == STATUS_WAITPENDING;
	}

	public boolean isStatusPending() {
		return pStatus == STATUS_PENDING;
	}

	public boolean isStatusWaitClose() {
		return pStatus == STATUS_WAITCLOSE;
	}

	public boolean isStatusClose() {
		return pStatus == STATUS_CLOSE;
	}
}
