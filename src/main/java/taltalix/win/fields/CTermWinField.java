/*
 * Implements a single-line input field on a terminal window. The value lives in a content buffer,
 * and a cursor offset counted from a first visible char index provides horizontal scrolling.
 * Server replies enter through x3ReplyProcessData and setValue. Keyboard events go through
 * processEvent to processInput or processDelete, and then setCursOffset, which updates
 * pFirstCharIdx, pCursOffset and pCutLastChar together; getBufferIdx adds the two indexes.
 * Focus-in and focus-out run the value through the context formatter, and x3GetResuStr calls
 * setFormatedValue to build the reply. drawThis rebuilds the displayed string only while the field
 * is modified or focused.
 */
package taltalix.win.fields;

import com.ixvodex.util.CXStringUtils;
import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiEntity;
import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiFormat;
import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiVariable;
import com.ixvodex.x3.comm.protocol.CStructIst;
import com.ixvodex.x3.formater.IFormat;
import com.ixvodex.x3.formater.IFormater;

import java.util.HashMap;

import org.w3c.dom.Element;

import taltalix.common.CTermException;
import taltalix.common.CTermLogicalException;
import taltalix.events.CTermEventWin;
import taltalix.screens.CTermScrnMatrix;
import taltalix.win.CTermWinObject;
import taltalix.win.windows.CTermWindow;
import taltalix.x3.CTermX3Style;

public class CTermWinField extends CTermWinObject {

	/**
	 * Repeated once per visible char in place of a password value, so the mask length follows the
	 * visible slice, not the full value.
	 */
	private static final char PWD_FILL_CHAR = '*';
	
	/**
	 * Created by initContent during construction and later resized in place rather than replaced,
	 * so callers of getContent keep the same object.
	 */
	private CTermWinFieldContent pContent = null;
	/**
	 * -1 means not yet captured; the first getFirstCursorPos call records the window's cursor
	 * column, and later calls return that cached column even if the window cursor moves.
	 */
	private int pFirstCursorPos = -1;

	public int getFirstCursorPos() {
		if (pFirstCursorPos == -1) {
			pFirstCursorPos = getWindow().getCursCol();
        }
		return pFirstCursorPos;
	}
	
	/**
	 * Counted in chars from pFirstCharIdx, not from the start of the value; getBufferIdx adds both
	 * to reach the buffer index.
	 */
	private int pCursOffset = 0;
	
	public int getCursorOffset() {
		return pCursOffset;
	}

	/*===== FirstCharIdx =====*/
	private int pFirstCharIdx = 0; /* Sommet */

	/*===== Modified =====*/
	private boolean pModified = true;

	/*===== Formater =====*/
	private IFormater pFormater = null;

	/*===== Filling char =====*/
	private char pFillChar = '.';

	/*===== Format =====*/
	private IFormat pFormatDisplay = null;

	/**
	 * Set on focus-in when the whole value shows as selected; the next typed char, backspace or
	 * delete then clears the value, while arrow keys only drop the flag.
	 */
	private boolean pContentIsSelected = false;
	/**
	 * Set by setCursOffset when the cells from pFirstCharIdx up to the cursor exceed the screen
	 * cells; the next right scroll then pulls the offset back one extra position.
	 */
	private boolean pCutLastChar = false;
	/**
	 * Loaded only when the field accepts input at construction time; stays null otherwise.
	 */
	private HashMap<Character, Character> pCharMapping = null;
	/**
	 * SZ (max chars) and AFL (screen cells) default to each other: only AFL=10 gives SZ=10, only
	 * SZ=8 gives AFL=8, and neither gives 0 for both, which makes inputAllowed false. The content
	 * exists after either branch, because setSZ also calls initContent.
	 */
	protected CTermWinField(CTermWindow aCreator, Element aElmt, boolean aNeedCursor, char aFillChar) throws Exception {
		super(aCreator, aElmt, aNeedCursor);
		if (hasSZ()) {
			initContent(getSZ());
		} else {
			setSZ(hasAFL() ? getAFL() : 0);
		}
		if (!hasAFL()) {
			setAFL(getSZ());
		}
		pFillChar = aFillChar;
		pFormater = getCtx().getFormater();
		if (inputAllowed()) {
			pCharMapping = getCtx().getSessionsManager().getCustomCharMapping().getMapping(getSTX());
		}
	}
	
	/**
	 * The UTF-8 flag is re-read from the VT config on every call, so a resize also picks up the
	 * current setting.
	 */
	protected void initContent(int aMaxChars) {
		boolean wUtf8 = getVTConfig().isUtf8();
		if (pContent == null) {
			pContent = new CTermWinFieldContent(aMaxChars, wUtf8);
        } else {
        	pContent.setMaxChars(aMaxChars, wUtf8);
        }
	}
	
	public CTermWinField(CTermWindow aCreator, Element aElmt, boolean aNeedCursor) throws Exception {
		this(aCreator, aElmt, aNeedCursor, '.');
	}

	@Override
	public boolean isField() {
		return true;
	}

	@Override
	public int setAFL(int aNbCells) {
		// Negative widths are clamped to 0, so a field may have no cells but never a negative
		// count.
		return super.setAFL(max(aNbCells, 0));
	}

	@Override
	public int setSZ(int aMaxChars) {
		// The buffer limit is updated before the SZ attribute, keeping the two in step.
		initContent(aMaxChars);
		return super.setSZ(aMaxChars);
	}

	/**
	 * Editing and drawing read the limits through these two protected methods rather than through
	 * SZ and AFL directly.
	 */
	protected int getMaxChars() throws Exception {
		return getSZ();
	}
	
	protected int getScreenCells() throws Exception {
		return getAFL();
	}

	public CTermWinFieldContent getContent() {
		return pContent;
	}
	
	/************************************************************************************************************************/
	/* Val */
	/************************************************************************************************************************/
	public String getLastFormatedValue() {
		return pContent.getLastFormatedValue();
	}
	
	public void clearValue() {
		reset();
	}
	
	/**
	 * Clears the buffer and cursor offset but keeps pFirstCharIdx; marking the field modified
	 * makes the next draw rebuild the displayed text.
	 */
	private void reset() {
		pContent.reset();
		pCursOffset = 0;
		setModified(true);
	}
	
	public void setValue(String aStr) {
		// Resetting first means each new value starts with cursor offset 0.
		reset();
		pContent.setValue(aStr);
	}
	
	public void setValue(int aInt) {
		setValue(String.valueOf(aInt));
	}
	
	public String getValue() {
		return pContent.toString();
	}
	
	public String getValueFullTrim() {
		return CXStringUtils.strFullTrim(getValue());
	}
	
	public int getValueInt() {
		// Integer.parseInt throws NumberFormatException when the trimmed text is not a plain
		// integer.
		return Integer.parseInt(getValueFullTrim());
	}
	
	/************************************************************************************************************************/
	/* XD1 */
	/************************************************************************************************************************/
	public String getXD1()  {
		return getAttribute("XD1");
	}
	
	/************************************************************************************************************************/
	/* Flags */
	/************************************************************************************************************************/
	public boolean isPassword()  {
		// Any exception while reading TYP counts as not a password, which keeps the formatter
		// active for that field.
		try {
			return getTYP() == VAL_TYP_PWD;
		} catch (Exception e) {
			return false;
		}
	}
	
	public boolean hasSelectionBtn()  {
		// SELT must be present and equal exactly "1".
		return hasSELT() && getAttribute("SELT").equals("1");
	}
	
	public void setModified(boolean aValue) {
		pModified = aValue;
	}
	
	public boolean hasBeenModified() {
		return pModified;
	}
	
	@Override
	public void errPostMsg(String aMsg)  throws Exception {
		super.errPostMsg("Field=" + getNAM() + " [" + aMsg + "]");
	}	
	
	public boolean setX3FocusAllowed(boolean aDiszo) {
		if (traceOn()) {
    		traceWrite("Field [" + getNAM() + "]"
    				+ " - editable " + isEditable()
    				+ " - DISZO=" + isDiszo()
    				+ " - GRIZO=" + isGrizo());
    	}
		// && binds tighter than ||: editable fields always qualify, and non-editable ones only
		// when aDiszo is true and the field is DISZO.
		return isEditable() || aDiszo && isDiszo();
	}

	/************************************************************************************************************************/
	/* Get form el value */
	/************************************************************************************************************************/
	
	protected String getFormatedX3Value(String aX3Value)  {
		// Null gives ""; without FMT, or when the formatter throws, the raw value is returned
		// unchanged.
		if (aX3Value == null) {
			return "";
		}
		if (getFMT().length() != 0) {
			try {
				return pFormater.formatField(getFormat(), aX3Value, true);
			} catch (Exception e) {
				return aX3Value;
			}
		}
		return aX3Value;
	}

	
	/************************************************************************************************************************/
	/* X3 Reply */
	/************************************************************************************************************************/
	public boolean inputAllowed() throws Exception {
		// Both limits must be positive; with AFL 0 or SZ 0, typing, deleting and cursor moves do
		// nothing.
		return getScreenCells() > 0 && getMaxChars() > 0;
	}
	
	public CTermWinObject x3ReplyProcessFocus(CStructIst aIst, CAdapiEntity aAdapiEnt) throws Exception {
		// The ist structure is stored first; a valid entity format then replaces the cached
		// display format, and the window's focus object becomes this field.
		super.x3SetStructIst(aIst);
		if (traceOn()) {
			traceWrite("Focus on - Field="+ getNAM());
		}
        if (aAdapiEnt != null && aAdapiEnt.hasValidFormat()) {
        	x3ReplySetFormat(aAdapiEnt.getFormat());
        	if (traceOn()) {
				traceWrite("SetX3Format=" + getStrFormat());
			}
        }
        getWindow().setFocusObject(this);
		return this;
	}

	public void x3ReplyProcessData(CAdapiVariable aField) throws Exception {
		// Only variables with changes are handled; a new server value goes through setValue
		// (offset 0, modified) before the ist structure is replaced and the superclass applies GUI
		// changes.
		if (aField.hasModifications()) {
			if (traceOn()) {
				traceBeginStep("Process X3 field - Name=" + getNAM());
			}
			if (aField.hasServerValueModification()) {
				String wValue = x3ReplyGetValue(aField);
				if (traceOn()) {
					traceWrite("X3Value='" + wValue + "'");
				}
				x3ReplySetValue(wValue);
				x3SetStructIst(aField.getAdxIst());
			}
			super.x3ReplyDoGuiMod(aField);
			if (traceOn()) {
				traceEndStep();
			}
		}
	}

	protected void x3ReplySetValue(String aValue) throws Exception {
		setValue(aValue);
	}
	
	protected String x3ReplyGetValue(CAdapiVariable aField) throws Exception {
		// Combo inputs use the server value, others the browser value; both helpers turn a null
		// field or null value into "".
		if (aField.isInputTypeCombo()) {
			return x3GetServerValue(aField);
		} else {
			return x3GetBrowserValue(aField);
		}
	}
	
	protected static String x3GetBrowserValue(CAdapiVariable aField) {
		String wValue = aField == null ? null : aField.getBrowserValue();
		return wValue == null ? "" : wValue;
	}
	
	protected static String x3GetServerValue(CAdapiVariable aField) {
		String wValue = aField == null ? null : aField.getServerValue();
		return wValue == null ? "" : wValue;
	}

	/************************************************************************************************************************/
	/* Format */
	/************************************************************************************************************************/
	
	protected void x3ReplySetFormat(IFormat aFormat) throws Exception {
		setFormat(aFormat);
	}
	
	protected IFormat getFormat() {
		// Built lazily from FMT on first use and cached; an empty FMT yields an empty format
		// object, not null.
		if (pFormatDisplay == null) {
			String wFmt = getFMT();
			if (wFmt.length() != 0) {
				setFormat(new CAdapiFormat(getCtx().getFormaterType(), wFmt));
			} else {
				setFormat(CAdapiFormat.newEmptyFormat(getCtx().getFormaterType()));
			}
		}
		return pFormatDisplay;
	}
	
	private void setFormat(IFormat aFormat) {
		pFormatDisplay = aFormat;
	}

	protected String getStrFormat()  {
		return getFormat().getString();
	}

	/************************************************************************************************************************/
	/* Send rep */
	/************************************************************************************************************************/
	public String setFormatedValue(boolean aForceAccept) {
		// A null focus-out result means formatting failed; with aForceAccept the content's last
		// formatted value is used instead. A non-null result replaces the value, a null one beeps
		// and is returned so callers can refuse the focus change.
		String wVal = null;
		//Verif de la value
		wVal = inputGetFocusOutValue();
		if (wVal == null) {
            //Verif sur la val precedente
			if (aForceAccept) {
				wVal = getLastFormatedValue();
				if (traceOn()) {
					traceWrite("Format field failed [" + getNAM() + "] - Return old value [" + getValue() + "]");
				}
			} else {
				if (traceOn()) {
					traceWrite("Format field failed [" + getNAM() + "] - Return null");
				}
			}
		}
		if (wVal != null) {
			setValue(wVal);
		} else {
			sendBeep();
		}
		return wVal;
	}

	@Override
	public String x3GetResuStr(boolean aForceAccept) throws Exception {
		// Requires an ist structure and TDO, and builds "<alphanum code>,0^<TDO>^<value>": code A,
		// TDO 12 and value abc give "A,0^12^abc". Returns null when no value could be formatted.
		if (x3GetStructIst() == null) {
			throw new CTermException("Null Adapi StrucIst");
		}
		if (!hasTDO()) {
			throw new CTermException("Empty TDO attribute");
		}
		String wFormatValue = setFormatedValue(aForceAccept);
		if (wFormatValue == null) {
			return null;
		}
		return new StringBuilder(x3GetStructIst().getAlphanumCodage())
	       .append(",0")
	       .append('^').append(getTDO())
	       .append('^').append(wFormatValue).toString();
	}

	/************************************************************************************************************************/
	/* Events */
	/************************************************************************************************************************/
	/*===== focusIn =====*/
	@Override
	public void onFocusIn()  throws Exception {
		
		// Only invisibility produces an error; the DISZO branch just traces. A visible field
		// decides selection, takes the formatter's focus-in form of its value and adds a selection
		// button when SELT is 1; on error, X3 fields throw and others only trace.
		if (traceOn()) {
			traceBeginStep("FocusIn - Field=" + getNAM());
		}
		String wErrMsg = null;
		//Verif Visible
		if (!isVisible()) {
			wErrMsg = "is not visible";
		}
		//Verif editable
		else if (!isEditable() && isDiszo()) {
			if (traceOn()) {
				traceWrite("Field is DISZO - Accept focus");
			}
		}

		if (wErrMsg == null) {
			// Needs an editable field, allowed input, accepted focus and the config option;
			// setValue below resets the offset but leaves this flag untouched.
			pContentIsSelected = isEditable() && selectionAllowed() && getVTConfig().getMiscFieldSelection();
			setValue(inputGetFocusInValue());
			if (hasSelectionBtn()) {
				getWindow().getButtonGroup().ctxButtonAddSelection();
			}
		}
		if (wErrMsg != null) {
			wErrMsg = "onFocusIn failed - " + wErrMsg;
			if (isX3()) {
				throw new CTermLogicalException(this, "Field=" + getNAM() + " [" + wErrMsg + "]");
			}
			if (traceOn()) {
				traceWrite(wErrMsg);
			}
		}
		if (traceOn()) {
			traceEndStep();
		}
	}

	/*===== focusOut =====*/
	@Override
	public boolean onFocusOut(boolean aForceAccept) throws Exception {
		if (traceOn())
			traceBeginStep("FocusOut - Field=" + getNAM());
		// Focus leaves only when formatting produced a value, and only then is the selection
		// button removed.
		boolean wResult = setFormatedValue(aForceAccept) != null;
		if (hasSelectionBtn() && wResult) {
			getWindow().getButtonGroup().ctxButtonRemoveSelection();
		}
		if (traceOn())
			traceEndStep();
		return wResult;
	}

	/*===== formaterApply =====*/
	protected boolean formaterApply()  {
		// Password fields bypass the formatter in every input hook: focus-in and focus-out return
		// the raw value, and each char is accepted.
		return !isPassword();
	}

	/*===== inputGetFocusInValue =====*/
	protected String inputGetFocusInValue()  {
		// Any formatter error returns the old value, so focus-in never loses the content.
		String wOldValue = getValue();
		String wNewValue;
		try {
			if (!formaterApply()) {
				return wOldValue; // donnee non formatable
			}
			wNewValue = pFormater.inputGetFocusInValue(getFormat(), wOldValue);
			if (traceOn()) {
				traceWrite("inputGetFocusInValue"
						+ " - Name=" + getNAM()
						+ " - Fmt='" + getFormat().getString() + "'"
						+ " - Old='" + wOldValue + "'"
						+ " - New='" + wNewValue + "'"
						);
			}
		} catch (Exception e) {
			if (traceOn()) {
				traceWrite("inputGetFocusInValue failed"
						+ " - Name=" + getNAM()
						+ " - Fmt='" + getFormat().getString() + "'"
						+ " - Old='" + wOldValue + "'"
						);
				traceWrite(e.getMessage());
			}
			return wOldValue;
		}
		return wNewValue;
	}

	/*===== inputGetFocusOutValue =====*/
	protected String inputGetFocusOutValue()  {
		String wOldValue = getValue();
		String wNewValue;
		try {
			// Scroll and cursor are reset before formatting, even for passwords; unlike focus-in,
			// a formatter error returns null, which setFormatedValue treats as a failed format.
			resetCursor();
			if (!formaterApply()) {
				return wOldValue; // donnee non formatable
			}
			wNewValue = pFormater.inputGetFocusOutValue(getFormat(), wOldValue);
			if (traceOn()) {
				traceWrite("inputGetFocusOutValue"
						+ " - Name=" + getNAM()
						+ " - Fmt='" + getFormat().getString() + "'"
						+ " - Old='" + wOldValue + "'"
						+ " - New='" + wNewValue + "'"
						);
			}
		} catch (Exception e) {
			traceWrite("inputGetFocusOutValue failed"
					+ " - Name=" + getNAM()
					+ " - Fmt='" + getFormat().getString() + "'"
					+ " - Old='" + wOldValue + "'"
					);
			traceWrite(e.getMessage());
			return null;
		}
		return wNewValue;
	}
	/*===== inputCheckChar =====*/
	protected boolean inputCheckChar(char aChar)  {
		// A formatter error accepts the char rather than blocking input.
		try {
			if (!formaterApply()) {
				return true;
			}
			return pFormater.inputCheckChar(getFormat(), aChar);
		} catch (Exception e) {
			return true;
		}
	}

	/************************************************************************************************************************/
	/* Process Events */
	/************************************************************************************************************************/
	/*===== processEvent =====*/
	// Retourne vrai si l'evt a ete gere
	@Override
	public boolean processEvent(CTermEventWin aEvent) throws Exception {
		// Input events and the six listed keys count as processed, and the modified flag follows
		// that result. After the redraw, a jump past the right edge queues a next-field event,
		// while a jump past the left edge or a backspace at the start queues a previous-field
		// event.
		boolean wProcessed = false;
		boolean wGotoNextField = false;
		boolean wGotoPrevField = false;

		if (traceOn()) {
			traceBeginStep("Process event - Field [" + getNAM() + "]");
			traceWrite("OffsetCursorBefore=" + pCursOffset +
					" - FirstCharIdxBefore=" + pFirstCharIdx +
					" - Val=" + getValue());
		}
		if (aEvent.isInput()) {
			onInput(aEvent);
			wProcessed = true;
		} else if (aEvent.isKey()) {
			wProcessed = true;
			// key ids: 0=up, 1=down, 2=left, 3=right, 10=delete, 15=backspace
			switch (aEvent.getFirstParamInt()) {
			case CTermEventWin.KEY_ARROW_UP:
				onArrowUp(aEvent);
				break;
			case CTermEventWin.KEY_ARROW_DOWN:
				onArrowDown(aEvent);
				break;
			case CTermEventWin.KEY_ARROW_LEFT:
				wGotoPrevField = onArrowLeft(aEvent);
				break;
			case CTermEventWin.KEY_ARROW_RIGHT:
				wGotoNextField = onArrowRight(aEvent);
				break;
			case CTermEventWin.KEY_DELETE:
				onDelete(aEvent);
				break;
			case CTermEventWin.KEY_BACKSPACE:
				wGotoPrevField = onBackSpace(aEvent);
				break;

			default:
				wProcessed = false;
			}
		}
		if (traceOn()) {
			traceWrite("Processed=" + wProcessed);
		}
		setModified(wProcessed);
		if (wProcessed) {
			if (traceOn()) {
				traceWrite("OffsetCursorAfter=" + pCursOffset +
						" - FirstCharIdxAfter=" + pFirstCharIdx +
						" - Val=" + getValue() +
						" - GotoNextField=" + wGotoNextField);
			}
			// The redraw happens before the navigation event is pushed, so the field shows its
			// final state first.
			redraw();
			if (wGotoNextField) {
				processGotoNextField();
			} else if (wGotoPrevField) {
				processGotoPrevField();
			}
		}
		if (traceOn()) {
			traceEndStep();
		}
		return wProcessed;
	}

	protected boolean selectionAllowed() throws Exception {
		// Selection needs input room and a field that accepts focus.
		return inputAllowed() && acceptFocus();
	}
	
	protected boolean selectionDisplay() {
		// Highlighting shows only while focused, flagged and non-empty.
		return hasFocus() && pContentIsSelected && !pContent.isEmpty();
	}
	
	/*===== selectionCheck =====*/
	protected void selectionCheck() {
		selectionCheck(false);
	}

	protected boolean selectionCheck(boolean aClearValue)  {
		// Returns true only when a pending selection was cleared together with a non-empty value;
		// the flag drops in every case, so a second call returns false.
		if (pContentIsSelected) {
			pContentIsSelected = false;
			if (!pContent.isEmpty() &&
					aClearValue) {
				clearValue();
				return true;
			}
		}
		return false;
	}

	/*===== onInput =====*/
	protected void onInput(CTermEventWin aEvent) throws Exception {
		// Typing over a selection replaces the whole value: the clear resets the offset to 0, and
		// the char is then added as the first char.
		selectionCheck(true);
		processInput(aEvent.getFirstParamChar());
	}

	/*===== onArrowLeft =====*/
	protected boolean onArrowLeft(CTermEventWin aEvent) throws Exception {
		selectionCheck();
		// Returns setCursOffset's jump flag; a field without input room always reports a jump, so
		// the arrow goes straight to the previous field.
		if (inputAllowed()) {
			return setCursOffset(pCursOffset - 1, false);
		}
		return true;
	}

	/*===== onArrowRight =====*/
	protected boolean onArrowRight(CTermEventWin aEvent) throws Exception {
		selectionCheck();
		// Same as the left arrow, but the jump leads to the next field.
		if (inputAllowed()) {
			return setCursOffset(pCursOffset + 1, false);
		}
		return true;
	}

	/*===== onArrowUp =====*/
	protected void onArrowUp(CTermEventWin aEvent) throws Exception {
		selectionCheck();
	}

	/*===== onArrowDown =====*/
	protected void onArrowDown(CTermEventWin aEvent) throws Exception {
		selectionCheck();
	}

	/*===== onBackSpace =====*/
	protected boolean onBackSpace(CTermEventWin aEvent) throws Exception {
		// Backspace on a selection only clears it and stays in the field; otherwise processDelete
		// decides whether to move back.
		if (selectionCheck(true)) {
			return false;
		}
		return processDelete(true);
	}

	/*===== onDelete =====*/
	protected void onDelete(CTermEventWin aEvent) throws Exception {
		if (!selectionCheck(true)) {
			processDelete(false);
		}
	}

	/*===== processGotoNextField =====*/
	protected void processGotoNextField() throws Exception {
		if (traceOn()) {
			traceBeginStep("processGotoNextField");
		}
		getCtx().getEventsMgr().pushGotoNextFieldEvent();
		if (traceOn()) {
			traceEndStep();
		}
	}

	/*===== processGotoPrevField =====*/
	protected void processGotoPrevField() throws Exception {
		if (traceOn()) {
			traceBeginStep("processGotoPrevField");
		}
		getCtx().getEventsMgr().pushGotoPrevFieldEvent();
		if (traceOn()) {
			traceEndStep();
		}
	}

	/*===== processInput =====*/
	public void processInput(char aChar) throws Exception {
		boolean wShift = false;
		// A char is dropped when the cursor lies past the end or the formatter refuses it. At the
		// end of the value (or when empty) it is appended if below the max; a full buffer drops it
		// silently. Otherwise insert mode inserts if there is room and beeps if not, while
		// overwrite replaces the char under the cursor. Example: "abc", SZ 5, buffer index 1,
		// insert mode, 'x' gives "axbc" with the offset one further.
		if (inputAllowed()) {
			StringBuilder wBuffer = pContent.getCopyBuffer();
			int wLength = wBuffer.length();
			int wNewOffset = pCursOffset;
			if ((getBufferIdx() > pContent.getNbChars())
					|| !inputCheckChar(aChar)) {
				return;
			}
			if ((pContent.getNbChars() == 0)
					|| (getBufferIdx() == wLength)) {
				if (wLength < getMaxChars()) {
					wBuffer.append(aChar);
					// wShift is set only for appends, so setCursOffset scrolls when the new char
					// exactly fills the last visible cell.
					wShift = true;
					wNewOffset += 1;

				}
			} else {

				if (getWindow().isInsertMode()) {
					if (wLength < getMaxChars()) {
						wBuffer.insert(getBufferIdx(), aChar);
						wNewOffset += 1;
					} else {
						sendBeep();
					}
				} else {
					if (wLength <= getMaxChars()) {
						wBuffer.setCharAt(getBufferIdx(), aChar);
						wNewOffset += 1;
					} else {
						sendBeep();
					}
				}
			}
			// The copy is written back even when nothing changed; the cursor moves only if the
			// offset did.
			pContent.setBuffer(wBuffer);
			if (wNewOffset != pCursOffset) {
				setCursOffset(wNewOffset, wShift);
			}
		}
	}

	/*===== processDelete =====*/
	public boolean processDelete(boolean aBackSpace)  throws Exception {
		// Returns true when backspace should go to the previous field: at buffer index 0, or when
		// the field is empty or has no input room. Delete never requests a move.
		boolean wPrevField = false;
		if (!pContent.isEmpty() && inputAllowed()) {
			StringBuilder wBuffer = pContent.getCopyBuffer();
			if (aBackSpace) {
				if (getBufferIdx() > 0) {
					// The cursor moves left first, and the char then under it is deleted, so the
					// char before the old position goes: without scrolling, "abcd" at index 2
					// becomes "acd".
					setCursOffset(pCursOffset - 1, false);
					wBuffer.delete(getBufferIdx(), getBufferIdx() + 1);
					// Value wider than the field: move the cursor forward by one char
					if (getAFL() < getValue().length()) {
						setCursOffset(pCursOffset + 1, false);
					}
					// These getDisplayStr and setCursOffset calls read pContent, which still holds
					// the text from before the deletion until the write-back below. An empty
					// visible window, or a single visible char at offset 0 of a longer value,
					// triggers left-right nudges that make setCursOffset scroll back.
					if (wBuffer.length() > 0) {
						CTermWinFieldBuffer wDispStr = getDisplayStr();
						if (wDispStr.isEmpty()) {
							setCursOffset(pCursOffset - 1, false);
							setCursOffset(pCursOffset + 1, false);
						} else if (wBuffer.length() > 1 && wDispStr.getNbChars() == 1 && pCursOffset == 0) {
							setCursOffset(pCursOffset - 2, false);
							setCursOffset(pCursOffset + 1, false);
						}
					}
				} else { // si curseur deja en 0 -> aller au champ precedent
					wPrevField = true;
				}
			} else {
				// Delete removes the char under the cursor without moving it, and steps left only
				// when nothing stays visible while text remains.
				if (getBufferIdx() < wBuffer.length()) {
					wBuffer.delete(getBufferIdx(), getBufferIdx() + 1);
					CTermWinFieldBuffer wDispStr = getDisplayStr();
					if (wDispStr.isEmpty() && wBuffer.length() > 0) {
						setCursOffset(pCursOffset - 1, false);
					}
				}
			}
			// Written back only when the length changed, meaning a char was removed.
			if (wBuffer.length() != pContent.getNbChars()) {
				pContent.setBuffer(wBuffer);
			}
		} else {
			wPrevField = aBackSpace;
		}
		return wPrevField;
	}

	/*===== hasScrollHoriz =====*/
	protected boolean hasScrollHoriz()  throws Exception {
		// True when the value can need more cells than the field shows, e.g. 20 possible cells in
		// an AFL of 10.
		return (getScreenCells() - pContent.getMaxCells()) < 0;
	}

	/*===== setCursOffset =====*/
	/* Retourne vrai si le curs a ete positionne en debord de l'affichage */
	public boolean setCursOffset(int aOffset, boolean aInput) throws Exception {
		// Below 0, the offset pins at 0 and the window scrolls left one char if scrolling is
		// possible; a jump is reported once the first index reaches 0. Past the visible cells, or
		// exactly filling them during input, the window scrolls right one char and the offset is
		// pulled back. Example without scrolling: "abc" with SZ 5 and offset 3, a right arrow
		// gives index 4 ≥ 3+1, so it jumps, and the offset is clamped back to 3.
		boolean wJump = false;
		boolean wHasScrollHoriz = hasScrollHoriz();
		int wNbDisplayedCells = pContent.getNbCells(pFirstCharIdx, aOffset);
		int wFirstIdxInit = pFirstCharIdx;

		if (aOffset < 0) {
			pCursOffset = 0;
			if (wHasScrollHoriz) {
				pFirstCharIdx--;
			}
			wJump = (pFirstCharIdx <= 0);
		} else {
			if (wNbDisplayedCells > getScreenCells() ||
					(aInput && wNbDisplayedCells == getScreenCells())) {
				pCursOffset = aOffset;
				if (wHasScrollHoriz) {
					pFirstCharIdx += 1;
					pCursOffset -= 1;
					if (pCutLastChar) {
						pCursOffset -= 1;
					}
				}
			} else {
				pCursOffset = aOffset;
			}
		}
		if (!wJump) {
			// Uses the first index from before any scroll above, plus the new offset.
			int wCharIdx = wFirstIdxInit + pCursOffset;
			if ((wCharIdx >= 0) && (wCharIdx < pContent.getMaxChars())) {
				wJump = (wCharIdx >= (pContent.getNbChars() + 1));
			} else
				wJump = true;
		}
		// The first index is kept within the last scroll position plus one, and the offset within
		// the visible chars and the last screen cell.
		if (wHasScrollHoriz) {
			int wMaxIdx = pContent.getLastFirstIdx(getScreenCells()) + 1;
			pFirstCharIdx = max(min(pFirstCharIdx, wMaxIdx), 0);
			CTermWinFieldBuffer wDispStr = getDisplayStr();
			pCursOffset = max(min(pCursOffset, min(wDispStr.getNbChars(), getScreenCells() - 1)), 0);
		}
		if (getBufferIdx() > pContent.getNbChars()) {
			pCursOffset = pContent.getNbChars();
		}
		// Remembered for the next right scroll, which subtracts one more from the offset.
		pCutLastChar = pContent.getNbCells(pFirstCharIdx, pCursOffset) > getScreenCells();
		return wJump;
	}

	/*===== setFirstCharIdx =====*/
	public void setFirstCharIdx(int aIndex) {
		pFirstCharIdx = aIndex;
	}
	
	/*===== resetCursor =====*/
	public void resetCursor() {
		// Called before focus-out formatting, so a field always leaves with its start visible.
		pFirstCharIdx = 0;
		pCursOffset = 0;
	}

	/*===== getFirstCharIdx =====*/
	public int getFirstCharIdx() {
		return pFirstCharIdx;
	}

	/*===== setCursorPosition =====*/
	@Override
	public boolean setCursorPosition(CTermScrnMatrix aScreen)  throws Exception {
		// Converts the char offset into cells from the first visible char, so wide chars place the
		// screen cursor correctly.
		int wOffsetCell = pContent.getOffsetCell(pFirstCharIdx, pCursOffset);
		aScreen.setCursor(getPLI(), getPCO() + wOffsetCell);
		return false;
	}

	// Get displayed fld content
	public CTermWinFieldBuffer getDisplayStr()  throws Exception {
		return getDisplayStr(getScreenCells());
	}
	
	// Get displayed fld content
	protected CTermWinFieldBuffer getDisplayStr(int aWidth)  throws Exception {
		return pContent.getDisplayStr(pFirstCharIdx, aWidth);
	}

	protected int getBufferIdx() {
		// Buffer index of the char under the cursor; equal to the number of chars when the cursor
		// sits just after the end.
		return pFirstCharIdx + pCursOffset;
	}

	/*===== write =====*/
	
	@Override
	public void draw(CTermScrnMatrix aScreen) throws Exception {
		drawThis(aScreen);
		super.draw(aScreen);
    }
	
	public void drawThis(CTermScrnMatrix aScreen) throws Exception {
		drawThis(aScreen, pFillChar);
	}
	
	public void drawThis(CTermScrnMatrix aScreen, char aFillingChar) throws Exception {
		drawThis(aScreen, getAFL(), getVTAttribute(), aFillingChar);
	}
	
	public void drawThis(CTermScrnMatrix aScreen, int aWidth, short aVTAttribute, char aFillingChar) throws Exception {
		// An unmodified, unfocused field rewrites its last displayed string. Otherwise the visible
		// slice is rebuilt (masked for passwords), padded for editable fields, stored as the
		// displayed string and written with or without the selection highlight; errors go to
		// winObjThrowErr.
		try {
			if (isVisible()) {
				//Si pas modifiee et pas focus => aficher tel que
				if (!hasBeenModified() && !hasFocus()) {
					writeToScreen(aScreen, aWidth, aVTAttribute);
				} else {
					CTermWinFieldBuffer wDispStr = getDisplayStr(aWidth);
					StringBuilder wTmp = new StringBuilder();
					if (!wDispStr.isEmpty()) {
						if (isPassword()) {
							wTmp.append(CXStringUtils.strFromChar(PWD_FILL_CHAR, wDispStr.getNbChars()));
						} else {
							wTmp.append(wDispStr.toString());
						}
					}
					if (traceOn()) {
						traceWrite(getNAM() + "- Buffer='" + pContent.toString() + "'"
								+ "- Tmp='" + wTmp.toString() + "'"
								);
					}
					//Selection de la valeur: .........1238230312832378120
					String wFillStr = null;
					// Captured before padding, so the selection highlight covers only the value
					// text while the padding keeps the normal attribute.
					CTermWinFieldBuffer wValStr = CTermWinFieldBuffer.newInstance(wTmp.toString());
					
					if (drawAdjustRight()) {
						//Ajout des dots:     ...........1238230312832378120
						int wNbDots = max(aWidth - wDispStr.getNbCells(), 0);
						if (wNbDots != 0) {
							int wLeftCells = (pFirstCharIdx == 0) ? 0 : pContent.getNbCells(0, pFirstCharIdx - 1);
							int wRightCells = pContent.getNbCellsValue() - wDispStr.getNbCells() - wLeftCells;
									
							wFillStr = CXStringUtils.strFromChar(
									(wRightCells > 0) ? getConfig().getDispCharTronc() : aFillingChar, wNbDots);
							wTmp.append(wFillStr);
						}
					}

					pContent.setDisplayedStr(wTmp.toString());
		
					//En selection mode
					if (selectionDisplay()) {
						writeToScreenSel(aScreen, aWidth, wValStr, wFillStr, aVTAttribute);
					} else {
						writeToScreen(aScreen, aWidth, aVTAttribute);
					}
				}
			} else {
				if (traceOn()) {
					traceWrite("Field not visible [" + getNAM() + "]");
				}
			}
		} catch (Exception e) {
			winObjThrowErr(e);
		}
	}
	
	public boolean drawAdjustRight() {
		// Only editable fields get padding; other fields display just their visible text.
		return isEditable();
	}

	protected short getVTAttribute() throws Exception {
		// Focus takes priority over style: a focused field picks the edit, DISZO or not-edit
		// attribute, and an unfocused one uses its style's attribute or, without a style, the same
		// three-way choice.
		if (hasFocus()) {
			if (isEditable()) {
				return getVTConfig().getDispAttrFieldEditFocus();
			} else if (isDiszo()) {					
				return getVTConfig().getDispAttrFieldDiszoFocus();
			} else {
				return getVTConfig().getDispAttrFieldNotEdit();
			}
		} else {
			CTermX3Style wStyle = getStyle();
			if (wStyle == null) {
				if (isEditable()) {
					return getVTConfig().getDispAttrFieldEditNotFocus();
				} else if (isDiszo()) {					
					return getVTConfig().getDispAttrFieldDiszoNotFocus();
				} else {
					return getVTConfig().getDispAttrFieldNotEdit();
				}
			} else {
				return wStyle.getAttribute();
			}
		}
	}
	
	protected void writeToScreen(CTermScrnMatrix aScreen, int aWidth, short aVTStdAttr) throws Exception {
		CTermX3Style wStyle = getStyle();
		// Alignment applies only when the field is not editable or not focused. Width 10 and 4
		// displayed chars give offset 3 centred and 6 right-aligned; width 0 forces left, and
		// negative offsets become 0. Counts use chars, not cells.
		boolean wStyleAllowed = !isEditable()
				|| (isEditable() && !hasFocus());

		if (wStyle != null && wStyleAllowed) {
			// align: 1=center, 2=left, 3=right
			int wAlign = wStyle.getAlign();
			int wColOffset = 0;
			if (aWidth == 0 || wAlign == ALIGN_LEFT) {
				wColOffset = 0;
			} else if (wAlign == ALIGN_CENTER) {
				wColOffset = (aWidth - pContent.getDisplayedStr().getNbChars()) / 2;
			} else if (wAlign == ALIGN_RIGHT) {
				wColOffset = (aWidth - pContent.getDisplayedStr().getNbChars());
			}
			if (wColOffset < 0) {
				wColOffset = 0;
			}
			aScreen.put(getPLI(), getPCO() + wColOffset, aWidth, pContent.getDisplayedStr(), aVTStdAttr);
		} else {
			aScreen.put(getPLI(), getPCO(), aWidth, pContent.getDisplayedStr(), aVTStdAttr);
		}
	}

	/*===== writeToScreenSel =====*/
	protected void writeToScreenSel(
			CTermScrnMatrix aScreen,
			int aWidth,
			CTermWinFieldBuffer aValStr,
			String aFillStr,
			short aStdAttr) throws Exception {

		// The value goes at the field start in the selected attribute, and the fill string right
		// after it, placed by char count, in the standard attribute.
		CTermWinFieldBuffer wFillStr = CTermWinFieldBuffer.newInstance(aFillStr);

		int wSelectedSize = (aValStr == null) ? 0 : aValStr.getNbChars();
		if (wSelectedSize > 0) {
			aScreen.put(getPLI(), getPCO(), aWidth, aValStr, getVTConfig().getDispAttrFieldEditSelected());
		}
		int wFillSize = (aFillStr == null) ? 0 : wFillStr.getNbChars();
		if (wFillSize > 0) {
			aScreen.put(getPLI(), getPCO() + wSelectedSize, aWidth, wFillStr, aStdAttr);
		}
	}

	protected CTermX3Style getStyle() {
		// Looked up by STX through the X3 manager; null without STX, which sends getVTAttribute
		// and writeToScreen to the config defaults.
		if (hasSTX()) {
			return getCtx().getX3Manager().getStyle(getSTX());
		}
		return null;
	}

	@Override
	public HashMap<Character, Character> getCharMapping() {
		// Null for fields that did not accept input when constructed.
		return pCharMapping;
	}
}
