package taltalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvodex.tracecli.CTraceCli;
import com.ixvodex.tracecli.CTracerNull;
import com.ixvodex.x3web.installparams.CInstallParams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import taltalix.common.CTermConfig;
import taltalix.common.CTermConfigSelectX3App;
import taltalix.common.CTermFiles;
import taltalix.common.CTermLogLocal;
import taltalix.common.CTermObject;
import taltalix.common.CTermResources;
import taltalix.common.CTermResourcesWin;
import taltalix.server.CTermSrvManager;

/**
 * Jobs J1 (connect), J2 (SOLUTIONS), J3 (LOGON), J17 (close), S2 (local mode) and A2 (logs), typed
 * on a VT100 terminal, and the rules they rest on.
 */
public class CTermSessionJobsTest {
	private static final String SOLUTIONS = "X3 applications";
	private static final String LOGON = "X3 logon";
	private static final String PROFILE = "Demo profile";
	/** A short pass of the monitors, so that servers stop at once */
	private static final String SLEEP = "session.monitor.sleeptime=100";

	@Rule
	public TemporaryFolder pTmp = new TemporaryFolder();

	/** J1: the welcome text with the version comes before the SOLUTIONS window. */
	@Test
	public void connectSendsWelcomeThenSolutions() throws Exception {
		CTermSrvManager wServer = CTermTestTerminal.startServer(SLEEP);
		try {
			String wRaw = readRaw(wServer, SOLUTIONS);
			int wWelcome = wRaw.indexOf("Welcome - Terminal server " + CTermObject.webAppGetVersNum());
			assertTrue(wRaw, wWelcome >= 0 && wWelcome < wRaw.indexOf(SOLUTIONS));
		} finally {
			wServer.destroy();
		}
	}

	/**
	 * J1 with the configured X3 application (matched without case): straight to LOGON, where End
	 * asks whether to close the session; Yes says goodbye, closes the socket and the list (J17).
	 */
	@Test
	public void configuredApplicationOpensLogonWhereEndAsksToClose() throws Exception {
		CTermSrvManager wServer = CTermTestTerminal.startServer(SLEEP, "session.solution=sol1", "session.folder=demo",
				"session.hostname=LOCALHOST", "session.port=17000");
		try (CTermTestTerminal wTerm = new CTermTestTerminal(wServer)) {
			assertFalse(wTerm.waitFor(LOGON).contains(SOLUTIONS));
			wTerm.sendWait(CTermTestTerminal.KEY_F10, "Close the session?");
			wTerm.sendWait(CTermTestTerminal.KEY_ENTER, "Goodbye");
			assertTrue(wTerm.waitClosed());
			waitNoSession(wServer);
		} finally {
			wServer.destroy();
		}
	}

	/** J1: a configured application that is incomplete or not in the X3 world opens SOLUTIONS. */
	@Test
	public void unusableConfiguredApplicationOpensSolutions() throws Exception {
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

	/** J1: a session that can't be opened sends the client an error text and closes; both logs tell it. */
	@Test
	public void openFailureSendsErrorTextAndIsLogged() throws Exception {
		File wRoot = copyProgramRoot(null);
		Files.delete(wRoot.toPath().resolve("TERMSERVER/VT/VT100.properties"));
		File wData = pTmp.newFolder("data");
		CTermSrvManager wServer = startServerAt(wRoot, wData);
		try {
			String wRaw = readRaw(wServer, null);
			assertTrue(wRaw, wRaw.contains("Connection refused: VT root config file [" + wRoot.getAbsolutePath()));
			assertTrue(read(wData, "LOG/TermServer.log").contains("TERM SERVER CANT ACCEPT"));
			assertTrue(read(wData, "ACTIVITY/TermServer.0.log").contains(";SrvMgr;NewConnect;VT root config file"));
		} finally {
			wServer.destroy();
		}
	}

	/** J2: arrows move the selection, Enter opens LOGON for the line picked; End on LOGON goes back. */
	@Test
	public void solutionsArrowsPickTheApplication() throws Exception {
		// Only the second line is an application the X3 stand-in serves.
		File wRoot = copyProgramRoot("x3sol.1.solution=SOL9\nx3sol.1.folder=NONE\nx3sol.1.host=localhost\nx3sol.1.port=17000\n"
				+ "x3sol.2.solution=SOL1\nx3sol.2.folder=DEMO\nx3sol.2.host=localhost\nx3sol.2.port=17001\n");
		CTermSrvManager wServer = startServerAt(wRoot, null);
		try (CTermTestTerminal wTerm = new CTermTestTerminal(wServer)) {
			wTerm.waitFor("SOL9");
			// the selection wraps round the ends of the list
			wTerm.send(CTermTestTerminal.KEY_DOWN + CTermTestTerminal.KEY_DOWN + CTermTestTerminal.KEY_UP);
			wTerm.sendWait(CTermTestTerminal.KEY_ENTER, LOGON);
			wTerm.sendWait(CTermTestTerminal.KEY_F10, SOLUTIONS);
			wTerm.sendWait(CTermTestTerminal.KEY_ENTER, LOGON);
			wTerm.send("ADMIN" + CTermTestTerminal.KEY_TAB + "admin");
			wTerm.sendWait(CTermTestTerminal.KEY_ENTER, PROFILE);
			assertEquals(17001, wServer.getSessionList().getFirstActive().getX3Mgr().getIxvodexContext().getServerPort());
		} finally {
			wServer.destroy();
		}
	}

	/** J2: Enter with no line selected (no X3 application) shows win.solution.badinput. */
	@Test
	public void solutionsWithoutLineShowsBadInput() throws Exception {
		CTermSrvManager wServer = startServerAt(copyProgramRoot("# no solution\n"), null);
		try (CTermTestTerminal wTerm = new CTermTestTerminal(wServer)) {
			wTerm.waitFor(SOLUTIONS);
			wTerm.sendWait(CTermTestTerminal.KEY_ENTER, msg("win.solution.badinput"));
		} finally {
			wServer.destroy();
		}
	}

	/**
	 * J3: an empty user or language shows win.logon.badinput, a wrong password comes back as an X3
	 * box, the right one shows the splash and connects to X3.
	 */
	@Test
	public void logonChecksInputThenConnects() throws Exception {
		CTermSrvManager wServer = CTermTestTerminal.startServer(SLEEP);
		try (CTermTestTerminal wTerm = new CTermTestTerminal(wServer)) {
			wTerm.waitFor(SOLUTIONS);
			wTerm.sendWait(CTermTestTerminal.KEY_ENTER, LOGON);
			wTerm.sendWait(CTermTestTerminal.KEY_ENTER, msg("win.logon.badinput"));
			wTerm.sendWait(CTermTestTerminal.KEY_ENTER, "Language");
			// user typed, language emptied (its value is selected: the first key replaces it)
			wTerm.send("ADMIN" + CTermTestTerminal.KEY_TAB + CTermTestTerminal.KEY_TAB + CTermTestTerminal.KEY_BACKSPACE);
			wTerm.sendWait(CTermTestTerminal.KEY_ENTER, msg("win.logon.badinput"));
			wTerm.sendWait(CTermTestTerminal.KEY_ENTER, "Language");
			wTerm.send("ENG" + CTermTestTerminal.KEY_BACKTAB + "bad");
			wTerm.sendWait(CTermTestTerminal.KEY_ENTER, "wrong user or password");
			wTerm.sendWait(CTermTestTerminal.KEY_ENTER, "Language");
			wTerm.sendWait(CTermTestTerminal.KEY_F10, SOLUTIONS);
			wTerm.sendWait(CTermTestTerminal.KEY_ENTER, LOGON);
			// user and language kept, password cleared
			wTerm.send(CTermTestTerminal.KEY_TAB + "admin");
			wTerm.sendWait(CTermTestTerminal.KEY_ENTER, PROFILE);
		} finally {
			wServer.destroy();
		}
	}

	/** J17: End on the last window sends the goodbye text, closes the socket, the session leaves the list. */
	@Test
	public void endOnLastWindowSaysGoodbye() throws Exception {
		CTermSrvManager wServer = CTermTestTerminal.startServer(SLEEP);
		try (CTermTestTerminal wTerm = new CTermTestTerminal(wServer)) {
			wTerm.waitFor(SOLUTIONS);
			assertEquals(1, wServer.getSessionList().getNbSessions());
			String wScreen = wTerm.sendWait(CTermTestTerminal.KEY_F10, msg("sess.closeuser"));
			assertTrue(wScreen, wScreen.contains(msg("win.splash.quitok")));
			assertTrue(wTerm.waitClosed());
			waitNoSession(wServer);
		} finally {
			wServer.destroy();
		}
	}

	/**
	 * S2 and A2: the local mode (as its main starts it) writes the formatted log, the activity log
	 * and, with the trace on, the trace file under the data root.
	 */
	@Test
	public void localModeWritesLogsAndTrace() throws Exception {
		File wRoot = copyProgramRoot(null);
		File wData = pTmp.newFolder("data");
		int wPort;
		try (ServerSocket wFree = new ServerSocket(0)) {
			wPort = wFree.getLocalPort();
		}
		Files.writeString(wRoot.toPath().resolve(CInstallParams.FILE_NAME), "\ndataroot=" + wData.getAbsolutePath().replace('\\', '/')
				+ "\ntermserver.ctermconfig.deamon.port=" + wPort + "\ntermserver.ctermconfig.adxclient.trace.on=true"
				+ "\ntermserver.ctermconfig.adxclient.trace.canal.adapi.level=9\ntermserver.ctermconfig." + SLEEP + "\n", StandardOpenOption.APPEND);
		String wOldRoot = System.setProperty(CTermFiles.PROP_ROOT, wRoot.getAbsolutePath());
		CTermSrvManager wServer = null;
		try {
			wServer = new CTermSrvManager(new CTraceCli("TermServer", false, null, 0));
			assertTrue(wServer.isModeLocal());
			try (CTermTestTerminal wTerm = new CTermTestTerminal(wServer)) {
				wTerm.waitFor(SOLUTIONS);
				wTerm.sendWait(CTermTestTerminal.KEY_F10, msg("sess.closeuser"));
				assertTrue(wTerm.waitClosed());
			}
			waitNoSession(wServer);
			assertTrue(read(wData, "LOG/TermServer.log").contains("TERM SESSION CREATED"));
			assertTrue(read(wData, "ACTIVITY/TermServer.0.log").contains(";Sess1;127.0.0.1;Close;"));
			assertTrue(read(wData, "TRACE/TermServer.trc").contains("New session terminal[1]"));
		} finally {
			if (wServer != null) wServer.destroy();
			if (wOldRoot == null) System.clearProperty(CTermFiles.PROP_ROOT);
			else System.setProperty(CTermFiles.PROP_ROOT, wOldRoot);
		}
	}

	/** The selected X3 application is valid only with its solution, folder, host and a port. */
	@Test
	public void configSelectX3AppNeedsAllFour() throws Exception {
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
		wConfig = config("session.language=", "session.videoterminal=");
		assertEquals("ENG", wConfig.getDefaultLanguage());
		assertEquals("VT100", wConfig.getDefaultVideoTerminal());
	}

	/** Messages and captions: parameters replaced in order, the default language behind a missing one. */
	@Test
	public void resourcesSubstituteAndFallBack() {
		CTermResources wRes = new CTermResources("FRA", "ENG");
		assertFalse(wRes.hasLoadException());
		assertEquals("Welcome - Terminal server 1.0 P1", wRes.getUserMsg("sess.welcome", "1.0", "P1"));
		assertEquals("Connecting user U to folder  (language ENG)...", wRes.getUserMsg("win.splash.x3connect", "U", null, "ENG"));
		assertEquals("X3 logon", new CTermResourcesWin("FRA", "ENG").getCaption("win.logon.title"));
		assertTrue(new CTermResources("XXX", "XXX").hasLoadException());
	}

	// ---- helpers

	private String msg(String aKey) {
		return new CTermResources("ENG", "ENG").getUserMsg(aKey);
	}

	private static CTermConfig config(String... aSettings) throws Exception {
		CInstallParams wParams = CInstallParams.getInstallParams(new File(CTermFiles.DEF_ROOT).getAbsolutePath());
		for (String wSetting : aSettings) {
			int wIdx = wSetting.indexOf('=');
			wParams.setProperty("termserver.ctermconfig." + wSetting.substring(0, wIdx), wSetting.substring(wIdx + 1));
		}
		return new CTermConfig(CTracerNull.getInstance(), wParams);
	}

	private static CTermConfigSelectX3App selectApp(String... aSettings) throws Exception {
		return new CTermConfigSelectX3App(config(aSettings));
	}

	/** @return a copy of the program root, its X3 world replaced by aX3World when not null */
	private File copyProgramRoot(String aX3World) throws IOException {
		Path wSrc = new File(CTermFiles.DEF_ROOT).toPath();
		Path wDest = pTmp.newFolder("root").toPath();
		try (Stream<Path> wPaths = Files.walk(wSrc)) {
			for (Path wPath : (Iterable<Path>) wPaths::iterator) {
				Path wTo = wDest.resolve(wSrc.relativize(wPath).toString());
				if (Files.isDirectory(wPath)) Files.createDirectories(wTo);
				else Files.copy(wPath, wTo);
			}
		}
		if (aX3World != null) Files.writeString(wDest.resolve("x3world.properties"), aX3World);
		return wDest.toFile();
	}

	/** Starts a server as CTermTestTerminal.startServer does, on another program root and data root (null: as shipped). */
	private static CTermSrvManager startServerAt(File aRoot, File aData) throws Exception {
		CInstallParams wParams = CInstallParams.getInstallParams(aRoot.getAbsolutePath());
		if (aData != null) wParams.setProperty(CInstallParams.KEY_DATAROOT, aData.getAbsolutePath());
		try (ServerSocket wFree = new ServerSocket(0)) {
			wParams.setProperty("termserver.ctermconfig.deamon.port", String.valueOf(wFree.getLocalPort()));
		}
		wParams.setProperty("termserver.ctermconfig.session.monitor.sleeptime", "100");
		CTermConfig wConfig = new CTermConfig(CTracerNull.getInstance(), wParams);
		return new CTermSrvManager(CTracerNull.getInstance(), new CTermLogLocal(CTermFiles.newWebAppFiles(wConfig)), wConfig);
	}

	/** @return what a new connection received until the text came (null: until the server closed it) */
	private static String readRaw(CTermSrvManager aServer, String aUntil) throws IOException {
		try (Socket wSocket = new Socket("localhost", aServer.getTermConfig().getDeamonPort())) {
			wSocket.setSoTimeout(10000);
			InputStream wIn = wSocket.getInputStream();
			StringBuilder wSB = new StringBuilder();
			byte[] wBuf = new byte[4096];
			int wLen;
			while ((aUntil == null || wSB.indexOf(aUntil) < 0) && (wLen = wIn.read(wBuf)) > 0)
				wSB.append(new String(wBuf, 0, wLen, StandardCharsets.ISO_8859_1));
			return wSB.toString();
		}
	}

	/** @return the file SERVERSLOGS/TALTALIX/aPath of the data root */
	private static String read(File aData, String aPath) throws IOException {
		return Files.readString(aData.toPath().resolve("SERVERSLOGS/TALTALIX/" + aPath));
	}

	private static void waitNoSession(CTermSrvManager aServer) throws InterruptedException {
		for (int i = 0; i < 100 && aServer.getSessionList().getNbSessions() > 0; i++) Thread.sleep(50);
		assertEquals(0, aServer.getSessionList().getNbSessions());
	}
}
