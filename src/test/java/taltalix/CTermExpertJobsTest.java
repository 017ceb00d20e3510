/*
 * Runs end-to-end tests through CTermTestTerminal. Each test starts its own server with extra
 * settings and types keys and escape sequences. Most steps wait for screen text before the next
 * one, since the server answers each input on its own. The rule tests call the sequence
 * dictionary, the session parameters parser and the protocol helpers directly, against a context
 * built on a running server. Every test destroys its server in finally.
 */
package taltalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static taltalix.CTermTestTerminal.*;

import com.ixvodex.util.CBytesFacilities;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

import taltalix.common.CTermContext;
import taltalix.common.CTermObject;
import taltalix.server.CTermSrvManager;
import taltalix.sessions.CTermSessParamLoad;
import taltalix.vt.CTermVTLoadCfgAbstract;
import taltalix.vt.CTermVTSeqDictionary;
import taltalix.vt.CTermVTSeqNode;

/**
 * Expert mode, the stop and info sequences, the VT report and VTSELECT, and the parameters
 * sequence, typed at a terminal; then the rules they rest on. The terminals are
 * closed by the server's stop (closing them first would race the sessions' own close with it).
 */
public class CTermExpertJobsTest {
	/**
	 * The title of the first window a new session shows; open waits for it before anything is
	 * typed.
	 */
	private static final String SOLUTIONS = "X3 applications";

	/** A server whose session monitor wakes often, so that it stops at once. */
	private static CTermSrvManager start(String... aSettings) throws Exception {
		// The monitor setting is appended after the caller's, so start("a=1") passes a=1 followed
		// by session.monitor.sleeptime=100.
		String[] wSettings = java.util.Arrays.copyOf(aSettings, aSettings.length + 1);
		wSettings[aSettings.length] = "session.monitor.sleeptime=100";
		return CTermTestTerminal.startServer(wSettings);
	}

	/** Connects a terminal and waits for the SOLUTIONS window. */
	private static CTermTestTerminal open(CTermSrvManager aServer) throws Exception {
		CTermTestTerminal wTerm = new CTermTestTerminal(aServer);
		wTerm.waitFor(SOLUTIONS);
		return wTerm;
	}

	/** Types the expert sequence and the configured password: EXPHOME. */
	private static String expert(CTermTestTerminal aTerm) throws Exception {
		// The first wait makes sure the password box is up before the password is typed.
		aTerm.sendWait(SEQ_EXPERT, "Password");
		return aTerm.sendWait("expert" + KEY_ENTER, "All the sessions");
	}

	/** Refreshes the sessions list until it shows the text (a status is set just after the close). */
	private static String refreshUntil(CTermTestTerminal aTerm, String aText) throws Exception {
		// Up to 50 refreshes 100 ms apart, about five seconds, before the last waitFor returns the
		// screen.
		for (int i = 0; i < 50 && !aTerm.screen().contains(aText); i++) {
			aTerm.send(KEY_F1);
			Thread.sleep(100);
		}
		return aTerm.waitFor(aText);
	}

	/** Opens this session's details with the info sequence. */
	private static String info(CTermTestTerminal aTerm, String aText) throws Exception {
		aTerm.sendWait(SEQ_INFO, "All the sessions");
		return aTerm.sendWait(KEY_ENTER, aText);
	}

	/** Closes the two windows over SOLUTIONS. */
	private static String backToSolutions(CTermTestTerminal aTerm) throws Exception {
		// Each F10 closes one window: first the details, then the sessions home.
		aTerm.sendWait(KEY_F10, "All the sessions");
		return aTerm.sendWait(KEY_F10, SOLUTIONS);
	}

	/** @return the line of the screen that shows the buttons (the one with End) */
	private static String buttons(String aScreen) {
		// The first line ending in End is taken; with no such line the test fails and the whole
		// screen goes into the message.
		for (String wLine : aScreen.split("\n"))
			if (wLine.endsWith("End")) return wLine;
		throw new AssertionError("No buttons on:\n" + aScreen);
	}

	@Test
	public void expertPasswordOpensHome() throws Exception {
		CTermSrvManager wServer = start();
		try {
			CTermTestTerminal wTerm = open(wServer);
			wTerm.sendWait(SEQ_EXPERT, "Password");
			// The wrong-password message must be dismissed with Enter and be gone before the right
			// password is typed.
			wTerm.sendWait("wrong" + KEY_ENTER, "Wrong password");
			wTerm.send(KEY_ENTER);
			wTerm.waitGone("Wrong password");
			String wScreen = wTerm.sendWait("expert" + KEY_ENTER, "All the sessions");
			String wBtns = buttons(wScreen);
			// All five expert buttons must be on the buttons line.
			for (String wBtn : new String[] { "Inf", "VT", "Trc", "Fmt", "Ses" })
				assertTrue(wBtns, wBtns.contains(wBtn));
			// In expert mode the expert sequence opens the home again, not the password
			wTerm.send(KEY_F10).waitFor(SOLUTIONS);
			assertFalse(wTerm.sendWait(SEQ_EXPERT, "All the sessions").contains("Password"));
		} finally {
			wServer.destroy();
		}
	}

	@Test
	public void infoSequenceShowsHomeWithoutExpertButtons() throws Exception {
		CTermSrvManager wServer = start();
		try {
			CTermTestTerminal wTerm = open(wServer);
			// Outside expert mode the stop sequence is swallowed: the session goes on
			wTerm.send(SEQ_STOP);
			// The info home's buttons line starts with Inf and holds none of the expert buttons.
			String wBtns = buttons(wTerm.sendWait(SEQ_INFO, "All the sessions"));
			assertTrue(wBtns, wBtns.startsWith("Inf"));
			for (String wBtn : new String[] { "VT", "Trc", "Fmt", "Ses" })
				assertFalse(wBtns, wBtns.contains(wBtn));
			// F3 would be the trace settings in expert mode; Enter opens this session's details
			wTerm.send(KEY_F3);
			String wScreen = wTerm.sendWait(KEY_ENTER, "Address     127.0.0.1");
			assertTrue(wScreen, wScreen.contains("Status      Active"));
			assertFalse(wScreen, wScreen.contains("Trace settings"));
		} finally {
			wServer.destroy();
		}
	}

	@Test
	public void stopSequenceClosesInExpertMode() throws Exception {
		CTermSrvManager wServer = start();
		try {
			CTermTestTerminal wTerm = open(wServer);
			expert(wTerm);
			wTerm.sendWait(SEQ_STOP, "Stop session sequence");
			assertTrue(wTerm.waitClosed());
		} finally {
			wServer.destroy();
		}
	}

	@Test
	public void traceSettingsGoToTraceClient() throws Exception {
		CTermSrvManager wServer = start();
		try {
			CTermTestTerminal wTerm = open(wServer);
			expert(wTerm);
			wTerm.sendWait(KEY_F3, "Level 0 closes the trace");
			// The port is typed after one Tab and the level after another, and the screen echoes
			// the level once typed.
			wTerm.send(KEY_TAB + "1600" + KEY_TAB + "5").waitFor("Level       5");
			wTerm.sendWait(KEY_F1, "All the sessions");
			// F1 applies the settings and returns to the home, where Enter opens the details
			// showing the trace port and state.
			String wScreen = wTerm.sendWait(KEY_ENTER, "TracePort=1600");
			assertTrue(wScreen, wScreen.contains("TraceOn=true"));
			// Shown again from the trace client when the window opens again; level 0 closes it
			wTerm.send(KEY_F10).waitFor("All the sessions");
			wScreen = wTerm.sendWait(KEY_F3, "Port        1600");
			assertTrue(wScreen, wScreen.contains("Level       5"));
			// Two Tabs reach the level alone; level 0 turns the trace off, which the details then
			// show as TraceOn=false.
			wTerm.send(KEY_TAB + KEY_TAB + "0").waitFor("Level       0");
			wTerm.sendWait(KEY_F1, "All the sessions");
			wTerm.sendWait(KEY_ENTER, "TraceOn=false");
		} finally {
			wServer.destroy();
		}
	}

	@Test
	public void vtTestShowsKeysAndReport() throws Exception {
		CTermSrvManager wServer = start();
		try {
			CTermTestTerminal wTerm = open(wServer);
			expert(wTerm);
			String wScreen = wTerm.sendWait(KEY_F2, "Terminal    VT100");
			// Key codes appear only after F1 starts the key test.
			assertFalse(wScreen, wScreen.contains("Key (hexa)"));
			wTerm.sendWait(KEY_F1, "Key (hexa)");
			// Each received key is shown as its bytes in hexadecimal.
			wTerm.sendWait("a", "Key (hexa)  61");
			wTerm.sendWait(KEY_UP, "Key (hexa)  1B5B41");
			// An escape report typed at this window is taken as the terminal's answer, and the
			// type it names is shown.
			wTerm.sendWait(ESC + "[?62;1;2c", "Report      VT220");
			// F2 opens the selection of the video terminal
			wTerm.sendWait(KEY_F2, "Arrows up and down");
		} finally {
			wServer.destroy();
		}
	}

	@Test
	public void formatTestUsesSessionFormatter() throws Exception {
		CTermSrvManager wServer = start();
		try {
			CTermTestTerminal wTerm = open(wServer);
			expert(wTerm);
			wTerm.sendWait(KEY_F4, "Value");
			// The value, then the format after a Tab; Enter shows the result formatted with
			// grouping and two decimals.
			wTerm.send("1234.5" + KEY_TAB + "N:10.2");
			wTerm.sendWait(KEY_ENTER, "Result      1,234.50");
			// Six backspaces erase the 6-character format N:10.2 in full before a malformed one is
			// typed; the error echoes it in brackets.
			wTerm.send(KEY_TAB + KEY_BACKSPACE.repeat(6) + "N/");
			String wScreen = wTerm.sendWait(KEY_F1, "Format not");
			assertTrue(wScreen, wScreen.contains("[N/]"));
		} finally {
			wServer.destroy();
		}
	}

	@Test
	public void sessionListDisconnectsAndKills() throws Exception {
		// TERMID mode lets a session with an id go pending, and the short timeout soon ends the id
		// wait of terminals that send none.
		CTermSrvManager wServer = start("reconnect.mode=TERMID", "reconnect.termid.timeout=300");
		try {
			CTermTestTerminal wTermA = new CTermTestTerminal(wServer);
			// A has a TERMID, so it can go pending; B has none
			wTermA.send(ESC + "adx[id=A1]").waitFor(SOLUTIONS);
			CTermTestTerminal wTermB = open(wServer);
			CTermTestTerminal wTerm = open(wServer);
			expert(wTerm);
			String wScreen = wTerm.sendWait(KEY_F5, "Status   Id");
			// Splitting on Active gives one piece more than there are matches: three Active rows
			// give four pieces, so the count is 3.
			assertEquals(wScreen, 3, wScreen.split("Active").length - 1);
			// Two Up moves put the selection on A's row before F2.
			wTerm.send(KEY_UP + KEY_UP);
			wTerm.sendWait(KEY_F2, "Disconnect session");
			wTerm.send(KEY_ENTER);
			wTermA.waitFor("waits for reconnection");
			assertTrue(wTermA.waitClosed());
			// The list is refreshed because the Pending status is set after A's socket closes.
			refreshUntil(wTerm, "Pending ");
			// B: kill, after the question
			wTerm.send(KEY_DOWN);
			wTerm.sendWait(KEY_F3, "Kill session");
			wTerm.send(KEY_ENTER);
			wTermB.waitFor("Session closed by the administrator");
			assertTrue(wTermB.waitClosed());
			// Rows read status then id: B's active row must go, while A stays listed as pending.
			wTerm.waitGone("Active   2 ");
			assertTrue(wTerm.screen().contains("Pending  1 "));
			// Its own session: the question says so
			wTerm.sendWait(KEY_F3, "Kill your own session?");
		} finally {
			wServer.destroy();
		}
	}

	@Test
	public void vtReportOpensSelection() throws Exception {
		// With the terminal mode checked against a VT220 session, a terminal that reports less
		// opens the selection window.
		CTermSrvManager wServer = start("session.checktermmode=true", "session.videoterminal=VT220");
		try {
			CTermTestTerminal wTerm = new CTermTestTerminal(wServer);
			// A VT100 cannot serve a VT220 session: VTSELECT, which sets the session's terminal
			wTerm.send(ESC + "[?1;2c").waitFor("Terminal    VT220");
			// Down selects VT100, and Enter sets it before SOLUTIONS opens.
			wTerm.sendWait(KEY_DOWN, "Terminal    VT100");
			wTerm.sendWait(KEY_ENTER, SOLUTIONS);
			info(wTerm, "Terminal    VT100");
			backToSolutions(wTerm);
			// The select-protocol sequence opens it too; End keeps the terminal
			wTerm.sendWait(SEQ_VTSELECT, "Terminal    VT100");
			// Up selects VT220, but F10 closes the window without applying it, so the details
			// still show VT100.
			wTerm.sendWait(KEY_UP, "Terminal    VT220");
			wTerm.sendWait(KEY_F10, SOLUTIONS);
			info(wTerm, "Terminal    VT100");
		} finally {
			wServer.destroy();
		}
		wServer = start("session.checktermmode=true", "session.videoterminal=VT220");
		try {
			CTermTestTerminal wTerm = new CTermTestTerminal(wServer);
			// A VT220 serves it: no VTSELECT under the next windows
			wTerm.send(ESC + "[?62;1;2c").waitFor(SOLUTIONS);
			info(wTerm, "Terminal    VT220");
			String wScreen = backToSolutions(wTerm);
			// The screen left after closing both windows must show no selection window beneath.
			assertFalse(wScreen, wScreen.contains("Video terminal"));
		} finally {
			wServer.destroy();
		}
	}

	@Test
	public void parametersSequenceAppliedToSession() throws Exception {
		CTermSrvManager wServer = start();
		try {
			CTermTestTerminal wTerm = open(wServer);
			// Typed a byte at a time, as a terminal sends it
			for (char c : (ESC + "adx[te=vt220&id=t1&to=on&th=localhost&tp=1600&tl=3&brutalclosing=true]").toCharArray())
				wTerm.send(String.valueOf(c));
			// The parameters apply: the id upper-cased to T1, terminal VT220, and trace on to port
			// 1600.
			String wScreen = info(wTerm, "TERMID      T1");
			assertTrue(wScreen, wScreen.contains("Terminal    VT220"));
			assertTrue(wScreen, wScreen.contains("TraceOn=true"));
			assertTrue(wScreen, wScreen.contains("TracePort=1600"));
			backToSolutions(wTerm);
			// An X3 application with its logon: LOGON filled, the password typed
			wTerm.send(ESC + "adx[so=SOL1&fo=DEMO&ho=localhost&po=17000&us=OPER&lg=ENG]");
			// The logon comes with the user filled in; a Tab and the password lead on to the
			// profile.
			wTerm.waitFor("User       OPER");
			wTerm.sendWait(KEY_TAB + "oper" + KEY_ENTER, "Warehouse profile");
		} finally {
			wServer.destroy();
		}
	}

	// ----- Rules -----

	private static byte[] hex(String aHex) throws Exception {
		return CBytesFacilities.hexaBufferToBytes(aHex);
	}

	private static Integer code(CTermVTSeqDictionary aDict, String aHex) throws Exception {
		CTermVTSeqNode wNode = aDict.getFirstSeq(hex(aHex));
		// The matched node is taken as a sequence node for its code; null means no sequence starts
		// the buffer.
		return wNode == null ? null : ((taltalix.vt.CTermVTSeqNodeSeq) wNode).getCode();
	}

	/** Every sequence of the file gives its own code ('*' stands for some bytes). */
	private static void checkShipped(CTermVTSeqDictionary aDict, String aFile) throws Exception {
		Properties wProps = new Properties();
		// The path is relative to the working directory, so the test must run from the project
		// root.
		try (InputStream wIn = new FileInputStream("src/main/x3web/TERMSERVER/VT/" + aFile)) {
			wProps.load(wIn);
		}
		for (Map.Entry<Object, Object> wEnt : wProps.entrySet()) {
			String wKey = (String) wEnt.getKey();
			// Only numeric keys are codes; every other property is skipped.
			if (!wKey.matches("\\d+")) continue;
			for (String wSeq : ((String) wEnt.getValue()).split(","))
				assertEquals(aFile + " " + wSeq, Integer.valueOf(wKey), code(aDict, wSeq.trim().replace("2A", "3B31")));
		}
	}

	@Test
	public void sequenceDictionary() throws Exception {
		CTermSrvManager wServer = start();
		try {
			// A context on the running server gives access to the dictionary its VT configuration
			// loaded.
			CTermContext wCtx = new CTermContext(wServer, "T4");
			CTermVTSeqDictionary wDict = wCtx.vtGetConfig().getVTSeqDictionary();
			checkShipped(wDict, "VT100.properties");
			// A wild char sequence and an explicit one on the same node: ESC[?1;0c is a VT101
			assertEquals(Integer.valueOf(200), code(wDict, "1B5B3F313B3263"));
			assertEquals(Integer.valueOf(201), code(wDict, "1B5B3F313B3063"));
			// Only the first sequence of the buffer; a prefix alone and an unknown one give none
			assertEquals(Integer.valueOf(17), code(wDict, "1B651B71"));
			assertNull(code(wDict, "1B5B"));
			assertNull(code(wDict, "1B7A"));
			// Switching the mode loads the VT220 dictionary, which is checked against its own
			// file.
			wCtx.vtSetMode("VT220");
			checkShipped(wCtx.vtGetConfig().getVTSeqDictionary(), "VT220.properties");

			// A sequence that begins another: the load goes on, and one of the two is kept
			Properties wProps = new Properties();
			wProps.put("1", "1B41");
			wProps.put("2", "1B4142");
			wProps.put("3", "1B2A5D");
			wDict = new CTermVTSeqDictionary(new CTermObject(wCtx), "TEST", wProps);
			Integer wShort = code(wDict, "1B41");
			Integer wLong = code(wDict, "1B4142");
			// Either the long sequence alone is kept (short null, long 2), or the short one is
			// kept and also matches the longer buffer as its first sequence (both 1).
			assertTrue(wShort + "/" + wLong, wShort == null ? wLong == 2 : wShort == 1 && wLong == 1);
			// The wildcard of sequence 3 matches the two bytes that stand in its place in this
			// buffer.
			assertEquals(Integer.valueOf(3), code(wDict, "1B78795D"));
		} finally {
			wServer.destroy();
		}
	}

	@Test
	public void parametersParsing() throws Exception {
		CTermSrvManager wServer = start();
		try {
			CTermObject wObj = new CTermObject(new CTermContext(wServer, "T4"));
			CTermSessParamLoad wParams = new CTermSessParamLoad(wObj,
					"te=vt220&id=t1&to=on&th=host&tp=1600&tl=x&brutalclosing=TRUE&so=sol1&fo=demo&ho=localhost&po=17000&us=OPER&lg=eng");
			assertEquals("VT220", wParams.getTermVT());
			assertEquals("T1", wParams.getTermID());
			// Trace host and port are given, so the trace info checks out although the level is
			// not a number.
			assertTrue(wParams.checkX3TraceInfo());
			// A level that is not a number is the highest, 9
			assertEquals(9, wParams.getTraceLevel());
			assertTrue(wParams.getBrutalClosing());
			assertTrue(wParams.checkX3LogonInfo());
			assertEquals("ENG", wParams.getX3Lang());
			assertNotNull(wParams.getX3Application());

			// Trace off, a port that is not a number, and a brutalclosing value other than true:
			// the flag reads false yet counts as given, and the application info fails on the
			// port.
			wParams = new CTermSessParamLoad(wObj, "to=off&tl=3&th=host&tp=1600&so=SOL1&fo=DEMO&ho=localhost&po=x&brutalclosing=yes");
			assertTrue(wParams.checkX3TraceInfo());
			assertFalse(wParams.getTraceOn());
			assertFalse(wParams.getBrutalClosing());
			assertTrue(wParams.hasBrutalClosing());
			assertFalse(wParams.checkX3AppInfo());
			assertNull(wParams.getX3Application());
			// An application the X3 world does not hold
			assertNull(new CTermSessParamLoad(wObj, "so=SOL9&fo=DEMO&ho=localhost&po=17000").getX3Application());

			wParams = new CTermSessParamLoad(wObj, "");
			// An empty parameter string sets none of these.
			assertFalse(wParams.hasTermVT() || wParams.hasTermID() || wParams.hasBrutalClosing() || wParams.checkX3TraceInfo());
		} finally {
			wServer.destroy();
		}
	}

	@Test
	public void protocolNumbers() {
		// The number comes from the digits after VT, ignoring case and any suffix; a name without
		// digits, a name without VT, or null gives null.
		assertEquals(Integer.valueOf(220), CTermVTLoadCfgAbstract.protocolToNum("VT220"));
		assertEquals(Integer.valueOf(100), CTermVTLoadCfgAbstract.protocolToNum("vt100_emul"));
		assertNull(CTermVTLoadCfgAbstract.protocolToNum("VT"));
		assertNull(CTermVTLoadCfgAbstract.protocolToNum("ANSI"));
		assertNull(CTermVTLoadCfgAbstract.protocolToNum(null));
		assertEquals("VT102", CTermVTLoadCfgAbstract.numToProtocol(102));
		assertEquals("", CTermVTLoadCfgAbstract.numToProtocol(null));
		// A session needs a terminal of its group or above
		assertTrue(CTermVTLoadCfgAbstract.checkProtocol(100, 220));
		assertTrue(CTermVTLoadCfgAbstract.checkProtocol(100, 102));
		assertTrue(CTermVTLoadCfgAbstract.checkProtocol(220, 320));
		assertFalse(CTermVTLoadCfgAbstract.checkProtocol(220, 102));
		assertFalse(CTermVTLoadCfgAbstract.checkProtocol(100, null));
		assertFalse(CTermVTLoadCfgAbstract.checkProtocol(100, 1000));
	}
}
