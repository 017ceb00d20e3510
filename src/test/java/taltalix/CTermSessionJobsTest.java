/*
 * Tests a terminal session end to end. Each test starts a terminal server, connects a test
 * terminal, sends key sequences and waits for text on the screen or in the raw stream, then
 * destroys the server in finally. Some tests first copy the program root into a per-test temporary
 * folder and change it: they delete the VT100 file, switch its charset, replace the application
 * list, or route the data root to a folder whose log files they then read. The SLEEP setting
 * shortens the monitor cycle so that destroy returns quickly. The last tests check the
 * configuration and resource classes alone, without a server.
 */
package taltalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvodex.tracecli.CTraceCli;
import com.ixvodex.util.CXSortList;
import com.ixvodex.x3web.installparams.CInstallParams;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import taltalix.common.CTermConfig;
import taltalix.common.CTermConfigSelectX3App;
import taltalix.common.CTermFiles;
import taltalix.common.CTermObject;
import taltalix.common.CTermResources;
import taltalix.common.CTermResourcesWin;
import taltalix.server.CTermSrvManager;
import taltalix.sessions.CTermSessComparator;
import taltalix.sessions.CTermSessTerminal;

/**
 * Connecting, the SOLUTIONS and LOGON windows, closing, the local mode and the logs, typed on a
 * VT100 terminal, and the rules they rest on.
 */
public class CTermSessionJobsTest {
	/**
	 * Window titles that the tests wait for on the terminal screen.
	 */
	private static final String SOLUTIONS = "X3 applications";
	private static final String LOGON = "X3 logon";
	private static final String PROFILE = "Demo profile";
	/** A short pass of the monitors, so that servers stop at once */
	private static final String SLEEP = "session.monitor.sleeptime=100";

	/**
	 * Created per test, so each test gets its own root and data folders, deleted afterwards.
	 */
	@Rule
	public TemporaryFolder pTmp = new TemporaryFolder();

	/** On connecting, the welcome text with the version comes before the SOLUTIONS window. */
	@Test
	public void connectSendsWelcomeThenSolutions() throws Exception {
		CTermSrvManager wServer = CTermTestTerminal.startServer(SLEEP);
		try (CTermTestTerminal wTerm = new CTermTestTerminal(wServer)) {
			// Returns the raw stream rather than the rendered screen, so the order of the two
			// texts can be compared by index.
			String wRaw = wTerm.waitReceived(SOLUTIONS);
			int wWelcome = wRaw.indexOf("Welcome - Terminal server " + CTermObject.webAppGetVersNum());
			// The lower bound is needed: an absent welcome gives -1, which would otherwise pass
			// the comparison.
			assertTrue(wRaw, wWelcome >= 0 && wWelcome < wRaw.indexOf(SOLUTIONS));
		} finally {
			wServer.destroy();
		}
	}

	/**
	 * With the configured X3 application (matched without case) a connection goes straight to LOGON,
	 * where End asks whether to close the session; Yes says goodbye, closes the socket and the session
	 * leaves the list.
	 */
	@Test
	public void configuredApplicationOpensLogonWhereEndAsksToClose() throws Exception {
		// Solution and folder are in lower case and the host in upper case, while the application
		// list spells them otherwise; only a case-blind match opens LOGON. Port 17000 is served by
		// the stock root.
		CTermSrvManager wServer = CTermTestTerminal.startServer(SLEEP, "session.solution=sol1", "session.folder=demo",
				"session.hostname=LOCALHOST", "session.port=17000");
		try (CTermTestTerminal wTerm = new CTermTestTerminal(wServer)) {
			// waitFor returns the current screen, which must not show SOLUTIONS once LOGON is up.
			assertFalse(wTerm.waitFor(LOGON).contains(SOLUTIONS));
			wTerm.sendWait(CTermTestTerminal.KEY_F10, "Close the session?");
			wTerm.sendWait(CTermTestTerminal.KEY_ENTER, "Goodbye");
			assertTrue(wTerm.waitClosed());
			// The session leaves the list after the socket closes, not with it, so the list is
			// polled.
			waitNoSession(wServer);
		} finally {
			wServer.destroy();
		}
	}

	/** A configured application that is incomplete or not in the X3 world opens SOLUTIONS. */
	@Test
	public void unusableConfiguredApplicationOpensSolutions() throws Exception {
		// The first case has no port, so the application is incomplete. The second names port
		// 17999, where the stock root serves no application.
		String[][] wCases = { { SLEEP, "session.solution=SOL1", "session.folder=DEMO", "session.hostname=localhost" },
				{ SLEEP, "session.solution=SOL1", "session.folder=DEMO", "session.hostname=localhost", "session.port=17999" } };
		for (String[] wSettings : wCases) {
			CTermSrvManager wServer = CTermTestTerminal.startServer(wSettings);
			try (CTermTestTerminal wTerm = new CTermTestTerminal(wServer)) {
				wTerm.waitFor(SOLUTIONS);
			} finally {
				wServer.destroy();
			}
		}
	}

	/** A session that can't be opened sends the client an error text and closes; both logs tell it. */
	@Test
	public void openFailureSendsErrorTextAndIsLogged() throws Exception {
		// The data root points into the temporary folder so that the two logs can be read
		// afterwards.
		File wData = pTmp.newFolder("data");
		File wRoot = CTermTestTerminal.copyProgramRoot(pTmp.newFolder("root"), dataRoot(wData));
		// Without the VT100 properties file a session cannot open, so every connection is refused.
		Files.delete(wRoot.toPath().resolve("TERMSERVER/VT/VT100.properties"));
		CTermSrvManager wServer = CTermTestTerminal.startServer(wRoot, SLEEP);
		try (CTermTestTerminal wTerm = new CTermTestTerminal(wServer)) {
			// The client is closed first. The raw stream must still contain the refusal text,
			// which names the VT file's path under this root.
			assertTrue(wTerm.waitClosed());
			wTerm.waitReceived("Connection refused: VT root config file [" + wRoot.getAbsolutePath());
			// The formatted log and the activity log are both found under SERVERSLOGS/TALTALIX of
			// the data root.
			assertTrue(read(wData, "LOG/TermServer.log").contains("TERM SERVER CANT ACCEPT"));
			assertTrue(read(wData, "ACTIVITY/TermServer.0.log").contains(";SrvMgr;NewConnect;VT root config file"));
		} finally {
			wServer.destroy();
		}
	}

	/** On SOLUTIONS, arrows move the selection, Enter opens LOGON for the line picked; End on LOGON goes back. */
	@Test
	public void solutionsArrowsPickTheApplication() throws Exception {
		// Only the second line is an application the X3 stand-in serves.
		File wRoot = copyWithX3World("x3sol.1.solution=SOL9\nx3sol.1.folder=NONE\nx3sol.1.host=localhost\nx3sol.1.port=17000\n"
				+ "x3sol.2.solution=SOL1\nx3sol.2.folder=DEMO\nx3sol.2.host=localhost\nx3sol.2.port=17001\n");
		CTermSrvManager wServer = CTermTestTerminal.startServer(wRoot, SLEEP);
		try (CTermTestTerminal wTerm = new CTermTestTerminal(wServer)) {
			wTerm.waitFor("SOL9");
			// the selection wraps round the ends of the list
			wTerm.send(CTermTestTerminal.KEY_DOWN + CTermTestTerminal.KEY_DOWN + CTermTestTerminal.KEY_UP);
			wTerm.sendWait(CTermTestTerminal.KEY_ENTER, LOGON);
			// End on LOGON goes back to SOLUTIONS, which keeps the selection. Enter opens LOGON
			// for the same line again, as the port check at 337 shows.
			wTerm.sendWait(CTermTestTerminal.KEY_F10, SOLUTIONS);
			wTerm.sendWait(CTermTestTerminal.KEY_ENTER, LOGON);
			wTerm.send("ADMIN" + CTermTestTerminal.KEY_TAB + "admin");
			wTerm.sendWait(CTermTestTerminal.KEY_ENTER, PROFILE);
			// The active session's context port, 17001, proves the logon used the second line.
			assertEquals(17001, wServer.getSessionList().getFirstActive().getX3Mgr().getIxvodexContext().getServerPort());
		} finally {
			wServer.destroy();
		}
	}

	/** Enter on SOLUTIONS with no line selected (no X3 application) shows win.solution.badinput. */
	@Test
	public void solutionsWithoutLineShowsBadInput() throws Exception {
		// The list holds only a comment line, so SOLUTIONS shows no application line.
		CTermSrvManager wServer = CTermTestTerminal.startServer(copyWithX3World("# no solution\n"), SLEEP);
		try (CTermTestTerminal wTerm = new CTermTestTerminal(wServer)) {
			wTerm.waitFor(SOLUTIONS);
			wTerm.sendWait(CTermTestTerminal.KEY_ENTER, msg("win.solution.badinput"));
		} finally {
			wServer.destroy();
		}
	}

	/**
	 * On LOGON, an empty user or language shows win.logon.badinput, a wrong password comes back as an X3
	 * box, the right one shows the splash and connects to X3.
	 */
	@Test
	public void logonChecksInputThenConnects() throws Exception {
		CTermSrvManager wServer = CTermTestTerminal.startServer(SLEEP);
		try (CTermTestTerminal wTerm = new CTermTestTerminal(wServer)) {
			wTerm.waitFor(SOLUTIONS);
			wTerm.sendWait(CTermTestTerminal.KEY_ENTER, LOGON);
			// Enter on an empty user shows the box; Enter again closes it, and the Language label
			// shows that LOGON is back.
			wTerm.sendWait(CTermTestTerminal.KEY_ENTER, msg("win.logon.badinput"));
			wTerm.sendWait(CTermTestTerminal.KEY_ENTER, "Language");
			// user typed, language emptied (its value is selected: the first key replaces it)
			wTerm.send("ADMIN" + CTermTestTerminal.KEY_TAB + CTermTestTerminal.KEY_TAB + CTermTestTerminal.KEY_BACKSPACE);
			wTerm.sendWait(CTermTestTerminal.KEY_ENTER, msg("win.logon.badinput"));
			wTerm.sendWait(CTermTestTerminal.KEY_ENTER, "Language");
			// The cursor is still on the emptied language, so ENG is typed there. Back-tab then
			// moves to the password field in the middle, where the wrong value goes.
			wTerm.send("ENG" + CTermTestTerminal.KEY_BACKTAB + "bad");
			// A wrong password is reported by the application server as a message box.
			wTerm.sendWait(CTermTestTerminal.KEY_ENTER, "wrong user or password");
			wTerm.sendWait(CTermTestTerminal.KEY_ENTER, "Language");
			// Leaving LOGON and opening it again clears only the password.
			wTerm.sendWait(CTermTestTerminal.KEY_F10, SOLUTIONS);
			wTerm.sendWait(CTermTestTerminal.KEY_ENTER, LOGON);
			// user and language kept, password cleared
			wTerm.send(CTermTestTerminal.KEY_TAB + "admin");
			wTerm.sendWait(CTermTestTerminal.KEY_ENTER, PROFILE);
		} finally {
			wServer.destroy();
		}
	}

	/** LOGON on a UTF-8 terminal: a letter with an accent echoes as typed. */
	@Test
	public void utf8TerminalTypesAccentedLetters() throws Exception {
		File wRoot = CTermTestTerminal.copyProgramRoot(pTmp.newFolder("root"));
		Path wVT = wRoot.toPath().resolve("TERMSERVER/VT/VT100.properties");
		// Only the read charset of VT100 changes. If the exact line were missing, replace would
		// change nothing and the echo check would fail.
		Files.writeString(wVT, Files.readString(wVT).replace("misc.charset.read=ISO-8859-1", "misc.charset.read=UTF-8"));
		CTermSrvManager wServer = CTermTestTerminal.startServer(wRoot, SLEEP);
		try (CTermTestTerminal wTerm = new CTermTestTerminal(wServer)) {
			wTerm.waitFor(SOLUTIONS);
			wTerm.sendWait(CTermTestTerminal.KEY_ENTER, LOGON);
			// Each char of this string stands for one byte of the UTF-8 encoding, so é becomes two
			// chars, one for each of its two UTF-8 bytes.
			wTerm.send(new String("Jos\u00e9".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1));
			wTerm.waitFor("User       Jos\u00e9.");
		} finally {
			wServer.destroy();
		}
	}

	/** End on the last window sends the goodbye text, closes the socket, the session leaves the list. */
	@Test
	public void endOnLastWindowSaysGoodbye() throws Exception {
		CTermSrvManager wServer = CTermTestTerminal.startServer(SLEEP);
		try (CTermTestTerminal wTerm = new CTermTestTerminal(wServer)) {
			wTerm.waitFor(SOLUTIONS);
			// The status lists one word per session, joined by commas. F10 is sent only once the
			// session is Active.
			CTermTestTerminal.waitStatus(wServer, "Active");
			// sendWait returns the screen, which must show both the close message and the quit
			// text.
			String wScreen = wTerm.sendWait(CTermTestTerminal.KEY_F10, msg("sess.closeuser"));
			assertTrue(wScreen, wScreen.contains(msg("win.splash.quitok")));
			assertTrue(wTerm.waitClosed());
			waitNoSession(wServer);
		} finally {
			wServer.destroy();
		}
	}

	/**
	 * The sessions list sorts on the session numbers, also with a session that has just closed (its
	 * context cleared) in it, as the sessions list may hold one for a moment.
	 */
	@Test
	public void sessionsSortWithAClosedSession() throws Exception {
		CTermSrvManager wServer = CTermTestTerminal.startServer(SLEEP);
		try (CTermTestTerminal wTerm1 = new CTermTestTerminal(wServer); CTermTestTerminal wTerm2 = new CTermTestTerminal(wServer)) {
			wTerm1.waitFor(SOLUTIONS);
			wTerm2.waitFor(SOLUTIONS);
			CTermTestTerminal.waitStatus(wServer, "Active,Active");
			// A snapshot of both sessions, taken while both are active. It keeps the session
			// objects after one of them closes.
			CXSortList<CTermSessTerminal> wBefore = wServer.getSessionList().getSortSessions();
			wTerm1.send(CTermTestTerminal.KEY_F10);
			assertTrue(wTerm1.waitClosed());
			CTermTestTerminal.waitStatus(wServer, "Active");
			// Polls for up to 5 s (100 × 50 ms) until one of the two snapshot sessions has its
			// context cleared.
			for (int i = 0; i < 100 && wBefore.get(0).getCtx() != null && wBefore.get(1).getCtx() != null; i++) Thread.sleep(50);

			// The same two sessions are added in reverse order. Only a comparator that orders by
			// number even when a context is null rebuilds the snapshot order.
			CXSortList<CTermSessTerminal> wSorted = new CXSortList<CTermSessTerminal>(new CTermSessComparator<CTermSessTerminal>());
			wSorted.add(wBefore.get(1));
			wSorted.add(wBefore.get(0));
			assertTrue(wBefore.get(0).getCtx() == null || wBefore.get(1).getCtx() == null);
			assertEquals(wBefore, wSorted);
		} finally {
			wServer.destroy();
		}
	}

	/**
	 * The local mode (as its main starts it) writes the formatted log, the activity log
	 * and, with the trace on, the trace file under the data root.
	 */
	@Test
	public void localModeWritesLogsAndTrace() throws Exception {
		File wData = pTmp.newFolder("data");
		// All settings are given as install parameters: the data root, a free port, the trace at
		// level 9, and the short monitor pass with the config prefix.
		File wRoot = CTermTestTerminal.copyProgramRoot(pTmp.newFolder("root"), dataRoot(wData),
				"termserver.ctermconfig.deamon.port=" + CTermTestTerminal.freePort(), "termserver.ctermconfig.adxclient.trace.on=true",
				"termserver.ctermconfig.adxclient.trace.canal.adapi.level=9", "termserver.ctermconfig." + SLEEP);
		// setProperty returns the previous value, which the finally block puts back, or clears if
		// there was none.
		String wOldRoot = System.setProperty(CTermFiles.PROP_ROOT, wRoot.getAbsolutePath());
		CTermSrvManager wServer = null;
		try {
			// Builds the manager as the local main does, with a trace client instead of a servlet,
			// so it runs in local mode.
			wServer = new CTermSrvManager(new CTraceCli("TermServer", false, null, 0));
			assertTrue(wServer.isModeLocal());
			try (CTermTestTerminal wTerm = new CTermTestTerminal(wServer)) {
				wTerm.waitFor(SOLUTIONS);
				// An ESC parameter sequence with a password field, so the trace can show that it
				// is masked.
				wTerm.send(CTermTestTerminal.ESC + "adx[pwd=oper9]");
				wTerm.sendWait(CTermTestTerminal.KEY_F10, msg("sess.closeuser"));
				assertTrue(wTerm.waitClosed());
			}
			// The logs are read only after the session has left the list, so the Close line is
			// already in the activity log.
			waitNoSession(wServer);
			assertTrue(read(wData, "LOG/TermServer.log").contains("TERM SESSION CREATED"));
			// Activity lines are semicolon-separated: session, client IP, event.
			assertTrue(read(wData, "ACTIVITY/TermServer.0.log").contains(";Sess1;127.0.0.1;Close;"));
			String wTrace = read(wData, "TRACE/TermServer.trc");
			assertTrue(wTrace.contains("New session terminal[1]"));
			// the parameters are traced, a password never
			assertTrue(wTrace.contains("pwd=*") && !wTrace.contains("oper9"));
		} finally {
			if (wServer != null) wServer.destroy();
			if (wOldRoot == null) System.clearProperty(CTermFiles.PROP_ROOT);
			else System.setProperty(CTermFiles.PROP_ROOT, wOldRoot);
		}
	}

	/** Without an activity log (its folder can't be made) a session still takes the parameters sequence. */
	@Test
	public void noActivityLogStillTakesParameters() throws Exception {
		File wData = pTmp.newFolder("data");
		Files.createDirectories(wData.toPath().resolve("SERVERSLOGS/TALTALIX"));
		// A plain file named ACTIVITY sits where the activity folder would be, so the folder can't
		// be created.
		Files.createFile(wData.toPath().resolve("SERVERSLOGS/TALTALIX/ACTIVITY"));
		CTermSrvManager wServer = CTermTestTerminal.startServer(CTermTestTerminal.copyProgramRoot(pTmp.newFolder("root"), dataRoot(wData)), SLEEP);
		try (CTermTestTerminal wTerm = new CTermTestTerminal(wServer)) {
			wTerm.waitFor(SOLUTIONS);
			// Parameters sent as an ESC sequence: the terminal id and the closing mode.
			wTerm.send(CTermTestTerminal.ESC + "adx[id=t1&brutalclosing=true]");
			wTerm.sendWait(CTermTestTerminal.SEQ_INFO, "All the sessions");
			// The info window shows the id upper-cased as T1, which proves the parameters were
			// taken even without the activity log.
			wTerm.sendWait(CTermTestTerminal.KEY_ENTER, "TERMID      T1");
		} finally {
			wServer.destroy();
		}
	}

	/** The selected X3 application is valid only with its solution, folder, host and a port. */
	@Test
	public void configSelectX3AppNeedsAllFour() throws Exception {
		// Only the full set of four is valid. Each of the following lines drops or spoils one of
		// them: no solution, no folder, an empty host, a non-numeric port.
		assertTrue(selectApp("session.solution=S", "session.folder=F", "session.hostname=h", "session.port=1").isValid());
		assertFalse(selectApp().isValid());
		assertFalse(selectApp("session.folder=F", "session.hostname=h", "session.port=1").isValid());
		assertFalse(selectApp("session.solution=S", "session.hostname=h", "session.port=1").isValid());
		assertFalse(selectApp("session.solution=S", "session.folder=F", "session.hostname=", "session.port=1").isValid());
		assertFalse(selectApp("session.solution=S", "session.folder=F", "session.hostname=h", "session.port=x").isValid());
	}

	/** The session language and video terminal: upper-cased, ENG and VT100 when not set. */
	@Test
	public void configLanguageAndTerminalDefaults() throws Exception {
		CTermConfig wConfig = config("session.language=eng", "session.videoterminal=vt220");
		assertEquals("ENG", wConfig.getDefaultLanguage());
		assertEquals("VT220", wConfig.getDefaultVideoTerminal());
		// Empty values fall back to the defaults, just as unset ones do.
		wConfig = config("session.language=", "session.videoterminal=");
		assertEquals("ENG", wConfig.getDefaultLanguage());
		assertEquals("VT100", wConfig.getDefaultVideoTerminal());
	}

	/** Messages and captions: parameters replaced in order, the default language behind a missing one. */
	@Test
	public void resourcesSubstituteAndFallBack() {
		// FRA resources are asked for, with ENG behind them. The English texts below show the
		// fallback.
		CTermResources wRes = new CTermResources("FRA", "ENG");
		assertFalse(wRes.hasLoadException());
		assertEquals("Welcome - Terminal server 1.0 P1", wRes.getUserMsg("sess.welcome", "1.0", "P1"));
		// A null parameter is replaced by nothing, which leaves the double space in "folder  (".
		assertEquals("Connecting user U to folder  (language ENG)...", wRes.getUserMsg("win.splash.x3connect", "U", null, "ENG"));
		assertEquals("X3 logon", new CTermResourcesWin("FRA", "ENG").getCaption("win.logon.title"));
		// With no resources for either language, the load exception is set.
		assertTrue(new CTermResources("XXX", "XXX").hasLoadException());
	}

	// ---- helpers

	private String msg(String aKey) {
		// The expected texts come from the ENG resources, independent of any server's settings.
		return new CTermResources("ENG", "ENG").getUserMsg(aKey);
	}

	private static CTermConfig config(String... aSettings) throws Exception {
		// Built on the default program root itself, not on a copy, with aSettings applied.
		return CTermTestTerminal.config(new File(CTermFiles.DEF_ROOT), aSettings);
	}

	private static CTermConfigSelectX3App selectApp(String... aSettings) throws Exception {
		return new CTermConfigSelectX3App(config(aSettings));
	}

	/** @return a copy of the program root, its X3 world replaced by aX3World */
	private File copyWithX3World(String aX3World) throws IOException {
		File wRoot = CTermTestTerminal.copyProgramRoot(pTmp.newFolder("root"));
		// Replaces the whole list of applications that SOLUTIONS offers.
		Files.writeString(wRoot.toPath().resolve("x3world.properties"), aX3World);
		return wRoot;
	}

	/** @return the install parameter that sets the data root */
	private static String dataRoot(File aData) {
		// The path is written with forward slashes on every platform, so no backslashes reach the
		// settings parser.
		return CInstallParams.KEY_DATAROOT + "=" + aData.getAbsolutePath().replace('\\', '/');
	}

	/** @return the file SERVERSLOGS/TALTALIX/aPath of the data root */
	private static String read(File aData, String aPath) throws IOException {
		// Files.readString throws NoSuchFileException when the log was never written, which fails
		// the test.
		return Files.readString(aData.toPath().resolve("SERVERSLOGS/TALTALIX/" + aPath));
	}

	/** The session list empties within 5 s. */
	private static void waitNoSession(CTermSrvManager aServer) throws InterruptedException {
		// Up to 100 polls of 50 ms each, 5 s in all, then asserts that the list is empty.
		for (int i = 0; i < 100 && aServer.getSessionList().getNbSessions() > 0; i++) Thread.sleep(50);
		assertEquals(0, aServer.getSessionList().getNbSessions());
	}
}
