/*
 * Tests the terminal server's web application as a servlet container would run it: deploy, the
 * service page, undeploy, a failed start, and the server's session and configuration DOMs. Before
 * any test, the program root is copied into a class-wide temporary folder with the daemon port set
 * to a free port, and the root system property points at that copy. Servlets get proxy-built
 * configs whose context log writes into the shared sLog. GETs go through a proxy response that
 * captures the page. Every test ends with destroy, so that the next test finds the port free
 * again.
 */
package taltalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixvodex.x3web.taltalix.CTermLogSvc;
import com.ixvodex.x3web.taltalix.CTermServerSvc;
import com.ixvodex.x3web.taltalix.CTermTraceSvc;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import taltalix.common.CTermFiles;
import taltalix.server.CTermSrvManager;

/**
 * The web application, its service page and its stop: the servlets driven as the container drives them,
 * on a copy of the program root whose terminal server listens on a free port.
 */
public class CTermServiceJobsTest {
	/**
	 * As a class rule, the folder is created before setUpRoot and deleted after tearDownRoot, so
	 * the copied root lasts for every test in the class.
	 */
	@ClassRule
	public static TemporaryFolder sTmp = new TemporaryFolder();
	/**
	 * Both servlet tests use this one port: the first expects the daemon on it, and initFailure
	 * occupies it to make the daemon's bind fail.
	 */
	private static int sPort;
	/**
	 * Collects every message logged through any proxy context, across all tests, and is never
	 * cleared. Assertions therefore use contains, regexes or differences of counts, never the
	 * whole text. Appends lock on the builder itself.
	 */
	private static final StringBuilder sLog = new StringBuilder();

	@BeforeClass
	public static void setUpRoot() throws Exception {
		// The port is written into the copied root as a daemon setting, so a servlet deployed on
		// that root listens there.
		sPort = CTermTestTerminal.freePort();
		File wRoot = CTermTestTerminal.copyProgramRoot(sTmp.getRoot(), "termserver.ctermconfig.deamon.port=" + sPort);
		// The install parameters are read once per JVM (a test class runs in its own JVM).
		System.setProperty(CTermFiles.PROP_ROOT, wRoot.toString());
	}

	@AfterClass
	public static void tearDownRoot() {
		// Removes the property outright; it does not restore any value it had before setUpRoot.
		System.clearProperty(CTermFiles.PROP_ROOT);
	}

	/** A container's servlet config: its context logs in sLog. */
	private static ServletConfig config(String aName) {
		// Only log(String) is recorded, with a[0] as the message. Every other method returns null,
		// so a servlet calling a context method with a primitive return type would get a
		// NullPointerException from the proxy.
		ServletContext wCtx = (ServletContext) Proxy.newProxyInstance(CTermServiceJobsTest.class.getClassLoader(),
				new Class<?>[] { ServletContext.class }, (p, m, a) -> {
					if (m.getName().equals("log")) {
						synchronized (sLog) {
							sLog.append(a[0]).append('\n');
						}
					}
					return null;
				});
		// getInitParameterNames gives an empty enumeration so that callers can iterate it.
		// getInitParameter falls through to null, so every init parameter reads as unset.
		return (ServletConfig) Proxy.newProxyInstance(CTermServiceJobsTest.class.getClassLoader(),
				new Class<?>[] { ServletConfig.class }, (p, m, a) -> {
					if (m.getName().equals("getServletContext")) return wCtx;
					if (m.getName().equals("getServletName")) return aName;
					if (m.getName().equals("getInitParameterNames")) return java.util.Collections.emptyEnumeration();
					return null;
				});
	}

	/** @return the page the servlet answers to a GET */
	private static String get(CTermServerSvc aSvc) throws Exception {
		// A PrintWriter built directly on a StringWriter writes straight through, so the page can
		// be read without a flush.
		StringWriter wOut = new StringWriter();
		PrintWriter wWriter = new PrintWriter(wOut);
		StringBuilder wType = new StringBuilder();
		HttpServletResponse wResp = (HttpServletResponse) Proxy.newProxyInstance(CTermServiceJobsTest.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
					if (m.getName().equals("getWriter")) return wWriter;
					if (m.getName().equals("setContentType")) wType.append(a[0]);
					return null;
				});
		// The request is null, so doGet must build its page from the response alone.
		aSvc.doGet(null, wResp);
		assertTrue(wType.toString(), wType.toString().startsWith("text/html"));
		return wOut.toString();
	}

	/** @return true once a connection to the port is refused (the listening socket closes shortly after its accept thread wakes) */
	private static boolean refused(int aPort) throws Exception {
		// Up to 40 tries, 50 ms apart, which is about 2 s. A connection that succeeds is closed by
		// try-with-resources before the next try; any IOException other than ConnectException
		// propagates.
		for (int i = 0; i < 40; i++) {
			try (Socket wSocket = new Socket("localhost", aPort)) {
				Thread.sleep(50);
			} catch (ConnectException e) {
				return true;
			}
		}
		return false;
	}

	/** Deploys the three servlets in the order of web.xml (load-on-startup 2, 3, 4). */
	private static CTermServerSvc deploy() throws Exception {
		// Each servlet gets a config under its web.xml name, and all of them log into sLog.
		new CTermTraceSvc().init(config("TermTraceSvc"));
		new CTermLogSvc().init(config("TermLogSvc"));
		CTermServerSvc wSvc = new CTermServerSvc();
		wSvc.init(config("TermServerSvc"));
		return wSvc;
	}

	/** Deploy starts the daemon, the page shows it with a connected session, undeploy ends both. */
	@Test
	public void deployPageUndeploy() throws Exception {
		CTermServerSvc wSvc = deploy();
		CTermSrvManager wServer = wSvc.getTermServer();
		// The finally block destroys only if the server reference is still set, that is, when an
		// assertion failed before the destroy at 134. This avoids a second destroy.
		try (CTermTestTerminal wTerm = new CTermTestTerminal(wServer)) {
			// Confirms that the port setting from the copied root reached the server's
			// configuration.
			assertEquals(sPort, wServer.getTermConfig().getDeamonPort());
			wTerm.waitFor("X3 applications");
			wTerm.sendWait(CTermTestTerminal.KEY_ENTER, "X3 logon");

			String wPage = get(wSvc);
			assertTrue(wPage, wPage.contains("<title>Terminal Server Service</title>"));
			assertTrue(wPage, wPage.contains("Version " + CTermServerSvc.SVC_VERSION));
			assertTrue(wPage, wPage.contains("<p>Port " + sPort + "</p>"));
			assertTrue(wPage, wPage.contains("&lt;termserver size=\"1\"&gt;"));
			// The page shows the session DOM escaped as text. The first session has num 1, the
			// loopback IP, and NONE for termId and x3Key before logon. Date, hour and since depend
			// on the clock and are matched by pattern only.
			assertTrue(wPage, wPage.matches("(?s).*&lt;session date=\"[0-9/]+\" hour=\"[0-9:]+\" ip=\"127.0.0.1\" num=\"1\" reconnect=\"\" since=\"[0-9:.]+\" termId=\"NONE\" x3Key=\"NONE\"/&gt;.*"));
			assertTrue(wPage, wPage.contains("&lt;deamon.port&gt;" + sPort + "&lt;/deamon.port&gt;"));
			assertTrue(wPage, wPage.contains("&lt;session.expertpwd&gt;expert&lt;/session.expertpwd&gt;"));

			// After destroy, the server reference is cleared, the client sees the closing text,
			// the session list is empty and the port refuses connections.
			wSvc.destroy();
			assertNull(wSvc.getTermServer());
			assertTrue(wTerm.waitClosed());
			assertTrue(wTerm.screen(), wTerm.screen().contains("Session closed"));
			// Uses wServer, kept from before destroy, because getTermServer now returns null.
			assertTrue(wServer.getSessionList().isEmpty());
			assertTrue("the daemon still listens", refused(sPort));
		} finally {
			if (wSvc.getTermServer() != null) wSvc.destroy();
		}
		// The init line was logged during deploy. Checking it after the try still passes even when
		// the finally block had to destroy.
		assertTrue(sLog.toString(), sLog.toString().contains("Init ok, server port=[" + sPort + "]"));
	}

	/** The port is taken: init reports the failure on the page and in the log, destroy still ends cleanly. */
	@Test
	public void initFailure() throws Exception {
		// SO_REUSEADDR takes effect only when set before bind. It lets this socket take the port
		// even if the previous test left it in TIME_WAIT. The socket stays bound for the whole
		// test and is released when the try ends.
		try (ServerSocket wTaken = new ServerSocket()) {
			wTaken.setReuseAddress(true);
			wTaken.bind(new InetSocketAddress(sPort));
			CTermServerSvc wSvc = deploy();
			assertNull(wSvc.getTermServer());
			String wPage = get(wSvc);
			assertTrue(wPage, wPage.contains("<p>TERMINAL SERVER INITIALIZATION FAILED</p>"));
			assertTrue(wPage, wPage.contains("Version " + CTermServerSvc.SVC_VERSION));
			// With the server down, the page must not contain the word Port anywhere.
			assertFalse(wPage, wPage.contains("Port"));
			String wLog = sLog.toString();
			// Checks the order: the failure line, then a BindException somewhere after it, then
			// the END banner.
			assertTrue(wLog, wLog.matches("(?s).*TERMINAL SERVER INITIALIZATION FAILED\n.*BindException.*==== Terminal Server Service : END ====\n.*"));
			// A split with limit -1 keeps trailing empty strings, so the length is always the
			// number of markers plus one. The count is taken before destroy because sLog already
			// holds END markers from earlier tests; destroy must add exactly one more.
			int wEnds = sLog.toString().split("Service : END", -1).length;
			wSvc.destroy();
			assertEquals(sLog.toString(), wEnds + 1, sLog.toString().split("Service : END", -1).length);
			assertFalse(sLog.toString(), sLog.toString().contains("error on destroy"));
		}
	}

	/** The sessions' DOM: one element per session, with its reconnect mode and its X3 user once logged on. */
	@Test
	public void domSessions() throws Exception {
		// The server is started directly, without servlets, with sessions reconnecting by
		// application user.
		CTermSrvManager wServer = CTermTestTerminal.startServer("reconnect.mode=X3USER");
		try (CTermTestTerminal wTerm1 = new CTermTestTerminal(wServer); CTermTestTerminal wTerm2 = new CTermTestTerminal(wServer)) {
			wTerm1.waitFor("X3 applications");
			wTerm2.waitFor("X3 applications");
			wTerm1.sendWait(CTermTestTerminal.KEY_ENTER, "X3 logon");
			wTerm1.send("ADMIN" + CTermTestTerminal.KEY_TAB);
			wTerm1.sendWait("admin" + CTermTestTerminal.KEY_ENTER, "Demo profile");
			String wDom = wServer.getDomSessions();
			assertTrue(wDom, wDom.startsWith("<termserver size=\"2\">"));
			// Splitting on the session tag gives 3 parts when there are exactly two elements.
			assertEquals(wDom, 3, wDom.split("<session ").length);
			// The session that logged on carries the user and language joined as ADMIN-ENG. num is
			// any single digit because which terminal gets which number is not fixed.
			assertTrue(wDom, wDom.matches("(?s).*<session [^>]*num=\"\\d\" reconnect=\"X3USER\" since=\"[^\"]+\" termId=\"NONE\" x3Key=\"ADMIN-ENG\"/>.*"));
			assertTrue(wDom, wDom.matches("(?s).*<session [^>]*reconnect=\"X3USER\" [^>]*x3Key=\"NONE\"/>.*"));
		} finally {
			wServer.destroy();
		}
		// Once destroyed, the server reports an empty, self-closing root with size 0.
		assertEquals("<termserver size=\"0\"/>", wServer.getDomSessions().trim());
	}

	/** The configuration's DOM: one element per setting; a setting that is no element name gives an error document. */
	@Test
	public void domConfig() throws Exception {
		CTermSrvManager wServer = CTermTestTerminal.startServer("reconnect.mode=IP");
		try {
			String wDom = wServer.getDomConfig();
			assertTrue(wDom, wDom.startsWith("<termserver>"));
			assertTrue(wDom, wDom.contains("<reconnect.mode>IP</reconnect.mode>"));
			// A setting with an empty value prints as a self-closing element.
			assertTrue(wDom, wDom.contains("<misc.fillingchar/>"));
			// The DOM has one line per setting plus the opening and closing tag lines. For
			// example, N settings give N+2 lines.
			assertEquals(wDom, wServer.getTermConfig().size(), wDom.split("\n").length - 2);
		} finally {
			wServer.destroy();
		}
		// The space in this key is invalid in an XML element name, so the standard DOM error code
		// INVALID_CHARACTER_ERR appears inside the document instead of an exception.
		wServer = CTermTestTerminal.startServer("bad key=1");
		try {
			String wDom = wServer.getDomConfig();
			assertTrue(wDom, wDom.startsWith("<termserver>"));
			assertTrue(wDom, wDom.contains("INVALID_CHARACTER_ERR"));
		} finally {
			wServer.destroy();
		}
	}
}
