/*
 * JUnit tests of X3 tables, the tab form, selection boxes, the choose window and its left list,
 * and the voice message. One server is started for the whole class and destroyed after the last
 * test; each test opens its own terminal in try-with-resources, so only the socket closes between
 * tests. function() logs ADMIN on, waiting directly for the logon window, and starts a profile
 * line by rank. tabForm toggles the tab form open and shut with the same sequence and waits until
 * the table is back, so the caller can go on typing at the table.
 */
package taltalix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static taltalix.CTermTestTerminal.ESC;
import static taltalix.CTermTestTerminal.KEY_DOWN;
import static taltalix.CTermTestTerminal.KEY_ENTER;
import static taltalix.CTermTestTerminal.KEY_F1;
import static taltalix.CTermTestTerminal.KEY_F10;
import static taltalix.CTermTestTerminal.KEY_F9;
import static taltalix.CTermTestTerminal.KEY_PGDN;
import static taltalix.CTermTestTerminal.KEY_PGUP;
import static taltalix.CTermTestTerminal.KEY_RIGHT;
import static taltalix.CTermTestTerminal.KEY_TAB;
import static taltalix.CTermTestTerminal.KEY_UP;
import static taltalix.CTermTestTerminal.SEQ_TABFORM;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import taltalix.server.CTermSrvManager;

/**
 * X3 table blocks and the tab form, the selection box, the choose window with its left list and
 * the voice message, typed on a VT100 terminal against the X3 stand-in, and the
 * table and left list rules they rest on.
 */
public class CTermX3TablesJobsTest {
	/** Rank in the profile of ADMIN of the functions Stock list, Items and Voice picking */
	private static final int FCT_STKLST = 3;
	/**
	 * Each rank is the number of Down presses from the first menu line: 3 Downs then Enter starts
	 * the fourth line.
	 */
	private static final int FCT_GESITM = 4;
	private static final int FCT_VOICE = 5;

	/**
	 * Shared by every test, so each test opens a new session on it.
	 */
	private static CTermSrvManager sServer;

	/**
	 * The session settings fix the solution, folder, host and port, and misc.stopleftliskey sets
	 * the left list's stop key.
	 */
	@BeforeClass
	public static void start() throws Exception {
		// the left list's stop key set to F1 (KEY_FBASE + 1)
		sServer = CTermTestTerminal.startServer("session.solution=SOL1", "session.folder=DEMO", "session.hostname=localhost",
				"session.port=17000", "misc.stopleftliskey=101");
	}

	@AfterClass
	public static void stop() {
		sServer.destroy();
	}

	/** Logs ADMIN on and runs the function of rank aRank of his profile; @return the terminal once aText shows. */
	private static CTermTestTerminal function(int aRank, String aText) throws Exception {
		CTermTestTerminal wTerm = new CTermTestTerminal(sServer);
		wTerm.waitFor("X3 logon");
		// Tab leaves the password field before Enter.
		wTerm.sendWait("ADMIN" + KEY_TAB + "admin" + KEY_TAB + KEY_ENTER, "Demo profile");
		// For example, rank 4 sends four Downs and then Enter.
		wTerm.sendWait(KEY_DOWN.repeat(aRank) + KEY_ENTER, aText);
		return wTerm;
	}

	/** @return the screen of the tab form of the selected line, once closed again (the table shown). */
	private static String tabForm(CTermTestTerminal aTerm, String aTitle) throws Exception {
		// The first SEQ_TABFORM opens the form, and its title is returned with the form's screen.
		String wScreen = aTerm.sendWait(SEQ_TABFORM, aTitle);
		// the form shows Description too: its title gone, the table is back and its line set
		aTerm.send(SEQ_TABFORM).waitGone(aTitle);
		// Waiting for the Description heading makes sure the table is drawn again before the
		// caller types.
		aTerm.waitFor("Description");
		return wScreen;
	}

	/**
	 * The rows X3 sends, a line selected with the arrows shown by the tab form, the next page
	 * from X3 with the page button (X3PG, offered while the table has the focus) replacing the rows.
	 */
	@Test
	public void tableRowsPageButtonAndTabForm() throws Exception {
		try (CTermTestTerminal wTerm = function(FCT_STKLST, "IT010")) {
			// The page button shows only while the table has the focus, which Tab gives it below.
			assertFalse(wTerm.screen().contains("Pag"));
			wTerm.sendWait(KEY_TAB, "Pag");
			wTerm.send(KEY_DOWN + KEY_DOWN);
			String wForm = tabForm(wTerm, "Line 3/12");
			assertTrue(wForm, wForm.contains("IT003") && wForm.contains("Nut M6"));

			String wScreen = wTerm.sendWait(KEY_F9, "1  IT013");
			assertFalse(wScreen, wScreen.contains("IT001"));
			wForm = tabForm(wTerm, "Line 1/12");
			assertTrue(wForm, wForm.contains("Chain 1m"));
		}
	}

	/**
	 * On a field with a selection the Selection button opens _SELBOX titled with the field's
	 * label; End closes it, OK on a line sets the field.
	 */
	@Test
	public void selectionBoxSetsField() throws Exception {
		try (CTermTestTerminal wTerm = function(FCT_GESITM, "IT012")) {
			// Two Downs then Enter open the third entry's window with its Unit field.
			wTerm.sendWait(KEY_DOWN + KEY_DOWN + KEY_ENTER, "Unit");
			// "Sel" shows only on a field with a selection, so it shows the field reached by Tab
			// has one.
			wTerm.sendWait(KEY_TAB, "Sel");
			// In this slot F9 is Selection; the box lists units from 1 EA down to 6 KG and is
			// titled with the field's label.
			String wBox = wTerm.sendWait(KEY_F9, "6 KG");
			assertTrue(wBox, wBox.contains("Unit") && wBox.contains("1 EA"));
			// End closes the box and leaves the field at EA.
			wTerm.sendWait(KEY_F10, "Unit         EA");

			wTerm.sendWait(KEY_F9, "6 KG");
			// The third line of the box is PAC, and Enter sets it as the field's value.
			wTerm.send(KEY_DOWN + KEY_DOWN + KEY_ENTER);
			String wScreen = wTerm.waitFor("Unit         PAC");
			assertFalse(wScreen, wScreen.contains("KG"));
		}
	}

	/**
	 * The left list loads through the left-list controller, the configured stop key ending the loading;
	 * page down goes on after the last entry loaded, page up comes back; OK on a line opens the
	 * function's window with it.
	 */
	@Test
	public void chooseLeftListStopPagesAndSelect() throws Exception {
		try (CTermTestTerminal wTerm = function(FCT_GESITM, "Press the stop key")) {
			// the stop key counts once the loading has started, just after the hold message
			Thread.sleep(200);
			// F1 is the stop key configured above. IT012 missing shows that the loading stopped
			// before all entries were loaded.
			String wScreen = wTerm.sendWait(KEY_F1, "IT001");
			assertTrue(wScreen, wScreen.contains("Items") && wScreen.contains("Code") && !wScreen.contains("IT012"));

			// Page down past the last entry loaded loads more, starting at IT013.
			wScreen = wTerm.sendWait(KEY_PGDN, "IT013");
			assertFalse(wScreen, wScreen.contains("IT001"));
			wTerm.sendWait(KEY_PGUP, "IT001");

			// Down from IT001 selects IT002, and Enter opens its window with the Unit field.
			wScreen = wTerm.sendWait(KEY_DOWN + KEY_ENTER, "Unit");
			assertTrue(wScreen, wScreen.contains("IT002") && wScreen.contains("Bolt M8") && wScreen.contains("BOX"));
		}
	}

	/** The validation sends the voice message built from the values typed, as is. */
	@Test
	public void voiceMessageSentAsIs() throws Exception {
		try (CTermTestTerminal wTerm = function(FCT_VOICE, "Location")) {
			wTerm.send("A12" + KEY_TAB);
			// X3 puts the focus on Quantity: the cursor goes there (keys typed before are dropped)
			wTerm.waitReceived(ESC + "[3;12H");
			// The cursor has reached Quantity, so B5 is typed there and not dropped.
			wTerm.sendWait("B5", "B5");
			wTerm.send(KEY_ENTER);
			// The message is checked in the raw text received since the Enter.
			wTerm.waitReceived("Go to location A12, pick B5");
		}
	}

	/**
	 * The table keeps its selection within its rows: up on the first line and down on the last
	 * stay, down past the last line shown scrolls, page up and page down past the ends stop on the
	 * first and last lines.
	 */
	@Test
	public void tableSelectionStopsAtEdges() throws Exception {
		try (CTermTestTerminal wTerm = function(FCT_STKLST, "IT010")) {
			wTerm.sendWait(KEY_TAB, "Pag");
			wTerm.send(KEY_UP);
			tabForm(wTerm, "Line 1/12");
			String wScreen = wTerm.sendWait(KEY_DOWN.repeat(11), "12 IT012");
			assertFalse(wScreen, wScreen.contains("IT001"));
			wTerm.send(KEY_DOWN);
			tabForm(wTerm, "Line 12/12");
			wTerm.send(KEY_PGUP + KEY_PGUP);
			tabForm(wTerm, "Line 1/12");
			wTerm.send(KEY_PGDN + KEY_PGDN + KEY_PGDN);
			assertTrue(tabForm(wTerm, "Line 12/12").contains("Bracket T"));
		}
	}

	/**
	 * The selected cell of a table with line numbers is in the first data column, shown reversed
	 * when the table takes the focus and after Home.
	 */
	@Test
	public void tableSelectsFirstDataColumn() throws Exception {
		try (CTermTestTerminal wTerm = function(FCT_STKLST, "IT010")) {
			// ESC[7m is reverse video; the selected cell is IT001, the first data column, not the
			// line-number column.
			wTerm.send(KEY_TAB).waitReceived(ESC + "[7mIT001");
			wTerm.send(KEY_DOWN + KEY_RIGHT).waitReceived(ESC + "[7mBolt M8");
			// ESC[H is sent here as the Home key, which goes back to IT001.
			wTerm.send(ESC + "[H").waitReceived(ESC + "[7mIT001");
		}
	}

	/**
	 * Quick selection: its key switches the mode on (input fields over the titles) and off; OK
	 * sends the values typed in each column (Tab to the next) and leaves the mode, a value matching
	 * no entry keeping the list.
	 */
	@Test
	public void chooseQuickSelection() throws Exception {
		try (CTermTestTerminal wTerm = function(FCT_GESITM, "IT012")) {
			// The first F9 turns quick selection on, and the dotted input fields appear over the
			// titles.
			wTerm.sendWait(KEY_F9, "............");
			// The second F9 turns it off: the titles are back and the fields are gone.
			String wScreen = wTerm.sendWait(KEY_F9, "Code");
			assertFalse(wScreen, wScreen.contains("......"));

			// ZZ matches nothing. Enter shows the message and a second Enter closes it, with the
			// list still shown.
			wTerm.sendWait(KEY_F9 + "ZZ", "ZZ");
			wTerm.sendWait(KEY_ENTER, "No entry matches");
			wTerm.sendWait(KEY_ENTER, "Code");

			// "it02" goes in the first column and "ca" in the second after Tab; OK ends with IT022
			// Cable 2.5mm in the Unit window.
			wTerm.sendWait(KEY_F9 + "it02" + KEY_TAB + "ca", "ca");
			wScreen = wTerm.sendWait(KEY_ENTER, "Unit");
			assertTrue(wScreen, wScreen.contains("IT022") && wScreen.contains("Cable 2.5mm"));
		}
	}
}
