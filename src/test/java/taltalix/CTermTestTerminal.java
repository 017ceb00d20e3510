/*
 * Test client for the terminal server. The static helpers build a CTermConfig from the install
 * parameters of a program root, with a free daemon port and the given overrides, and start a
 * CTermSrvManager on it; they can also copy the program root and poll the status labels of the
 * sessions. An instance connects to the daemon port and starts a reader thread. Under the
 * instance's lock, that thread appends each chunk to two buffers, draws what it can parse on a
 * 24x80 screen and wakes the waiters. The wait methods block on the same monitor until the screen
 * or the received text matches, failing after 10 s or once the connection closed.
 */
package taltalix;

import static org.junit.Assert.assertEquals;

import com.ixvodex.tracecli.CTracerNull;
import com.ixvodex.x3web.installparams.CInstallParams;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import taltalix.common.CTermConfig;
import taltalix.common.CTermFiles;
import taltalix.common.CTermLogLocal;
import taltalix.server.CTermSrvManager;
import taltalix.sessions.CTermSessTerminal;

/**
 * Test helper: the terminal server started on a free port with the shipped settings (or those of
 * a copy of the program root), and a VT100 terminal on a socket that keeps the screen it is drawn.
 */
public class CTermTestTerminal implements Closeable {
	/**
	 * Keys are encoded as a VT100 sends them; the SEQ_ values are ESC followed by one letter, a
	 * two-character form that parse skips when it arrives from the server.
	 */
	public static final String ESC = "\033";
	public static final String KEY_UP = ESC + "[A";
	public static final String KEY_DOWN = ESC + "[B";
	public static final String KEY_RIGHT = ESC + "[C";
	public static final String KEY_TAB = "\t";
	public static final String KEY_BACKTAB = ESC + "[Z";
	public static final String KEY_ENTER = "\r";
	public static final String KEY_PGUP = ESC + "[5~";
	public static final String KEY_PGDN = ESC + "[6~";
	public static final String KEY_BACKSPACE = "\177";
	public static final String KEY_F1 = ESC + "OP";
	public static final String KEY_F2 = ESC + "OQ";
	public static final String KEY_F3 = ESC + "OR";
	public static final String KEY_F4 = ESC + "OS";
	public static final String KEY_F5 = ESC + "[15~";
	/** The key of the button slot shared by the page (X3PG), selection and quick selection buttons */
	public static final String KEY_F9 = ESC + "[20~";
	public static final String KEY_F10 = ESC + "[21~";
	public static final String SEQ_EXPERT = ESC + "e";
	public static final String SEQ_STOP = ESC + "q";
	public static final String SEQ_INFO = ESC + "i";
	public static final String SEQ_TABFORM = ESC + "t";
	public static final String SEQ_VTSELECT = ESC + "v";

	/**
	 * One timeout, in milliseconds, for every wait below and for waitStatus's 200 polls of 50 ms.
	 */
	private static final long WAIT_MS = 10000;

	private final Socket pSocket;
	/**
	 * Indexed [row 0..23][column 0..79]. It is written only by the reader thread and read by
	 * screen(), both under this instance's monitor.
	 */
	private final char[][] pScreen = new char[24][80];
	/** What was received and is not yet applied to the screen (an escape sequence cut short) */
	private final StringBuilder pUnparsed = new StringBuilder();
	/** Everything received since the last keys typed, as sent */
	private final StringBuilder pSinceSend = new StringBuilder();
	/**
	 * The cursor is zero-based. A line feed clamps pRow at 23, but pCol keeps growing past 79 on
	 * long text, and characters there are dropped until a CR or a cursor move.
	 */
	private int pRow = 0;
	private int pCol = 0;
	/**
	 * Set once by the reader when the input ends, so the waits fail at once instead of running out
	 * the full 10 s.
	 */
	private boolean pClosed = false;

	/** Starts a terminal server as {@link #config} sets it, with the shipped program root. */
	public static CTermSrvManager startServer(String... aSettings) throws Exception {
		return startServer(new File(CTermFiles.DEF_ROOT), aSettings);
	}

	/** Starts a terminal server as {@link #config} sets it. */
	public static CTermSrvManager startServer(File aRoot, String... aSettings) throws Exception {
		CTermConfig wConfig = config(aRoot, aSettings);
		return new CTermSrvManager(CTracerNull.getInstance(), new CTermLogLocal(CTermFiles.newWebAppFiles(wConfig)), wConfig);
	}

	/**
	 * @return the terminal server settings of the install parameters of the program root, on a free
	 *         port, some of them replaced by the given "key=value" settings (without their prefix)
	 */
	public static CTermConfig config(File aRoot, String... aSettings) throws Exception {
		CInstallParams wParams = CInstallParams.getInstallParams(aRoot.getAbsolutePath());
		// The port is set before the overrides, so a "deamon.port=..." setting in aSettings still
		// wins.
		wParams.setProperty("termserver.ctermconfig.deamon.port", String.valueOf(freePort()));
		for (String wSetting : aSettings) {
			// Only the first '=' splits, so "a=b=c" sets key a to "b=c". A setting without '='
			// gives -1 here, and substring throws StringIndexOutOfBoundsException.
			int wIdx = wSetting.indexOf('=');
			wParams.setProperty("termserver.ctermconfig." + wSetting.substring(0, wIdx), wSetting.substring(wIdx + 1));
		}
		return new CTermConfig(CTracerNull.getInstance(), wParams);
	}

	/** @return a port no one listens on */
	public static int freePort() throws IOException {
		// Port 0 lets the system pick. The socket is closed before the port is returned, so the
		// server can bind it.
		try (ServerSocket wFree = new ServerSocket(0)) {
			return wFree.getLocalPort();
		}
	}

	/**
	 * Copies the shipped program root into aDest, the given "key=value" lines added to its install
	 * parameters (a key given again wins).
	 * @return aDest
	 */
	public static File copyProgramRoot(File aDest, String... aParams) throws IOException {
		Path wSrc = new File(CTermFiles.DEF_ROOT).toPath();
		Path wDest = aDest.toPath();
		try (Stream<Path> wPaths = Files.walk(wSrc)) {
			// Files.walk gives a directory before its contents, so createDirectories runs before
			// any copy into it. Files.copy without options throws if the target exists, so aDest
			// must not already hold these files.
			for (Path wPath : (Iterable<Path>) wPaths::iterator) {
				Path wTo = wDest.resolve(wSrc.relativize(wPath).toString());
				if (Files.isDirectory(wPath)) Files.createDirectories(wTo);
				else Files.copy(wPath, wTo);
			}
		}
		// APPEND without CREATE needs the copied parameter file to exist. The leading newline
		// keeps the first added line off the file's last line when that line has no line end.
		Files.writeString(wDest.resolve(CInstallParams.FILE_NAME), "\n" + String.join("\n", aParams) + "\n", StandardOpenOption.APPEND);
		return aDest;
	}

	/** Waits until the status labels of the server's sessions, comma separated, are aStatus; fails after 10 s. */
	public static void waitStatus(CTermSrvManager aServer, String aStatus) throws Exception {
		String wStatus = null;
		// The first poll does not sleep and the loop stops on a match; with no sessions the label
		// string is "". Labels are joined in getSortSessions order, e.g. "A,B".
		for (int i = 0; i < 200 && !aStatus.equals(wStatus); i++) {
			if (i > 0) Thread.sleep(50);
			StringBuilder wSB = new StringBuilder();
			for (CTermSessTerminal wSess : aServer.getSessionList().getSortSessions())
				wSB.append(wSB.length() == 0 ? "" : ",").append(wSess.statusGetLabel());
			wStatus = wSB.toString();
		}
		// When the 200 polls run out, this fails showing the last labels seen.
		assertEquals(aStatus, wStatus);
	}

	public CTermTestTerminal(CTermSrvManager aServer) throws IOException {
		pSocket = new Socket("localhost", aServer.getTermConfig().getDeamonPort());
		// The screen starts as spaces, since a new char array holds '\0'; screen() then trims the
		// rows and contains() compares against text that has never been drawn.
		clear();
		Thread wReader = new Thread(this::read, "TestTerminal");
		// A daemon thread so a read still blocked at the end of a test does not keep the JVM
		// alive.
		wReader.setDaemon(true);
		wReader.start();
	}

	private void read() {
		try {
			InputStream wIn = pSocket.getInputStream();
			byte[] wBuf = new byte[4096];
			int wLen;
			// read gives -1 at end of stream, which ends the loop. ISO-8859-1 maps each byte to
			// one char, so a chunk boundary can only cut an escape sequence, which pUnparsed keeps
			// for the next chunk.
			while ((wLen = wIn.read(wBuf)) > 0) {
				String wText = new String(wBuf, 0, wLen, StandardCharsets.ISO_8859_1);
				// This is the same monitor the waits sleep on, so notifyAll makes each of them
				// test its condition again on the new text.
				synchronized (this) {
					pUnparsed.append(wText);
					pSinceSend.append(wText);
					parse();
					notifyAll();
				}
			}
		} catch (IOException e) {
			// the server closed the connection
		}
		// Reached both at end of stream and after an exception, which also covers close() closing
		// the socket under the blocked read.
		synchronized (this) {
			pClosed = true;
			notifyAll();
		}
	}

	private void clear() {
		for (char[] wLine : pScreen) java.util.Arrays.fill(wLine, ' ');
	}

	/** Applies the received bytes that form whole characters or escape sequences to the screen. */
	private void parse() {
		// Consumes from the start and stops at an escape sequence cut short. Example: "AB\033[1"
		// draws A and B and keeps "\033[1" until its final letter arrives.
		int i = 0;
		String s = pUnparsed.toString();
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c == 27) {
				int j = i + 1;
				if (j >= s.length()) break;
				// An ESC followed by anything else is a two-character sequence: j points at its
				// second character and both are skipped. For '[', the parameters run to the first
				// letter, so "\033[?25h" gives args "?25" and command 'h', which escape ignores.
				if (s.charAt(j) == '[') {
					j++;
					while (j < s.length() && !Character.isLetter(s.charAt(j))) j++;
					if (j >= s.length()) break;
					escape(s.substring(i + 2, j), s.charAt(j));
				}
				i = j + 1;
				continue;
			}
			// No wrapping and no scrolling: a line feed does not reset the column, and rows past
			// 23 overwrite row 23.
			if (c == '\r') pCol = 0;
			else if (c == '\n') pRow = Math.min(pRow + 1, 23);
			else if (c >= 32) {
				if (pRow < 24 && pCol < 80) pScreen[pRow][pCol] = c;
				pCol++;
			}
			i++;
		}
		// Only the consumed prefix goes; an incomplete sequence stays at the front.
		pUnparsed.delete(0, i);
	}

	private void escape(String aArgs, char aCmd) {
		// Parameters are 1-based. "\033[5;12H" puts the cursor on row 4, column 11 (0-based);
		// "\033[H" splits to [""] and goes home; "\033[;5H" gives row 0, column 4. J clears the
		// whole screen and K clears from the cursor to the end of the row, whatever their
		// parameters.
		String[] wArgs = aArgs.split(";");
		if (aCmd == 'H') {
			pRow = wArgs[0].isEmpty() ? 0 : Integer.parseInt(wArgs[0]) - 1;
			pCol = wArgs.length < 2 ? 0 : Integer.parseInt(wArgs[1]) - 1;
		} else if (aCmd == 'J') {
			clear();
		} else if (aCmd == 'K') {
			for (int i = pCol; i < 80; i++) pScreen[pRow][i] = ' ';
		}
	}

	/** @return the screen as text, one line per row, trailing spaces cut. */
	public synchronized String screen() {
		StringBuilder wSB = new StringBuilder();
		// Always 24 lines, each ending with '\n', and blank rows become empty lines.
		for (char[] wLine : pScreen) wSB.append(new String(wLine).replaceAll(" +$", "")).append('\n');
		return wSB.toString();
	}

	/** Types the keys. */
	public CTermTestTerminal send(String aKeys) throws IOException {
		synchronized (this) {
			// Reset before the write so nothing the server sends in reply to these keys can arrive
			// before the reset and be lost.
			pSinceSend.setLength(0);
		}
		// Written outside the lock so the reader can keep applying output meanwhile. Each char
		// becomes one byte, e.g. KEY_BACKSPACE 0x7F.
		pSocket.getOutputStream().write(aKeys.getBytes(StandardCharsets.ISO_8859_1));
		pSocket.getOutputStream().flush();
		return this;
	}

	/** Waits until aDone holds; fails with aFailure and the screen after 10 s or once the connection closed. */
	private synchronized void waitUntil(BooleanSupplier aDone, String aFailure) throws InterruptedException {
		long wEnd = System.currentTimeMillis() + WAIT_MS;
		// The condition is checked before pClosed, so a match already received still passes after
		// the server hung up. The loop also absorbs spurious wakeups.
		while (!aDone.getAsBoolean()) {
			long wLeft = wEnd - System.currentTimeMillis();
			if (wLeft <= 0 || pClosed) throw new AssertionError(aFailure + ":\n" + screen());
			// wait releases the monitor so the reader can append, then takes it again before the
			// condition is tested.
			wait(wLeft);
		}
	}

	/** @return the screen once it shows the text; fails with the screen after 10 s. */
	public synchronized String waitFor(String aText) throws InterruptedException {
		// The monitor is reentrant, so screen() inside the condition runs on the lock already
		// held. The screen returned is the one that matched, since the reader cannot draw in
		// between.
		waitUntil(() -> screen().contains(aText), "[" + aText + "] not shown on");
		return screen();
	}

	/** @return the screen once it no longer shows the text (a box closed); fails with the screen after 10 s. */
	public synchronized String waitGone(String aText) throws InterruptedException {
		waitUntil(() -> !screen().contains(aText), "[" + aText + "] still shown on");
		return screen();
	}

	/** Types the keys, then waits for the text. */
	public String sendWait(String aKeys, String aText) throws Exception {
		send(aKeys);
		return waitFor(aText);
	}

	/**
	 * @return the bytes received since the last keys typed, as sent (escape sequences included),
	 *         once they hold the text; fails after 10 s.
	 */
	public synchronized String waitReceived(String aText) throws InterruptedException {
		// This searches the raw text, escape sequences included, received since the last send, so
		// it also sees output that a later drawing already replaced on the screen.
		waitUntil(() -> pSinceSend.indexOf(aText) != -1, "[" + aText + "] not received; screen");
		return pSinceSend.toString();
	}

	/** @return true once the server closed the connection (waits up to 10 s). */
	public synchronized boolean waitClosed() throws InterruptedException {
		long wEnd = System.currentTimeMillis() + WAIT_MS;
		while (!pClosed && System.currentTimeMillis() < wEnd) wait(wEnd - System.currentTimeMillis());
		return pClosed;
	}

	/**
	 * Waits until the cursor was last shown (ESC [ ? 25 h, as at the end of a drawing) at the row and
	 * column (from 1), not hidden since; fails after 10 s.
	 */
	public synchronized void waitCursor(int aRow, int aCol) throws InterruptedException {
		String wShow = ESC + "[?25h";
		String wAt = ESC + "[" + aRow + ";" + aCol + "H" + wShow;
		waitUntil(() -> {
			// This is where wAt must start if the last show is the tail of the move-and-show pair.
			// For row 2, column 12, wAt is "\033[2;12H\033[?25h", 13 characters, and wShow is 6. A
			// last show at index 100 gives 100 - 13 + 6 = 93, and wAt must be found exactly at 93.
			// When nothing was shown, lastIndexOf is -1, the result is negative and the condition
			// is false. A hide after that point makes it false too.
			int wAtLast = pSinceSend.lastIndexOf(wShow) - wAt.length() + wShow.length();
			return wAtLast >= 0 && pSinceSend.indexOf(wAt, wAtLast) == wAtLast && pSinceSend.lastIndexOf(ESC + "[?25l") <= wAtLast;
		}, "Cursor not shown at " + aRow + ";" + aCol + " on");
	}

	@Override
	public void close() throws IOException {
		// Only the client side is closed. The reader's blocked read then throws and it sets
		// pClosed; the server keeps running.
		pSocket.close();
	}
}
