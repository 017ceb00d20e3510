/*
 * Runs end-to-end tests of the reconnection modes and of the session monitor, driving VT100
 * terminals against a server started with reconnect or timeout settings. Each test checks both the
 * screens and the server's session statuses through waitStatus. Closing a terminal at the end of
 * its try-with-resources block is how a dropped connection happens before the next terminal
 * connects. The status list then shows Pending, or nothing, depending on the mode. Two tests
 * attach a handler to the activity log to check its status lines.
 */
package taltalix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static taltalix.CTermTestTerminal.KEY_ENTER;
import static taltalix.CTermTestTerminal.KEY_TAB;
import static taltalix.CTermTestTerminal.waitStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

import taltalix.server.CTermSrvManager;

/**
 * Reconnection by IP, by TERMID and by X3 user (with re-sign), and the session monitor, typed on
 * VT100 terminals, and the rules they rest on.
 */
public class CTermReconnectJobsTest {
	private static final String SOLUTIONS = "X3 applications";
	private static final String LOGON = "X3 logon";
	private static final String PROFILE = "Demo profile";
	private static final String RECONNECTED = "Your session has been reconnected";
	private static final String WAIT_TERMID = "Waiting for the terminal id";

	/** The activity log's lines, caught from its java.util.logging logger. */
	private static class CActivity extends Handler {
		/**
		 * Messages are kept in arrival order; publish and has are synchronized because they can
		 * run on different threads.
		 */
		private final List<String> pLines = new ArrayList<>();

		CActivity() {
			// The handler is not removed here, so it goes on collecting after its test ends.
			Logger.getLogger(CTermSrvManager.class.getSimpleName()).addHandler(this);
		}

		@Override
		public synchronized void publish(LogRecord aRec) {
			pLines.add(aRec.getMessage());
		}

		synchronized boolean has(String aText) {
			return pLines.stream().anyMatch(l -> l.contains(aText));
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	}

	private static void waitActivity(CActivity aLog, String aText) throws Exception {
		// Polls up to 200 times every 50 ms, about ten seconds, before the final assertion.
		for (int i = 0; i < 200 && !aLog.has(aText); i++) Thread.sleep(50);
		assertTrue(aText + " not in the activity log", aLog.has(aText));
	}

	/** Opens LOGON from SOLUTIONS and types the user (and a password when one is given). */
	private static String logon(CTermTestTerminal aTerm, String aUser, String aPwd) throws Exception {
		aTerm.sendWait(KEY_ENTER, LOGON);
		aTerm.send(aUser + KEY_TAB);
		// Without a password only the user's echo is awaited, so the test can type the password
		// itself.
		return aPwd == null ? aTerm.waitFor(aUser) : aTerm.sendWait(aPwd + KEY_TAB + KEY_ENTER, PROFILE);
	}

	/**
	 * Reconnection by IP: the dropped session goes pending; a new connection from the same address takes it over
	 * with the reconnect box over the screen it left (typed value kept); the box closes on Enter.
	 */
	@Test
	public void reconnectByIpTakesOverThePendingSession() throws Exception {
		CTermSrvManager wServer = CTermTestTerminal.startServer("reconnect.mode=IP");
		try {
			try (CTermTestTerminal wTerm = new CTermTestTerminal(wServer)) {
				wTerm.waitFor(SOLUTIONS);
				logon(wTerm, "OPER", null);
			}
			// The terminal closed at the end of the block, and IP mode keeps the dropped session
			// pending.
			waitStatus(wServer, "Pending");
			try (CTermTestTerminal wTerm = new CTermTestTerminal(wServer)) {
				String wScreen = wTerm.waitFor(RECONNECTED);
				// The reconnect box lies over the logon screen, with the typed user kept.
				assertTrue(wScreen, wScreen.contains(LOGON) && wScreen.contains("OPER"));
				waitStatus(wServer, "Active");
				// Enter closes the box and leaves the logon showing its Language field.
				wScreen = wTerm.send(KEY_ENTER).waitFor("Language");
				assertFalse(wScreen, wScreen.contains(RECONNECTED));
			}
		} finally {
			wServer.destroy();
		}
	}

	/**
	 * Rules of IP mode: a new connection takes over even an active session, whose old socket is
	 * told why and closed. Without a reconnection mode a dropped session is closed, and a new
	 * connection from the same address opens a new session.
	 */
	@Test
	public void ipModeTakesOverActiveSessionsAndNoModeNever() throws Exception {
		CTermSrvManager wServer = CTermTestTerminal.startServer("reconnect.mode=IP");
		try (CTermTestTerminal wOld = new CTermTestTerminal(wServer)) {
			wOld.waitFor(SOLUTIONS);
			try (CTermTestTerminal wNew = new CTermTestTerminal(wServer)) {
				wNew.waitFor(RECONNECTED);
				// The old terminal is told the reason and the new address, and then closed.
				wOld.waitFor("Session taken over by a new connection from 127.0.0.1");
				assertTrue(wOld.waitClosed());
				waitStatus(wServer, "Active");
			}
		} finally {
			wServer.destroy();
		}
		wServer = CTermTestTerminal.startServer();
		try {
			try (CTermTestTerminal wTerm = new CTermTestTerminal(wServer)) {
				wTerm.waitFor(SOLUTIONS);
			}
			// Without a reconnection mode the dropped session leaves no status behind.
			waitStatus(wServer, "");
			try (CTermTestTerminal wOld = new CTermTestTerminal(wServer); CTermTestTerminal wNew = new CTermTestTerminal(wServer)) {
				wOld.waitFor(SOLUTIONS);
				// Two connections from the same address both get new sessions, and neither is
				// reconnected.
				assertFalse(wNew.waitFor(SOLUTIONS).contains(RECONNECTED));
				waitStatus(wServer, "Active,Active");
			}
		} finally {
			wServer.destroy();
		}
	}

	/**
	 * Reconnection by TERMID: the session waits for the TERMID of the parameters sequence; a new terminal
	 * sending the same TERMID (in any case) takes the dropped session over; another TERMID gets a
	 * new session.
	 */
	@Test
	public void reconnectByTermIdTakesOverTheSessionOfThatTermId() throws Exception {
		CTermSrvManager wServer = CTermTestTerminal.startServer("reconnect.mode=TERMID", "reconnect.termid.timeout=10000");
		try {
			try (CTermTestTerminal wTerm = new CTermTestTerminal(wServer)) {
				// With a long terminal-id timeout the session waits for the parameters sequence
				// first.
				wTerm.waitFor(WAIT_TERMID);
				wTerm.sendWait(CTermTestTerminal.ESC + "adx[id=T1]", SOLUTIONS);
				logon(wTerm, "OPER", null);
			}
			waitStatus(wServer, "Pending");
			try (CTermTestTerminal wTerm = new CTermTestTerminal(wServer)) {
				wTerm.waitFor(WAIT_TERMID);
				// The lower-case id finds the session dropped under T1.
				String wScreen = wTerm.sendWait(CTermTestTerminal.ESC + "adx[id=t1]", RECONNECTED);
				assertTrue(wScreen, wScreen.contains("OPER"));
				waitStatus(wServer, "Active");
				try (CTermTestTerminal wOther = new CTermTestTerminal(wServer)) {
					// A different id connects at once to a new session, so two sessions are
					// active.
					wScreen = wOther.sendWait(CTermTestTerminal.ESC + "adx[id=T2]", SOLUTIONS);
					assertFalse(wScreen, wScreen.contains(RECONNECTED));
					waitStatus(wServer, "Active,Active");
				}
			}
		} finally {
			wServer.destroy();
		}
	}

	/**
	 * Rules of TERMID mode: with no TERMID before the wait ends the session goes to SOLUTIONS, and
	 * having no TERMID it is closed, not kept pending, when dropped. With an X3 application in
	 * the sequence and no re-sign, the session connected under that TERMID is taken over at once.
	 */
	@Test
	public void termIdModeRules() throws Exception {
		CTermSrvManager wServer = CTermTestTerminal.startServer("reconnect.mode=TERMID", "reconnect.termid.timeout=300");
		try {
			try (CTermTestTerminal wTerm = new CTermTestTerminal(wServer)) {
				// The 300 ms wait ends with no TERMID and shows SOLUTIONS; once this terminal
				// closes, nothing is left pending.
				wTerm.waitFor(SOLUTIONS);
			}
			waitStatus(wServer, "");
			try (CTermTestTerminal wTerm = new CTermTestTerminal(wServer)) {
				wTerm.sendWait(CTermTestTerminal.ESC + "adx[id=T1]", SOLUTIONS);
				logon(wTerm, "ADMIN", "admin");
			}
			waitStatus(wServer, "Pending");
			try (CTermTestTerminal wTerm = new CTermTestTerminal(wServer)) {
				// Naming the application in the sequence takes the pending session over at once,
				// back at its profile.
				String wScreen = wTerm.sendWait(CTermTestTerminal.ESC + "adx[id=T1&so=SOL1&fo=DEMO&ho=localhost&po=17000]", RECONNECTED);
				assertTrue(wScreen, wScreen.contains(PROFILE));
				waitStatus(wServer, "Active");
			}
		} finally {
			wServer.destroy();
		}
	}

	/**
	 * Reconnection by X3 user: logging on as the user of a dropped session asks its password again; a wrong
	 * one is refused, the right one takes the session over. While that session is still in use,
	 * the new terminal is closed with the busy message.
	 */
	@Test
	public void reconnectByX3UserAsksThePasswordAgain() throws Exception {
		CTermSrvManager wServer = CTermTestTerminal.startServer("reconnect.mode=X3USER");
		try {
			try (CTermTestTerminal wTerm = new CTermTestTerminal(wServer)) {
				wTerm.waitFor(SOLUTIONS);
				logon(wTerm, "ADMIN", "admin");
			}
			waitStatus(wServer, "Pending");
			try (CTermTestTerminal wTerm = new CTermTestTerminal(wServer)) {
				wTerm.waitFor(SOLUTIONS);
				logon(wTerm, "ADMIN", null);
				// The wrong password refuses the reconnection; after Enter, Backtab returns to the
				// password for the right one.
				wTerm.sendWait("bad" + KEY_TAB + KEY_ENTER, "Wrong password: reconnection refused");
				wTerm.sendWait(KEY_ENTER, "Language");
				wTerm.sendWait(CTermTestTerminal.KEY_BACKTAB + "admin" + KEY_TAB + KEY_ENTER, RECONNECTED);
				wTerm.waitFor(PROFILE);
				waitStatus(wServer, "Active");
				try (CTermTestTerminal wBusy = new CTermTestTerminal(wServer)) {
					wBusy.waitFor(SOLUTIONS);
					logon(wBusy, "ADMIN", null);
					// The message names the busy session by mode, user and language; the new
					// terminal is closed and the active session stays untouched.
					wBusy.send("admin" + KEY_TAB + KEY_ENTER).waitFor("Session X3USER/ADMIN-ENG is still in use (Active");
					assertTrue(wBusy.waitClosed());
				}
				waitStatus(wServer, "Active");
				assertFalse(wTerm.screen().contains("closed"));
			}
		} finally {
			wServer.destroy();
		}
	}

	/** Reconnection by TERMID with re-sign: the logon under the TERMID of a dropped session asks its password. */
	@Test
	public void termIdWithResignAsksThePassword() throws Exception {
		CTermSrvManager wServer = CTermTestTerminal.startServer("reconnect.mode=TERMID", "reconnect.resign=yes");
		try {
			try (CTermTestTerminal wTerm = new CTermTestTerminal(wServer)) {
				wTerm.sendWait(CTermTestTerminal.ESC + "adx[id=T1]", SOLUTIONS);
				logon(wTerm, "ADMIN", "admin");
			}
			waitStatus(wServer, "Pending");
			try (CTermTestTerminal wTerm = new CTermTestTerminal(wServer)) {
				wTerm.sendWait(CTermTestTerminal.ESC + "adx[id=T1]", SOLUTIONS);
				logon(wTerm, "ADMIN", null);
				// Under re-sign, a logon with the pending session's TERMID refuses a wrong
				// password just as X3USER mode does.
				wTerm.sendWait("bad" + KEY_TAB + KEY_ENTER, "Wrong password: reconnection refused");
				wTerm.sendWait(KEY_ENTER, "Language");
				String wScreen = wTerm.sendWait(CTermTestTerminal.KEY_BACKTAB + "admin" + KEY_TAB + KEY_ENTER, RECONNECTED);
				assertTrue(wScreen, wScreen.contains(PROFILE));
				waitStatus(wServer, "Active");
			}
		} finally {
			wServer.destroy();
		}
	}

	/**
	 * A session registered under its TERMID at logon never takes itself over: a logon again after
	 * an X3 refusal, after End back to LOGON, or parameters naming the X3 application again, keep
	 * the session open.
	 */
	@Test
	public void sessionNeverTakesItselfOver() throws Exception {
		CTermSrvManager wServer = CTermTestTerminal.startServer("reconnect.mode=TERMID");
		try (CTermTestTerminal wTerm = new CTermTestTerminal(wServer)) {
			wTerm.sendWait(CTermTestTerminal.ESC + "adx[id=T1]", SOLUTIONS);
			logon(wTerm, "ADMIN", null);
			// With no pending session, the wrong password is X3's own refusal, not a refused
			// reconnection.
			wTerm.sendWait("bad" + KEY_TAB + KEY_ENTER, "wrong user or password");
			wTerm.sendWait(KEY_ENTER, "Language");
			wTerm.sendWait(CTermTestTerminal.KEY_BACKTAB + "admin" + KEY_TAB + KEY_ENTER, PROFILE);
			wTerm.sendWait(CTermTestTerminal.KEY_F10, "Language");
			wTerm.sendWait(KEY_TAB + "admin" + KEY_TAB + KEY_ENTER, PROFILE);
			// Naming the application again leads back to LOGON instead of a takeover of the
			// session by itself.
			String wScreen = wTerm.sendWait(CTermTestTerminal.ESC + "adx[id=T1&so=SOL1&fo=DEMO&ho=localhost&po=17000]", LOGON);
			assertFalse(wScreen, wScreen.contains(PROFILE) || wScreen.contains(RECONNECTED));
			waitStatus(wServer, "Active");
		} finally {
			wServer.destroy();
		}
	}

	/**
	 * The session monitor without reconnection: an idle session is told and closed after session.timeout; typing
	 * keeps it open. Status lines go to the activity log.
	 */
	@Test
	public void idleSessionIsClosedAfterTheTimeout() throws Exception {
		// A 1 s idle timeout, checked every 100 ms.
		CTermSrvManager wServer = CTermTestTerminal.startServer("session.timeout=1000", "session.monitor.sleeptime=100");
		CActivity wLog = new CActivity();
		try (CTermTestTerminal wTerm = new CTermTestTerminal(wServer)) {
			wTerm.waitFor(SOLUTIONS);
			// Six keys 300 ms apart keep the session open for about 1.8 s, past the timeout, so
			// typing must reset the idle time.
			for (int i = 0; i < 6; i++) {
				Thread.sleep(300);
				wTerm.send(CTermTestTerminal.KEY_DOWN);
			}
			assertFalse(wTerm.screen(), wTerm.screen().contains("No activity"));
			wTerm.waitFor("No activity: the session is closed");
			assertTrue(wTerm.waitClosed());
			waitStatus(wServer, "");
			// TermId is null because this terminal sent no id.
			waitActivity(wLog, "TimeoutDetected;TermId(null);Ask close session");
			assertTrue(wLog.has("Status;NbSess(1);WaitActive(0);Active(1)"));
			waitActivity(wLog, "Status;NbSess(0)");
		} finally {
			wServer.destroy();
		}
	}

	/**
	 * The session monitor with reconnection: the idle session goes pending (the socket closed with the message)
	 * and is destroyed after reconnect.pending.timeout.
	 */
	@Test
	public void idleSessionGoesPendingThenIsDestroyed() throws Exception {
		// Idle after 500 ms, then pending for 800 ms, checked every 100 ms.
		CTermSrvManager wServer = CTermTestTerminal.startServer("reconnect.mode=IP", "session.timeout=500",
				"session.monitor.sleeptime=100", "reconnect.pending.timeout=800");
		CActivity wLog = new CActivity();
		try (CTermTestTerminal wTerm = new CTermTestTerminal(wServer)) {
			wTerm.waitFor(SOLUTIONS);
			wTerm.waitFor("No activity: the session waits for reconnection");
			assertTrue(wTerm.waitClosed());
			waitStatus(wServer, "Pending");
			// The status goes to Pending and then to empty once the pending timeout destroys the
			// session.
			waitStatus(wServer, "");
			waitActivity(wLog, "Close pending session");
			assertTrue(wLog.has("Ask wait for reconnection"));
			assertTrue(wLog.has("Pending(1)"));
			assertTrue(wLog.has("Destroy;TermId(null);Timeout"));
		} finally {
			wServer.destroy();
		}
	}
}
