/*
 * Keeps a column's description element and makes each cell as a new CTermWinFieldGrid on a shallow
 * copy of it. It then fills the cell either with a local string or from an X3 variable. The
 * initial width is taken at construction, before any narrowing.
 */
package taltalix.win.fields;

import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiVariable;

import org.w3c.dom.Element;

import taltalix.win.CTermWinObject;
import taltalix.win.windows.CTermWindow;

/**
 * The title of a table's column (GCO): its caption and width, and the maker of the column's cells.
 * The block narrows the width (AFL) to fit; the width of the description stays in getAFLInit.
 */
public class CTermWinFieldGridTitle extends CTermWinObject {

	private int pAFLInit = 0;

	public CTermWinFieldGridTitle(CTermWindow aCreator, Element aElmt) throws Exception {
		super(aCreator, aElmt);
		// Taken once, so a later change of AFL doesn't reach getAFLInit.
		pAFLInit = hasAFL() ? getAFL() : (hasNCO() ? getNCO() : 0);
	}

	public int getAFLInit() {
		return pAFLInit;
	}

	/**
	 * A cell of this column holding a local value. Its description is a copy of the column's.
	 */
	public CTermWinFieldGrid createLocalFieldCell(int aRowIdx, int aColIdx, String aValue) throws Exception {
		CTermWinFieldGrid wCell = newCell();
		wCell.setValue(aValue);
		return wCell;
	}

	/**
	 * A cell of this column holding the value, position (IST) and state of an X3 variable.
	 */
	public CTermWinFieldGrid createX3FieldCell(int aRowIdx, int aColIdx, CAdapiVariable aVar) throws Exception {
		CTermWinFieldGrid wCell = newCell();
		// The X3 steps run in this order: the position from the variable's IST, then its value,
		// then its GUI state.
		wCell.x3SetStructIst(aVar.getAdxIst());
		wCell.setValue(wCell.x3ReplyGetValue(aVar));
		wCell.x3ReplyDoGuiMod(aVar);
		return wCell;
	}

	private CTermWinFieldGrid newCell() throws Exception {
		// cloneNode(false) copies the element with its attributes but not its children, so each
		// cell gets its own attributes.
		return new CTermWinFieldGrid(getWindow(), (Element) getDescrElmt().cloneNode(false));
	}
}
