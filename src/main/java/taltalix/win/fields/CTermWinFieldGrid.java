/*
 * A table cell field whose selection is set from outside, by its table.
 */
package taltalix.win.fields;

import org.w3c.dom.Element;

import taltalix.win.windows.CTermWindow;

/**
 * A cell of a table: a field drawn by its block, with no cursor and filled with spaces.
 */
public class CTermWinFieldGrid extends CTermWinField {

	/**
	 * False until the table selects the cell.
	 */
	private boolean pSelected = false;

	public CTermWinFieldGrid(CTermWindow aCreator, Element aElmt) throws Exception {
		super(aCreator, aElmt, false, ' ');
	}

	/**
	 * Set by the table on the cell its selection is on.
	 */
	public void setSelected(boolean aSelected) {
		pSelected = aSelected;
	}

	@Override
	public boolean isSelected() {
		return pSelected;
	}
}
