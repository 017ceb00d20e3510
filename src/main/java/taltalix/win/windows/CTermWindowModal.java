/*
 * Draws a modal message box in its own screen matrix and takes every event while it is up. The
 * constructors set the button list from the type, put the type's title before the title, pick the
 * focused button and can start a timer that pushes Enter after a delay. processEvent maps function
 * keys, Enter and arrows onto buttons. answer runs the handler hook and then close, which pushes a
 * close request to the events manager only once; the pClosed flag guarding this is shared with the
 * timer thread. getScreenMatrix redraws only when needed: it copies the window underneath (or
 * clears), then draws the title, the wrapped message and the buttons, centred vertically.
 */
package taltalix.win.windows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import taltalix.common.CTermObject;
import taltalix.events.CTermEventWin;
import taltalix.screens.CTermScrnMatrix;
import taltalix.win.fields.CTermWinFieldBuffer;

/**
 * A modal box drawn over the window that opened it (or over a blank screen), in its own screen
 * matrix of the window's size: a title line, the message and a line of buttons, in the middle of
 * the screen.
 * <p>
 * Its type (TYPE_*, also the type of the X3 messages) gives its buttons and the kind added to its
 * title. The default button (from 1) has the focus first; arrows and tabs move the focus, Enter
 * answers the focused button, function key N answers button N. An answer calls onButtonXxx (which
 * does nothing by default), then closes the box. With an answer delay (seconds) the box answers
 * Enter by itself when the delay is over.
 */
public class CTermWindowModal extends CTermObject {

	public static final int TYPE_SPLASH = -1;
	public static final int TYPE_INFO = 0;
	public static final int TYPE_WARNING = 1;
	public static final int TYPE_ERROR = 2;
	public static final int TYPE_YESNO = 3;
	public static final int TYPE_YESNOCANCEL = 4;
	public static final int TYPE_OKCANCEL = 5;
	public static final int TYPE_ABORTRETRYIGNORE = 6;
	public static final int TYPE_RETRYCANCEL = 7;

	/** Buttons: their numbers are the X3 reply codes of {@link CTermWindowMsgBoxX3} */
	public static final int BTN_ABORT = 0;
	/**
	 * Button numbers are also indexes into BTN_LABELS, so the array order must follow these
	 * values.
	 */
	public static final int BTN_CANCEL = 1;
	public static final int BTN_IGNORE = 2;
	public static final int BTN_NO = 3;
	public static final int BTN_YES = 4;
	public static final int BTN_OK = 5;
	public static final int BTN_RETRY = 6;

	/** Label keys (messages resources) by button number */
	private static final String[] BTN_LABELS = {"btn.abort", "btn.cancel", "btn.ignore", "btn.no", "btn.yes", "btn.ok", "btn.retry"};

	/**
	 * The window under the box; it stays null for a box built over a blank screen, and
	 * getScreenMatrix then clears instead of copying.
	 */
	private CTermWindow pWindow = null;
	private String pTitle;
	private String pMessage = "";
	private int pType;
	/**
	 * The buttons in the order they are drawn, left to right; pFocusBtn indexes this list.
	 */
	private ArrayList<Integer> pButtons = new ArrayList<>(3);
	/**
	 * An index into pButtons, not a button number.
	 */
	private int pFocusBtn = 0;
	/**
	 * Screen line of the buttons, computed by draw before drawButtons uses it.
	 */
	private int pButtonsLine = 0;
	private CTermScrnMatrix pScrnMatrix;
	private boolean pNeedsRedraw = true;
	/**
	 * Volatile because the timer thread reads it while the event processing sets it.
	 */
	private volatile boolean pClosed = false;
	/**
	 * Null when there is no answer delay; close cancels it.
	 */
	private Timer pTimer = null;

	/**
	 * A box over the window aCreator, of its size.
	 * @param aType box type (TYPE_*)
	 * @param aDefBtn default button, from 1
	 * @param aUserMaxSleep answer delay in seconds, 0 for none
	 */
	public CTermWindowModal(CTermWindow aCreator, String aTitle, int aType, int aDefBtn, int aUserMaxSleep) throws Exception {
		this(aCreator, aTitle, aType, aDefBtn, aUserMaxSleep, aCreator.getNbCols(), aCreator.getNbLines());
		// Set after the chained constructor, since this(...) must be the first statement; nothing
		// in that constructor reads pWindow.
		pWindow = aCreator;
	}

	/**
	 * A box over a blank screen of aNbCols x aNbLines.
	 */
	public CTermWindowModal(CTermObject aCreator, String aTitle, int aType, int aDefBtn, int aUserMaxSleep, int aNbCols, int aNbLines) throws Exception {
		super(aCreator);
		// A null title is taken as empty, so titleAddType then leaves only the type's title.
		pTitle = (aTitle == null) ? "" : aTitle;
		pType = aType;
		pScrnMatrix = new CTermScrnMatrix(this, aNbCols, aNbLines);
		setButtonList();
		titleAddType();
		// Example: default button 2 on a yes/no/cancel box focuses index 1 (No); 0 or anything
		// above the button count focuses index 0.
		pFocusBtn = (aDefBtn >= 1 && aDefBtn <= pButtons.size()) ? aDefBtn - 1 : 0;
		if (aUserMaxSleep > 0) {
			// The second argument makes it a daemon timer, so it does not keep the JVM alive.
			pTimer = new Timer("CTermWindowModal", true);
			pTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// The timer does not answer itself; it pushes an Enter key, so the answer runs
					// through processEvent like a user key and picks the focused button. The
					// pClosed test skips the push once the box is closed.
					if (!pClosed) getCtx().getEventsMgr().pushEvent(CTermEventWin.getWinEvtInputKey(CTermEventWin.KEY_ENTER));
				}
			}, aUserMaxSleep * 1000L);
		}
	}

	/**
	 * Sets the buttons of the box's type.
	 */
	protected void setButtonList() {
		// Splash, info, warning and error types fall to the default and get a single OK button.
		switch (pType) {
			case TYPE_YESNO:
				Collections.addAll(pButtons, BTN_YES, BTN_NO);
				break;
			case TYPE_YESNOCANCEL:
				Collections.addAll(pButtons, BTN_YES, BTN_NO, BTN_CANCEL);
				break;
			case TYPE_OKCANCEL:
				Collections.addAll(pButtons, BTN_OK, BTN_CANCEL);
				break;
			case TYPE_ABORTRETRYIGNORE:
				Collections.addAll(pButtons, BTN_ABORT, BTN_RETRY, BTN_IGNORE);
				break;
			case TYPE_RETRYCANCEL:
				Collections.addAll(pButtons, BTN_RETRY, BTN_CANCEL);
				break;
			default:
				pButtons.add(BTN_OK);
		}
	}

	/**
	 * Puts the kind of the box (title "title.msgbox.&lt;type&gt;") before its title.
	 */
	protected void titleAddType() {
		// Example: type 3 reads "title.msgbox.3"; with a title "Save" the result is that type
		// title, " - ", then "Save".
		String wType = getResources().getTitle("title.msgbox." + pType);
		pTitle = (pTitle.length() == 0) ? wType : wType + " - " + pTitle;
	}

	public String getTitle() {
		return pTitle;
	}

	public void setMessage(String aMsg) {
		// Null is shown as empty, and the redraw flag makes the next getScreenMatrix draw the new
		// text.
		pMessage = (aMsg == null) ? "" : aMsg;
		setRedraw(true);
	}

	public boolean isSplash() {
		return pType == TYPE_SPLASH;
	}

	/**
	 * Only the reconnect box overrides this to return true.
	 */
	public boolean isReconnectMsgBox() {
		return false;
	}

	public boolean needsRedraw() {
		return pNeedsRedraw;
	}

	public void setRedraw(boolean aRedraw) {
		pNeedsRedraw = aRedraw;
	}

	// Events processing

	/**
	 * Every event is taken by the box.
	 */
	public boolean processEvent(CTermEventWin aEvent) throws Exception {
		if (traceOn()) traceBeginStep("Process event - Modal [" + pTitle + "]");

		if (aEvent.isFunctionKey()) {
			// F1 gives index 0. On a yes/no box F2 answers No, and a function key above the button
			// count is ignored.
			int wIdx = aEvent.getFirstParamInt() - CTermEventWin.KEY_FBASE - 1;
			if (wIdx < pButtons.size()) answer(pButtons.get(wIdx));
		} else if (aEvent.isKey() && !pButtons.isEmpty()) {
			switch (aEvent.getFirstParamInt()) {
				case CTermEventWin.KEY_ENTER:
				case CTermEventWin.KEY_RETURN:
					answer(pButtons.get(pFocusBtn));
					break;
				case CTermEventWin.KEY_ARROW_LEFT:
				case CTermEventWin.KEY_TAB_LEFT:
					// Adding the size keeps the value non-negative: with 3 buttons and focus 0, (0
					// + 3 - 1) % 3 = 2, so focus wraps to the last button.
					pFocusBtn = (pFocusBtn + pButtons.size() - 1) % pButtons.size();
					setRedraw(true);
					break;
				case CTermEventWin.KEY_ARROW_RIGHT:
				case CTermEventWin.KEY_TAB_RIGHT:
					// With 3 buttons, focus 2 wraps to 0.
					pFocusBtn = (pFocusBtn + 1) % pButtons.size();
					setRedraw(true);
					break;
			}
		}

		if (traceOn()) traceEndStep();
		// Every event is consumed, even keys that do nothing here, so none reaches the window
		// under the box.
		return true;
	}

	/**
	 * Calls the button's handler, then closes the box; a closed box answers no more.
	 */
	private void answer(int aBtn) throws Exception {
		// An Enter from the timer may already be queued when a user answer closes the box; this
		// guard drops it.
		if (pClosed) return;
		// BTN_LABELS is indexed by button number.
		if (traceOn()) traceWrite("Answer - Button=" + BTN_LABELS[aBtn]);
		switch (aBtn) {
			case BTN_ABORT:
				onButtonAbort();
				break;
			case BTN_CANCEL:
				onButtonCancel();
				break;
			case BTN_IGNORE:
				onButtonIgnore();
				break;
			case BTN_NO:
				onButtonNo();
				break;
			case BTN_YES:
				onButtonYes();
				break;
			case BTN_RETRY:
				onButtonRetry();
				break;
			// BTN_OK, and any number not listed above, goes to onButtonOk.
			default:
				onButtonOk();
		}
		// Handlers that close the box themselves make this call do nothing, because of the pClosed
		// guard in close.
		close();
	}

	/**
	 * The answers' handlers: nothing by default, the box is closed after them; a handler that posts
	 * an event for the window under the box closes it first.
	 */
	protected void onButtonOk() throws Exception {
	}

	protected void onButtonCancel() throws Exception {
	}

	protected void onButtonIgnore() throws Exception {
	}

	protected void onButtonNo() throws Exception {
	}

	protected void onButtonYes() throws Exception {
	}

	protected void onButtonAbort() throws Exception {
	}

	protected void onButtonRetry() throws Exception {
	}

	/**
	 * Asks the windows manager to remove the box (once).
	 */
	protected void close() {
		// The guard keeps the close request, and the timer cancel, to one time even when close is
		// called again.
		if (!pClosed) {
			pClosed = true;
			if (pTimer != null) pTimer.cancel();
			// The box is not removed here; it is removed when the manager handles this pushed
			// request.
			getCtx().getEventsMgr().pushCloseWindowModal();
		}
	}

	// Display

	/**
	 * Redrawn when asked or when the window under it was changed.
	 */
	public CTermScrnMatrix getScreenMatrix() throws Exception {
		// If the window underneath must redraw, the copy taken last time is out of date, so the
		// box is redrawn over a fresh copy. Only the box's own flag is reset afterwards.
		if (pNeedsRedraw || (pWindow != null && pWindow.needsRedraw())) {
			if (traceOn()) traceBeginStep("Redraw - Modal [" + pTitle + "]");
			if (pWindow != null) pScrnMatrix.copy(pWindow.getScreenMatrix());
			else pScrnMatrix.clear();
			draw(pScrnMatrix);
			setRedraw(false);
			if (traceOn()) traceEndStep();
		}
		return pScrnMatrix;
	}

	protected void draw(CTermScrnMatrix aScreen) throws Exception {
		int wNbCols = aScreen.getNbCols();
		ArrayList<String> wLines = new ArrayList<>();
		// The message splits on "\n" or "\r\n" and each paragraph wraps on its own; an empty
		// paragraph still gives one empty line.
		for (String wPara : pMessage.split("\r?\n")) wrap(wPara, wNbCols, wLines);

		int wNbBtnLines = pButtons.isEmpty() ? 0 : 1;
		int wHeight = min(1 + wLines.size() + wNbBtnLines, aScreen.getNbLines());
		int wLine = (aScreen.getNbLines() - wHeight) / 2 + 1;

		aScreen.put(wLine, 1, wNbCols, CTermWinFieldBuffer.newInstance(strAlignCenter(pTitle, wNbCols, ' ')), getVTConfig().getDispAttrScreenTitle());
		// When the height is capped by the screen, the message lines that do not fit are dropped.
		for (int i = 0; i < wHeight - 1 - wNbBtnLines; i++) {
			aScreen.put(wLine + 1 + i, 1, wNbCols, CTermWinFieldBuffer.newInstance(strAlignLeft(wLines.get(i), wNbCols, ' ')), (short) 0);
		}
		pButtonsLine = wLine + wHeight - 1;
		drawButtons(aScreen);
		// The cursor is hidden because the box takes no text input.
		aScreen.hideCursor();
	}

	/**
	 * The buttons centered on the box's last line, the focused one in brackets and highlighted.
	 */
	public void drawButtons(CTermScrnMatrix aScreen) throws Exception {
		ArrayList<String> wLabels = new ArrayList<>(pButtons.size());
		// Starting at -1 counts one space between labels but none after the last. Example: "[Yes]"
		// and " No " give -1 + 6 + 5 = 10, so on 80 columns the buttons start at column (80 - 10)
		// / 2 + 1 = 36.
		int wWidth = -1;
		for (int i = 0; i < pButtons.size(); i++) {
			String wLabel = getResources().getLabel(BTN_LABELS[pButtons.get(i)]);
			wLabels.add(i == pFocusBtn ? "[" + wLabel + "]" : " " + wLabel + " ");
			wWidth += wLabels.get(i).length() + 1;
		}
		// The whole line is blanked first, so text copied from the window underneath does not show
		// between the buttons.
		aScreen.putFillingChars(pButtonsLine, 1, aScreen.getNbCols(), ' ', (short) 0);
		int wCol = max((aScreen.getNbCols() - wWidth) / 2, 0) + 1;
		for (int i = 0; i < wLabels.size(); i++) {
			String wLabel = wLabels.get(i);
			aScreen.put(pButtonsLine, wCol, wLabel.length(), CTermWinFieldBuffer.newInstance(wLabel),
					i == pFocusBtn ? getVTConfig().getDispAttrGridSelect() : (short) 0);
			wCol += wLabel.length() + 1;
		}
	}

	/**
	 * Cuts a paragraph into lines of aWidth at most, at spaces when it can.
	 */
	private static void wrap(String aText, int aWidth, ArrayList<String> aLines) {
		// Example with width 10: "hello world again" cuts at the space at index 5, giving "hello",
		// then "world", then "again". If no space is found, or the only one is at index 0, the cut
		// is made at exactly the width. A space at index aWidth gives a line of exactly aWidth
		// characters.
		String wRest = aText.trim();
		do {
			int wCut = wRest.length();
			if (wCut > aWidth) {
				wCut = wRest.lastIndexOf(' ', aWidth);
				if (wCut <= 0) wCut = aWidth;
			}
			aLines.add(wRest.substring(0, wCut));
			wRest = wRest.substring(wCut).trim();
		} while (wRest.length() != 0);
	}
}
