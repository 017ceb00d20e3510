/*
 * Links an X3 table block to its X3 grid. When the grid is set up, the grid is created after the
 * column titles. During a reply, the data source is handled first, then each line becomes a row
 * and each variable a cell, and the data end finally restores the bounds and the selection.
 * Between the data source and the data end, pReloaded carries whether the whole table was resent.
 * Focus changes add or remove the window's page button.
 */
package taltalix.win.windows;

import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiDataSrc;
import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiDataSrcLine;
import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiVariable;

import org.w3c.dom.Element;

import taltalix.win.fields.CTermWinFieldGrid;
import taltalix.win.fields.CTermWinGrid;
import taltalix.win.fields.CTermWinGridX3;

/**
 * Table block of an X3 window. Its grid is filled by the rows and fields of the X3 replies, and
 * the page button of the window (X3PG) is offered while the table has the focus.
 * <p>
 * With line numbers, column 0 of the grid holds them: the description then has one GCO more than
 * its COL attribute, and each X3 line one variable more, the first. The IST field of a variable
 * is its column, one-based.
 */
public class CTermWinBlockX3Tab extends CTermWinBlockTab {

	/** Set when X3 sends the whole table again: the selection then goes back to the first line */
	private boolean pReloaded = false;


	public CTermWinBlockX3Tab(CTermWindowX3 aCreator, Element aElmt, boolean aHasNumLine) throws Exception {
		super(aCreator, aElmt, aHasNumLine);
	}


	/**
	 * The grid is built once the column titles (GCO) are loaded.
	 */
	@Override
	public void loadInitObject() throws Exception {
		super.loadInitObject();
		// The grid is created after the super call, because its column count comes from the titles
		// loaded there. It replaces whatever grid was set before.
		gridSet(newX3Grid(), true);
	}


	/**
	 * @return a new grid of this block, one column per title
	 */
	protected CTermWinGridX3 newX3Grid() throws Exception {
		return new CTermWinGridX3(this, getNbCols());
	}


	/**
	 * The data source of the table: its structure is the one the page actions refer to, and a copy
	 * of the whole table (image copy) drops the rows, its lines creating them again.
	 */
	@Override
	public void x3ReplyProcessData(CAdapiDataSrc aDataSrc) throws Exception {
		super.x3ReplyProcessData(aDataSrc);
		// The data source's IST is stored after the base processing, so page actions use this
		// table's structure.
		x3SetStructIst(aDataSrc.getAdxIst());

		// An image copy empties the rows before any line arrives, so the lines that follow rebuild
		// the table from nothing.
		if (aDataSrc.mustSendImageCopyToBrowser()) {
			if (traceOn()) traceWrite("Table image copy - Clear rows - Tab[" + getNAM() + "]");
			gridGet().clearData();
			pReloaded = true;
		}
	}


	/**
	 * @return the row the line creates, modifies, removes or leaves unchanged
	 */
	public CTermWinGrid.CTermWinGridRow x3ReplyProcessRow(CAdapiDataSrcLine aLine) throws Exception {
		// The cast holds because loadInitObject always installs a grid from newX3Grid.
		return ((CTermWinGridX3) gridGet()).x3ReplyProcessData(aLine);
	}


	/**
	 * A field of the row: its cell takes the value and the state X3 sends. A new row's cells already
	 * have their value (see {@link CTermWinGridX3}).
	 */
	public void x3ReplyProcessField(CTermWinGrid.CTermWinGridRow aRow, CAdapiVariable aVar) throws Exception {
		// A null row means the line produced no row; its variables have nowhere to go.
		if (aRow == null) {
			if (traceOn()) traceWrite("Field without row - Skipped - Tab[" + getNAM() + "]");
			return;
		}

		// The cell is chosen by the IST's zero-based field index. A null result skips the
		// variable.
		CTermWinFieldGrid wCell = aRow.getField(aVar.getAdxIst().getFieldZeroBase(), true);
		if (wCell != null) wCell.x3ReplyProcessData(aVar);
	}


	/**
	 * The data of the window is loaded: the bounds are calculated again for the rows X3 sent, the
	 * selection kept within them.
	 */
	public void x3ReplyProcessWinDataEnd() throws Exception {
		if (traceOn()) traceBeginStep("Process X3 table data END - Tab[" + getNAM() + "] - Reloaded=" + pReloaded);

		// After a reload, the flag is reset and the first line of the same column is selected,
		// since the old selected line may no longer exist.
		if (pReloaded) {
			pReloaded = false;
			select(1, getSelectedCol());
		} else {
			// Setting the grid context to its own value makes the grid recalculate its bounds for
			// the rows X3 changed.
			gridSetCtx(gridGetCtx());
		}

		if (traceOn()) traceEndStep();
	}


	@Override
	public void onFocusIn() throws Exception {
		// The page button appears only after the base focus-in has run. Focus-out removes it
		// before the base focus-out, so the button is present only while the table holds the
		// focus.
		super.onFocusIn();
		((CTermWindowX3) getWindow()).blockPageBtnAdd();
	}


	@Override
	public boolean onFocusOut(boolean aForceAccept) throws Exception {
		((CTermWindowX3) getWindow()).blockPageBtnRemove();
		return super.onFocusOut(aForceAccept);
	}
}
