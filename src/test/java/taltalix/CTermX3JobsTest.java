/*
 * JUnit tests of X3 windows and message boxes on the terminal. Each test gets its own server,
 * started with the session monitor sleeptime at 100, and its own terminal; both are closed after
 * it. logon, move and openOrder chain keys and waits so every step starts from a screen that is
 * known to be drawn. Asserts take the screen returned by the wait that ended the step, so the text
 * they check is the text that made the wait succeed. waitX3Reply and x3Open look into the first
 * active session of the server rather than at the screen.
 */
package taltalix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static taltalix.CTermTestTerminal.ESC;
import static taltalix.CTermTestTerminal.KEY_BACKTAB;
import static taltalix.CTermTestTerminal.KEY_DOWN;
import static taltalix.CTermTestTerminal.KEY_ENTER;
import static taltalix.CTermTestTerminal.KEY_F1;
import static taltalix.CTermTestTerminal.KEY_F10;
import static taltalix.CTermTestTerminal.KEY_F2;
import static taltalix.CTermTestTerminal.KEY_RIGHT;
import static taltalix.CTermTestTerminal.KEY_TAB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import taltalix.common.CTermResources;
import taltalix.server.CTermSrvManager;
import taltalix.win.CTermWinManager;

/**
 * The PROFILE menu, the X3 windows and the X3 message boxes, typed on a VT100 terminal
 * against the X3 stand-in (users ADMIN with the V5 profile, OPER with the V4 one), and the rules
 * they rest on. The fields of the X3 windows sit at column 12 of rows 2, 4, 6 and 8; keys typed
 * while X3 answers are dropped, so each move waits for the cursor on its new field.
 */
public class CTermX3JobsTest {
	private static final String LOGON = "X3 logon";
	private static final String PROFILE_V5 = "Demo profile";
	private static final String PROFILE_V4 = "Warehouse profile";
	private static final String QUESTION = "Record this order?";

	private CTermSrvManager pServer;
	private CTermTestTerminal pTerm;

	@Before
	public void setUp() throws Exception {
		// Becomes termserver.ctermconfig.session.monitor.sleeptime=100 through
		// CTermTestTerminal.config, on a new free port for each test.
		pServer = CTermTestTerminal.startServer("session.monitor.sleeptime=100");
		pTerm = new CTermTestTerminal(pServer);
	}

	@After
	public void tearDown() throws Exception {
		// The terminal is closed before the server is destroyed, so its reader thread ends on the
		// closed socket.
		pTerm.close();
		pServer.destroy();
	}

	/** Logs on to the first X3 application and waits for the profile. */
	private String logon(String aUser, String aPwd, String aProfile) throws Exception {
		// SOL1 is waited for first, so the Enter is not sent before the first screen is drawn.
		pTerm.waitFor("SOL1");
		pTerm.sendWait(KEY_ENTER, LOGON);
		// This is not awaited: only the profile after the following Enter shows that the logon was
		// taken.
		pTerm.send(aUser + KEY_TAB + aPwd);
		return pTerm.sendWait(KEY_ENTER, aProfile);
	}

	/** Moves to the next (or previous) field and waits for the cursor on it. */
	private void move(String aKey, int aRow) throws Exception {
		pTerm.send(aKey);
		// Column 12 is where every field of these windows starts, so only the row changes.
		pTerm.waitCursor(aRow, 12);
	}

	/** Opens the order entry of the V4 profile (its second line). */
	private void openOrder() throws Exception {
		logon("OPER", "oper", PROFILE_V4);
		// Down then Enter starts the second line of the top level.
		pTerm.send(KEY_DOWN + KEY_ENTER);
		pTerm.waitFor("Order no.");
		// The cursor on row 2 shows that the window has finished drawing, so the test's first keys
		// are not dropped.
		pTerm.waitCursor(2, 12);
	}

	private static String msg(String aKey) {
		// A new CTermResources for English on each call, so the expected text is the same message
		// the server shows.
		return new CTermResources("ENG", "ENG").getUserMsg(aKey);
	}

	/** Waits until the X3 window on top no longer waits for an X3 reply (the keys typed meanwhile are dropped). */
	private void waitX3Reply() throws Exception {
		CTermWinManager wMgr = pServer.getSessionList().getFirstActive().getWindowsMgr();
		// Polls for up to 1000 × 10 ms = 10 s, then returns without failing. It stops as soon as
		// no X3 window is on top or the top one is no longer waiting.
		for (int i = 0; i < 1000 && wMgr.x3WindowPeek() != null && wMgr.x3WindowPeek().x3ReplyWait(); i++) Thread.sleep(10);
	}

	private boolean x3Open() throws Exception {
		// Reads the X3 manager of the first active session, the only one these tests open.
		return pServer.getSessionList().getFirstActive().getCtx().getX3Manager().adxCliIsOpen();
	}

	/**
	 * The menu of a V5 profile: Enter drills into a menu (its items from its own file) and starts a
	 * function; End closes the function's window back to the same level, drills out, and on the top
	 * level closes the X3 connection, back to LOGON.
	 */
	@Test
	public void profileV5DrillsInStartsAndEndsClosesX3() throws Exception {
		String wScreen = logon("ADMIN", "admin", PROFILE_V5);
		// In the menu, entries drawn with '+' are drilled into and those with a leading space are
		// functions.
		assertTrue(wScreen, wScreen.contains("+Sales") && wScreen.contains(" Stock movement"));
		wScreen = pTerm.sendWait(KEY_ENTER, " Order entry");
		assertFalse(wScreen, wScreen.contains(PROFILE_V5) || wScreen.contains("+Sales"));
		pTerm.sendWait(KEY_ENTER, "Order no.");
		pTerm.waitCursor(2, 12);
		// F10 is End. Here it goes back to the menu level of the function, not to the top.
		wScreen = pTerm.sendWait(KEY_F10, " Order entry");
		assertFalse(wScreen, wScreen.contains("Order no.") || wScreen.contains(PROFILE_V5));
		wScreen = pTerm.sendWait(KEY_F10, PROFILE_V5);
		assertTrue(wScreen, wScreen.contains("+Sales"));
		// At the top level X3 is still open; only the next End closes it.
		assertTrue(x3Open());
		pTerm.sendWait(KEY_F10, LOGON);
		assertFalse(x3Open());
	}

	/**
	 * Menu rules: a V4 profile holds its whole tree in one file, a menu's items being its children;
	 * End drills out to the top level, whose functions still start.
	 */
	@Test
	public void profileV4MenuItemsAreItsChildren() throws Exception {
		String wScreen = logon("OPER", "oper", PROFILE_V4);
		assertTrue(wScreen, wScreen.contains("+Stock") && wScreen.contains(" Order entry"));
		wScreen = pTerm.sendWait(KEY_ENTER, " Stock movement");
		assertFalse(wScreen, wScreen.contains(PROFILE_V4) || wScreen.contains(" Order entry"));
		wScreen = pTerm.sendWait(KEY_F10, PROFILE_V4);
		assertTrue(wScreen, wScreen.contains("+Stock") && !wScreen.contains(" Stock movement"));
		// At the top level, Down then Enter still starts Order entry.
		pTerm.send(KEY_DOWN + KEY_ENTER);
		pTerm.waitFor("Order no.");
	}

	/**
	 * In an X3 window, typed characters echo (the password as '*'), Tab (or the right arrow past the end of the
	 * value) moves through the fields and on to the second screen, Backtab moves back, Enter
	 * validates (the question answered yes by its first function key, then the values X3 got), End
	 * closes the window.
	 */
	@Test
	public void x3WindowInputMovesValidatesAndEnds() throws Exception {
		openOrder();
		// Waiting for the echo of each typed value makes sure it was taken before the move.
		pTerm.sendWait("A100", "A100");
		move(KEY_TAB, 4);
		pTerm.sendWait("ACME", "ACME");
		// The right arrow at the end of "ACME" leaves the field, like Tab.
		move(KEY_RIGHT, 6);
		pTerm.sendWait("12.5", "12.5");
		move(KEY_TAB, 8);
		// The quantity is reformatted on focus-out, 12.5 becoming 12.50.
		pTerm.waitFor("12.50");
		pTerm.sendWait("311226", "311226");
		// Tab on the last field (row 8) goes to row 2 of the second screen.
		move(KEY_TAB, 2);
		String wScreen = pTerm.waitFor("Operator");
		assertFalse(wScreen, wScreen.contains("Order no."));
		pTerm.sendWait("JOE", "JOE");
		move(KEY_TAB, 4);
		// The PIN echoes as four '*' followed by the field's filler dots, and the typed digits
		// never show.
		wScreen = pTerm.sendWait("1234", "****..");
		assertFalse(wScreen, wScreen.contains("1234"));
		move(KEY_BACKTAB, 2);
		pTerm.sendWait(KEY_ENTER, QUESTION);
		// F1 answers yes; X3 then shows the values it received.
		wScreen = pTerm.sendWait(KEY_F1, "Operator: JOE");
		assertTrue(wScreen, wScreen.contains("Order no.: A100") && wScreen.contains("Quantity: 12.50")
				&& wScreen.contains("Delivery: 31/12/2026") && wScreen.contains("PIN: ****"));
		// Enter closes the result, and the cursor on row 2 shows that the window is back.
		pTerm.send(KEY_ENTER);
		pTerm.waitCursor(2, 12);
		wScreen = pTerm.sendWait(KEY_F10, PROFILE_V4);
		assertFalse(wScreen, wScreen.contains("Operator"));
	}

	/**
	 * Field input rules, through the session's formatter: a character the format refuses is not taken; on
	 * focus-out a number gets its decimals and a date its format; a value the format can't read
	 * keeps the focus on Tab, and Backtab forces the last good value back.
	 */
	@Test
	public void fieldInputRulesThroughTheFormatter() throws Exception {
		openOrder();
		move(KEY_TAB, 4);
		move(KEY_TAB, 6);
		// The 'x' is refused, so "5x7" shows as 57.
		pTerm.sendWait("5x7", "57");
		move(KEY_TAB, 8);
		pTerm.waitFor("57.00");
		// refused on Tab: the focus stays, the cursor back on the first character
		pTerm.send("K" + KEY_TAB + "9");
		// The 9 sits on the first character of the field, followed by filler dots, which shows the
		// cursor went back to the start after the refused Tab.
		pTerm.waitFor("Delivery   9.");
		// Backtab leaves the field in spite of the bad value and puts back its last good value,
		// which is empty here.
		move(KEY_BACKTAB, 6);
		String wScreen = pTerm.screen();
		assertFalse(wScreen, wScreen.contains("Delivery   9"));
		move(KEY_TAB, 8);
		pTerm.send("311226");
		move(KEY_TAB, 2);
		// Leaving the field and coming back shows the date in its stored format.
		move(KEY_BACKTAB, 8);
		wScreen = pTerm.waitFor("31/12/2026");
		assertTrue(wScreen, wScreen.contains("57.00"));
	}

	/** After the Insert key, characters typed inside the value go in at the cursor, in their order. */
	@Test
	public void insertModeKeepsTypedOrder() throws Exception {
		openOrder();
		pTerm.sendWait("AD", "AD");
		// ESC[D is the left arrow and puts the cursor between A and D; ESC[2~ is Insert, so BC
		// goes in before D. "Order no." is 9 characters and 2 spaces, which puts the value at
		// column 12.
		pTerm.sendWait(ESC + "[D" + ESC + "[2~" + "BC", "Order no.  ABCD");
	}

	/**
	 * The window's first function key validates; the question answered no (its second function
	 * key) goes back to X3, which records nothing: the window is back, and the next validation asks
	 * again.
	 */
	@Test
	public void questionAnsweredNoLeavesTheWindow() throws Exception {
		openOrder();
		pTerm.sendWait("B7", "B7");
		// F1 is the window's first function key, which validates here.
		pTerm.sendWait(KEY_F1, QUESTION);
		pTerm.send(KEY_F2);
		pTerm.waitCursor(2, 12);
		// The screen is read only once X3 has answered, so no redraw can come after it.
		waitX3Reply();
		String wScreen = pTerm.screen();
		assertFalse(wScreen, wScreen.contains(QUESTION) || wScreen.contains("Order no.: B7"));
		// Two spaces after the label mark the field still holding B7, unlike the "Order no.: B7"
		// result form.
		assertTrue(wScreen, wScreen.contains("Order no.  B7"));
		pTerm.sendWait(KEY_F1, QUESTION);
	}

	/** A box with an automatic reply closes by itself and gives the window back. */
	@Test
	public void boxWithAutomaticReplyClosesByItself() throws Exception {
		logon("ADMIN", "admin", PROFILE_V5);
		// The second line of the V5 top level opens the window with a Location field.
		pTerm.send(KEY_DOWN + KEY_ENTER);
		pTerm.waitFor("Location");
		pTerm.waitCursor(2, 12);
		pTerm.sendWait("IT1", "IT1");
		// "Item: IT1" shows only while the box is up; the cursor back on row 2 and the check below
		// show it closed without a key.
		pTerm.sendWait(KEY_ENTER, "Item: IT1");
		pTerm.waitCursor(2, 12);
		String wScreen = pTerm.screen();
		assertFalse(wScreen, wScreen.contains("Item: IT1"));
	}

	/**
	 * The message of a function that ends the X3 session, then the close-client box under it;
	 * its OK closes the client with the goodbye text.
	 */
	@Test
	public void abortMessageClosesTheClient() throws Exception {
		logon("OPER", "oper", PROFILE_V4);
		// The third line of the V4 top level starts the function that ends the X3 session.
		pTerm.send(KEY_DOWN + KEY_DOWN + KEY_ENTER);
		pTerm.waitFor("X3 session ended: goodbye");
		// Enter is OK on the X3 message, which leaves the close-client box showing.
		String wScreen = pTerm.sendWait(KEY_ENTER, msg("win.msgbox.closeclient"));
		assertFalse(wScreen, wScreen.contains("X3 session ended"));
		pTerm.sendWait(KEY_ENTER, msg("win.splash.quitok"));
		// After the goodbye text the server closes the connection.
		assertTrue(pTerm.waitClosed());
	}
}
