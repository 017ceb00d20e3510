/*
 * Builds a form window for one line of a table block when it opens. newWindowTabForm takes the
 * _TABFORM description and rewrites its DOM with formBuild: a caption and a display field per
 * column, sized to the block's window, with a new screen started whenever one is full. Only then
 * are the window constructed and loaded, since loading reads those elements. Loading collects each
 * field in pColFields, and lineShow fills them from the current line by parsing the column index
 * back out of each field's name. Next, previous, first and last change the line, page keys change
 * the screen, and on closing the shown line is pushed back for the table.
 */
package taltalix.win.windows;

import java.util.ArrayList;

import org.w3c.dom.Element;

import taltalix.events.CTermEventWin;
import taltalix.win.CTermWinManager;
import taltalix.win.CTermWinObject;
import taltalix.win.fields.CTermWinField;
import taltalix.win.fields.CTermWinFieldGridTitle;
import taltalix.win.fields.CTermWinGrid;

/**
 * Tab form: a line of a table block shown as a form, one display field per column, moving line by
 * line. Its description (_TABFORM) gives the title, the buttons and an empty block that receives a
 * caption and a field for each column; the columns that do not fit go on further screens, shown
 * with page down and page up. When it closes, the table selects the line shown last.
 */
public class CTermWindowLocalTabForm extends CTermWindowLocal {

	public final static String WINDOW_ID = "_TABFORM";

	/** Field names are this prefix followed by the column index */
	private final static String FLD_COL = "C";

	/**
	 * The table block whose grid supplies the lines; it is fixed at construction.
	 */
	private CTermWinBlockTab pBlock = null;
	/**
	 * Filled by loadNewWinObject with every field object of the window, in load order.
	 */
	private ArrayList<CTermWinField> pColFields = new ArrayList<CTermWinField>();
	/**
	 * The line shown; lineShow clamps it, so it stays 0 even when the grid has no data rows.
	 */
	private int pLineIdx = 0;
	/**
	 * The description's caption, read once in load, so the line number added by lineShow replaces
	 * the previous one instead of piling up.
	 */
	private String pTitle = null;

	//////////////////////////////////////////////////////////////
	// Constructor
	//////////////////////////////////////////////////////////////
	private CTermWindowLocalTabForm(CTermWinManager aMgr, CTermWinDom aDom, CTermWinBlockTab aBlock) throws Exception {
		super(aMgr, aDom);
		pBlock = aBlock;
	}

	/**
	 * Builds the form of the table block's selected line, with the size of the block's window.
	 */
	public static CTermWindowLocalTabForm newWindowTabForm(CTermWinManager aMgr, CTermWinBlockTab aBlock) throws Exception {
		CTermWinDom wDom = CTermWinDom.getTermWinLocalDom(aMgr.getCtx(), WINDOW_ID, aMgr.getUserLanguage());
		// The DOM must be rewritten before the window is constructed and loaded, because loading
		// creates the objects from these elements.
		formBuild(wDom.getRootElmt(), aBlock);
		CTermWindowLocalTabForm wWin = new CTermWindowLocalTabForm(aMgr, wDom, aBlock);
		wWin.load();
		return wWin;
	}

	/**
	 * Adds to the block of the description a caption (with tabform.titles) and a display field for
	 * each column of the table, a line each, or both on one line with tabform.optimize when they fit.
	 * Columns of width 0 and the line number column are left out.
	 */
	private static void formBuild(Element aRoot, CTermWinBlockTab aBlock) throws Exception {
		int wNbCols = aBlock.getWindNCO();
		int wNbLines = aBlock.getWindNLI();
		aRoot.setAttribute(ATR_NBCOL, String.valueOf(wNbCols));
		aRoot.setAttribute(ATR_NBLIG, String.valueOf(wNbLines));
		Element wScreen = (Element) aRoot.getElementsByTagName(TAG_SCREEN).item(0);
		Element wFrm = (Element) wScreen.getElementsByTagName(TAG_BLOCK).item(0);
		wScreen.setAttribute(ATR_NBCOL, String.valueOf(wNbCols));
		// The screen title and the buttons take a line each
		int wHeight = wNbLines - 1 - (wScreen.getAttribute(ATR_TITLE_DISP).equals("1") ? 1 : 0) - Integer.parseInt(wFrm.getAttribute(ATR_PLIG));
		wFrm.setAttribute(ATR_NBCOL, String.valueOf(wNbCols));
		wFrm.setAttribute(ATR_NBLIG, String.valueOf(wHeight));

		boolean wTitles = aBlock.getConfig().getTabFormTitles();
		boolean wOptimize = aBlock.getConfig().getTabFormOptimize();
		CTermWinGrid wGrid = aBlock.gridGet();
		int wLine = 1;
		// When the block has a line number column, column 0 is skipped and the loop starts at 1.
		for (int i = aBlock.hasNumLine() ? 1 : 0; i < wGrid.getNbDataCols(); i++) {
			CTermWinFieldGridTitle wTitle = wGrid.getTitle(i, true);
			int wWidth = wTitle.getAFLInit();
			if (wWidth > 0) {
				String wCap = wTitle.getAttribute(ATR_TEXTCAP);
				// Example: 80 columns, caption "Customer" (8) and width 20 give 8 + 1 + 20 = 29 <=
				// 80, so with optimize both share a line. Without titles wCapLine is always false.
				boolean wCapLine = wTitles && !(wOptimize && wCap.length() + 1 + wWidth <= wNbCols);
				// A column that does not fit in this screen starts the next one
				if (wLine + (wCapLine ? 1 : 0) > wHeight) {
					// cloneNode(false) copies the element's attributes but not its children, so
					// the new screen and block start empty. The new screen is inserted right after
					// the current one, keeping the screens in order.
					wScreen = (Element) aRoot.insertBefore(wScreen.cloneNode(false), wScreen.getNextSibling());
					wFrm = (Element) wScreen.appendChild(wFrm.cloneNode(false));
					wLine = 1;
				}
				// Captions are placed from column 0, fields from column 1
				int wCol = 1;
				if (wTitles) {
					formAddElmt(wFrm, TAG_CAPTION, 0, wLine, wCap.length()).setAttribute(ATR_TEXTCAP, wCap);
					if (wCapLine)
						wLine++;
					else
						wCol = wCap.length() + 2;
				}
				// The display width is cut to what remains of the line, for example min(20, 80 -
				// 10 + 1) = 20, while the input size below keeps the full column width.
				Element wFld = formAddElmt(wFrm, TAG_FIELD, wCol, wLine, min(wWidth, wNbCols - wCol + 1));
				wFld.setAttribute(ATR_NAME, FLD_COL + i);
				wFld.setAttribute(ATR_SIZE_INPUT, String.valueOf(wWidth));
				// Display mode 2: display only
				wFld.setAttribute(ATR_MODE, "2");
				// Each column ends on the line after its field, so the next caption or field
				// starts on a new line.
				wLine++;
			}
		}
	}

	//////////////////////////////////////////////////////////////
	private static Element formAddElmt(Element aFrm, String aTag, int aCol, int aLine, int aWidth) {
		// The element is appended as the block's last child, with its position and display width.
		Element wElmt = (Element) aFrm.appendChild(aFrm.getOwnerDocument().createElement(aTag));
		wElmt.setAttribute(ATR_PCOL, String.valueOf(aCol));
		wElmt.setAttribute(ATR_PLIG, String.valueOf(aLine));
		wElmt.setAttribute(ATR_SIZE_DISP, String.valueOf(aWidth));
		return wElmt;
	}

	//////////////////////////////////////////////////////////////
	// Load: the fields are those of the columns
	//////////////////////////////////////////////////////////////
	public void loadNewWinObject(CTermWinObject aObj) throws Exception {
		super.loadNewWinObject(aObj);
		// Only fields are kept; lineShow reads the column index from each one's name.
		if (aObj.isField())
			pColFields.add((CTermWinField) aObj);
	}

	//////////////////////////////////////////////////////////////
	protected void load() throws Exception {
		super.load();
		// The caption is read after super.load and from screen 0 only; lineShow then writes the
		// same title on every screen.
		pTitle = getScreen(0).getAttribute(ATR_TEXTCAP);
		// The form opens on the line selected in the table.
		lineShow(pBlock.getSelectedLineIdx());
	}

	//////////////////////////////////////////////////////////////
	// Shows the values of a line; the title tells the line number
	//////////////////////////////////////////////////////////////
	private boolean lineShow(int aLineIdx) throws Exception {
		CTermWinGrid wGrid = pBlock.gridGet();
		// Example with 10 rows: index 10 becomes 9 and -1 becomes 0, so Next on the last line and
		// Prev on the first line stay where they are.
		pLineIdx = max(min(aLineIdx, wGrid.getNbDataRows() - 1), 0);
		if (traceOn())
			traceWrite("Tab form - Line=" + pLineIdx);
		CTermWinGrid.CTermWinGridRow wRow = wGrid.getRow(pLineIdx, true);
		for (int i = 0; i < pColFields.size(); i++) {
			CTermWinField wFld = pColFields.get(i);
			// For a field named "C3" the value comes from column 3 of the row.
			wFld.setValue(wRow.getField(Integer.parseInt(wFld.getNAM().substring(FLD_COL.length())), true).getValue());
		}
		for (int i = 0; i < getNbScreens(); i++)
			getScreen(i).setCAP(pTitle + " " + (pLineIdx + 1) + "/" + wGrid.getNbDataRows());
		redraw();
		// Always true: the action counts as handled even when clamping left the same line shown.
		return true;
	}

	//////////////////////////////////////////////////////////////
	// Focus out: the table selects the line shown, once this window is closed
	//////////////////////////////////////////////////////////////
	public void onFocusOutPop() throws Exception {
		super.onFocusOutPop();
		// pLineIdx has been clamped, so the line pushed is always one that lineShow actually
		// showed.
		getEventsMgr().pushTabFormSelLine(pLineIdx);
	}

	//////////////////////////////////////////////////////////////
	// Page down and page up show the next and previous screens of fields
	//////////////////////////////////////////////////////////////
	public boolean processEventOtherKey(CTermEventWin aEvent) throws Exception {
		int wIdx = getCurrentScreenIdx();
		switch (aEvent.getFirstParamInt()) {
		case CTermEventWin.KEY_PG_DOWN:
			wIdx++;
			break;
		case CTermEventWin.KEY_PG_UP:
			wIdx--;
			break;
		default:
			return super.processEventOtherKey(aEvent);
		}
		// Paging beyond the first or last screen is ignored, but the key is still consumed by
		// returning true.
		if (wIdx >= 0 && wIdx < getNbScreens()) {
			setCurrentScreen(wIdx);
			redraw();
		}
		return true;
	}

	//////////////////////////////////////////////////////////////
	// Overrided Action events
	//////////////////////////////////////////////////////////////
	protected boolean onActionNext(CTermEventWin aEvent) throws Exception {
		return lineShow(pLineIdx + 1);
	}

	//////////////////////////////////////////////////////////////
	protected boolean onActionPrev(CTermEventWin aEvent) throws Exception {
		return lineShow(pLineIdx - 1);
	}

	//////////////////////////////////////////////////////////////
	protected boolean onActionFirst(CTermEventWin aEvent) throws Exception {
		return lineShow(0);
	}

	//////////////////////////////////////////////////////////////
	protected boolean onActionLast(CTermEventWin aEvent) throws Exception {
		return lineShow(pBlock.nbDataLines() - 1);
	}
}
