/*
 * Choose-window list with an optional quick selection mode. That mode is held entirely by the
 * grid's quick selection row: while the row exists, typed characters, editing keys, Tab moves,
 * cursor placement and drawing all go to the input field of the selected column.
 * quickSelSwitchMode creates or drops the row, which turns the mode on or off, and then redraws.
 */
package taltalix.win.windows;

import org.w3c.dom.Element;

import taltalix.events.CTermEventWin;
import taltalix.screens.CTermScrnMatrix;
import taltalix.win.fields.CTermWinFieldGrid;
import taltalix.win.fields.CTermWinGridX3;

/**
 * Left list of a choose window: an X3 table without line numbers, loaded by the X3 replies.
 * <p>
 * In quick selection mode a row of input fields, one per column, is drawn over the column titles
 * (or the first line). The selected column is the field typed in; Tab moves to the next one.
 */
public class CTermWinBlockX3LeftList extends CTermWinBlockX3Tab {

	/**
	 * Grid of the left list, holding the quick selection row.
	 */
	public class CTermWinGridX3LeftList extends CTermWinGridX3 {

		/** Null out of quick selection mode */
		private CTermWinGridRow pQuickSelectRow = null;

		/**
		 * The grid gets one data column per column title of the enclosing block, through
		 * newX3Grid.
		 */
		public CTermWinGridX3LeftList(int aNbDataCols) throws Exception {
			super(CTermWinBlockX3LeftList.this, aNbDataCols);
		}

		/**
		 * A new empty quick selection row, one input field per column.
		 */
		public void quickSelectRowNew() throws Exception {
			// Any earlier row is replaced, which is why each switch into quick selection starts
			// empty.
			pQuickSelectRow = new CTermWinGridRow(this);
			for (int i = 0; i < getNbDataCols(); i++) {
				pQuickSelectRow.createQuickSelectField(0, i);
			}
		}

		public CTermWinGridRow quickSelectRowGet() {
			return pQuickSelectRow;
		}

		public void quickSelectRowClear() {
			pQuickSelectRow = null;
		}
	}


	public CTermWinBlockX3LeftList(CTermWindowX3 aCreator, Element aElmt) throws Exception {
		super(aCreator, aElmt, false);
	}


	@Override
	protected CTermWinGridX3 newX3Grid() throws Exception {
		// Overrides the base factory so that loadInitObject builds this grid type, which the cast
		// in getX3LeftListGrid relies on.
		return new CTermWinGridX3LeftList(getNbCols());
	}


	public CTermWinGridX3LeftList getX3LeftListGrid() {
		return (CTermWinGridX3LeftList) gridGet();
	}


	/**
	 * @return true in quick selection mode, while the grid holds the quick selection row
	 */
	public boolean quickSelEnabled() {
		// The row object itself is the mode flag, so no separate boolean can drift from it.
		return getX3LeftListGrid().quickSelectRowGet() != null;
	}


	/**
	 * Switch between the table and the quick selection: each switch to quick selection starts with
	 * empty fields.
	 */
	public void quickSelSwitchMode() throws Exception {
		// The state is read again after the toggle, so the trace shows the new mode.
		if (quickSelEnabled()) {
			getX3LeftListGrid().quickSelectRowClear();
		} else {
			getX3LeftListGrid().quickSelectRowNew();
		}
		if (traceOn()) traceWrite("Left list - Quick selection=" + quickSelEnabled());
		redraw();
	}


	/**
	 * @return the quick selection field of the selected column
	 */
	private CTermWinFieldGrid quickSelField() throws Exception {
		// The lookup fails loudly if the selected column has no field. Callers use this only while
		// the row exists.
		return getX3LeftListGrid().quickSelectRowGet().getField(getSelectedColIdx(), true);
	}


	/**
	 * In quick selection mode the characters typed and the editing keys go to the field of the
	 * selected column.
	 */
	@Override
	public boolean processEvent(CTermEventWin aEvent) throws Exception {
		if (quickSelEnabled()) {
			// Typed characters always go to the field. For key events, only the left and right
			// arrows, Delete and Backspace edit the field; Tab, Enter, up and down fall through to
			// the table's own handling.
			boolean wToField = aEvent.isInput();
			if (aEvent.isKey()) {
				int wKey = aEvent.getFirstParamInt();
				wToField = (wKey == CTermEventWin.KEY_ARROW_LEFT) || (wKey == CTermEventWin.KEY_ARROW_RIGHT)
						|| (wKey == CTermEventWin.KEY_DELETE) || (wKey == CTermEventWin.KEY_BACKSPACE);
			}
			if (wToField) return quickSelField().processEvent(aEvent);
		}
		return super.processEvent(aEvent);
	}


	/**
	 * Quick selection: next field, the first after the last.
	 */
	@Override
	protected boolean onTabRight() throws Exception {
		if (!quickSelEnabled()) return super.onTabRight();
		// The selected column is one-based here. With 4 data columns, column 4 wraps to 1 and
		// column 2 moves to 3.
		return selectCell(getSelectedLine(), (getSelectedCol() >= nbDataCols()) ? 1 : getSelectedCol() + 1);
	}


	/**
	 * Quick selection: previous field, the last before the first.
	 */
	@Override
	protected boolean onTabLeft() throws Exception {
		if (!quickSelEnabled()) return super.onTabLeft();
		// With 4 data columns, column 1 wraps to 4 and column 3 moves to 2.
		return selectCell(getSelectedLine(), (getSelectedCol() <= 1) ? nbDataCols() : getSelectedCol() - 1);
	}


	@Override
	public boolean needCursor() {
		// A cursor is shown only while there is a field to type in.
		return quickSelEnabled();
	}


	@Override
	public boolean setCursorPosition(CTermScrnMatrix aScreen) {
		if (!quickSelEnabled()) return super.setCursorPosition(aScreen);
		// The field lookup can throw, but this override cannot, so a failure is traced and
		// reported as "no position".
		try {
			return quickSelField().setCursorPosition(aScreen);
		} catch (Exception e) {
			if (traceOn()) traceWrite("Quick selection - Can't set cursor position", e);
			return false;
		}
	}


	@Override
	public void draw(CTermScrnMatrix aScreen) throws Exception {
		// The table is drawn first, so the quick selection fields overwrite the title line.
		super.draw(aScreen);
		if (quickSelEnabled()) quickSelDraw(aScreen);
	}


	/**
	 * Draw the quick selection fields of the displayed columns on the first line of the block.
	 */
	private void quickSelDraw(CTermScrnMatrix aScreen) throws Exception {
		CTermWinGridX3LeftList wGrid = getX3LeftListGrid();
		int wPCO = getPCO();

		// Fields are placed the same way as the column cells: each one starts one column after the
		// running position, which then advances by the column width plus one separator. With a
		// block PCO of 10 and widths 5 and 8, the fields start at columns 11 and 17.
		for (int i = firstDispColIdx(); i < lastDispCol(); i++) {
			int wWidth = wGrid.getTitle(i, true).getAFL();
			CTermWinFieldGrid wField = wGrid.quickSelectRowGet().getField(i, true);
			// Only the selected column's field gets the focused editing attribute; the others are
			// drawn as unfocused edit fields.
			short wAttr = (i == getSelectedColIdx()) ? getVTConfig().getDispAttrFieldEditFocus() : getVTConfig().getDispAttrFieldEditNotFocus();

			// Placed like the cells of the column
			wField.setPCO(wPCO + 1);
			wField.setPLI(getPLI());
			wField.drawThis(aScreen, wWidth, wAttr, '.');
			wPCO += wWidth + 1;
		}
	}
}
