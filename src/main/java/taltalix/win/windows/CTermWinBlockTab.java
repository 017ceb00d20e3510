package taltalix.win.windows;

import org.w3c.dom.Element;

import taltalix.events.CTermEventWin;
import taltalix.screens.CTermScrnMatrix;
import taltalix.win.fields.CTermWinField;
import taltalix.win.fields.CTermWinFieldGrid;
import taltalix.win.fields.CTermWinFieldGridTitle;
import taltalix.win.fields.CTermWinGrid;

public class CTermWinBlockTab extends CTermWinBlock
{
    /**
     * Snapshot of the visible range and the focus position, all 1-based, made by gridGetCtx and
     * replayed by gridSetCtx so a table can be restored after its grid or view changes.
     */
    public class CTermWinGridCtx
    {
        public int FirstDispLine = 1;
        public int FirstDispCol = 1;
        public int LastDispLine = 1;
        public int LastDispCol = 1;
        public int SelectedLine = 1;
        public int SelectedCol = 1;
        /**
         * Only the focus's line and column numbers are copied, not its field, so the snapshot
         * holds no reference to the grid's cells.
         */
        public CTermWinGridCtx(int aFirstDispLine, int aFirstDispCol, int aLastDispLine, int aLastDispCol,
                               CTermGridFocus aFocus)
        {
            FirstDispLine = aFirstDispLine;
            FirstDispCol = aFirstDispCol;
            LastDispLine = aLastDispLine;
            LastDispCol = aLastDispCol;
            SelectedLine = aFocus.getLine();
            SelectedCol = aFocus.getCol();
        }
    }


    /**
     * Focus cell of the table, kept as 1-based line and column plus the grid field currently
     * marked selected. As an inner class it reads the enclosing block's grid, so a change of grid
     * is picked up on the next set call.
     */
    public class CTermGridFocus
    {
        private int pLine = 1;
        private int pCol = 1;
        /**
         * Field currently flagged as selected; it is cleared before a new one is looked up, so at
         * most one field in the grid is flagged through this object.
         */
        private CTermWinFieldGrid pField = null;
        public CTermGridFocus(int aLine, int aCol)
        {
            pLine = aLine;
            pCol = aCol;
        }
        /**
         * Stores the new position, unflags the old field, then looks up the field at the 0-based
         * indexes and flags it. With no grid attached the field becomes null, but the line and
         * column are still stored.
         */
        public void set(int aLine, int aCol) throws Exception
        {
            pLine = aLine;
            pCol = aCol;
            if (pField != null)
            {
                pField.setSelected(false);
            }
            if (gridGet() != null)
            {
                pField = gridGet().getCell(getLineIdx(), getColIdx(), false);
                if (pField != null)
                {
                    pField.setSelected(true);
                }
            }
            else
            {
                pField = null;
            }
            if (traceOn())
            {
                traceWrite("Selected cell- Line[" + pLine + "] - Col[" + pCol + "] - Field[" + ((pField == null) ? "NULL" : pField.getNAM()) + "]");
            }
        }


        /**
         * Changes only the column and keeps the current line, so the field lookup and selection
         * flags are redone through set.
         */
        public void setCol(int aCol) throws Exception
        {
            set(pLine, aCol);
        }


        public void setLine(int aLine) throws Exception
        {
            set(aLine, pCol);
        }


        public int getLine()
        {
            return (pLine);
        }


        public int getLineIdx()
        {
            return (pLine - 1);
        }


        public int getCol()
        {
            return (pCol);
        }


        public int getColIdx()
        {
            return (pCol - 1);
        }


        public CTermWinFieldGrid getField()
        {
            return (pField);
        }


        /**
         * Row at the focus line, or null when no grid is attached.
         */
        public CTermWinGrid.CTermWinGridRow getRow() throws Exception
        {
            return ((gridGet() != null) ? gridGet().getRow(getLineIdx(), false) : null);
        }
    }
    /**
     * Visible range in 1-based data coordinates. Only calculateBounds writes it, and that method
     * keeps the first values within 1..count.
     */
    private int pFirstDispLine = 1;
    private int pFirstDispCol = 1;
    private int pLastDispLine = 1;
    private int pLastDispCol = 1;
    /**
     * Starts at cell 1,1 with no field; the field is resolved only when set runs against an
     * attached grid.
     */
    private CTermGridFocus pFocusCell = new CTermGridFocus(1, 1);
    private CTermWinGrid pDataSrc = null;
    /**
     * Title of grid column 0 when line numbers are on; hasNumLine also needs it to be non-null, so
     * the number column is used only if the grid supplies that title.
     */
    private CTermWinFieldGridTitle pColNumLine = null;
    private boolean pHasNumLine = false;
    private boolean pDrawForm = false;

    /**
     * When true, moving past the last line or column wraps to the first, and moving before the
     * first wraps to the last; when false, the position is clamped.
     */
    private boolean pScrollCircularV = false;
    private boolean pScrollCircularH = false;

    public CTermWinBlockTab(CTermWindow aCreator, Element aElmt, boolean aHasNumLine) throws Exception
    {
        this(aCreator, aElmt, aHasNumLine, false);
    }


    /**
     * With a number column, the COL attribute is raised by one so that the declared column count
     * includes it. Horizontal wrap comes from the context configuration, and vertical wrap from
     * the argument.
     */
    public CTermWinBlockTab(CTermWindow aCreator, Element aElmt, boolean aHasNumLine, boolean aScrollCircularV) throws Exception
    {
        super(aCreator, aElmt);
        pHasNumLine = aHasNumLine;
        if (pHasNumLine)
        {
            setNbCols(getNbCols() + 1);
        }
        pScrollCircularV = aScrollCircularV;
        pScrollCircularH = this.getCtx().getConfig().getDispTabScrollCircular();
    }
    @Override
    public boolean isBlockTable()
    {
        return (true);
    }


    public boolean displayColumnTitle()
    {
        return (titleDisplay());
    }


    public boolean drawForm()
    {
        return (pDrawForm);
    }


    @Override
    public void loadInitObject() throws Exception
    {
        super.loadInitObject();
    }


    public CTermWinGrid.CTermWinGridRow gridAppendRow() throws Exception
    {
        // appendRow is called through gridGet, so a grid must be attached first.
        assertNotNull(pDataSrc);
        return (gridGet().appendRow());
    }


    public CTermWinGrid gridGet()
    {
        return (pDataSrc);
    }


    /**
     * Attaching a grid takes the number-column title from its column 0. With aCalculate,
     * select(1,1) also computes the visible range, places the focus and redraws; without it the
     * old bounds and focus stay until the next navigation.
     */
    public void gridSet(CTermWinGrid aGrid, boolean aCalculate) throws Exception
    {
        assertNotNull(aGrid);
        pDataSrc = aGrid;
        if (pHasNumLine)
        {
            pColNumLine = pDataSrc.getTitle(0, false);
        }
        if (aCalculate)
        {
            select(1, 1);
        }
    }


    public CTermWinGridCtx gridGetCtx()
    {
        // Builds a new context on each call, so later navigation does not change a snapshot
        // already taken.
        return (new CTermWinGridCtx(pFirstDispLine, pFirstDispCol, pLastDispLine, pLastDispCol, pFocusCell));
    }


    public void gridSetCtx(CTermWinGridCtx aCtx) throws Exception
    {
        calculateBounds(aCtx.FirstDispCol, aCtx.FirstDispLine);
        pFocusCell.set(min(max(aCtx.SelectedLine, 1), nbDataLines()), min(max(aCtx.SelectedCol, 1), nbDataCols()));
        this.redraw();
    }


    @Override
    public boolean processEvent(CTermEventWin aEvent) throws Exception
    {
        if (traceOn())
        {
            traceBeginStep("Process event - Block Table [" + getXID() + "]");
        }
        // Line plus column is recorded so that after handling it can be compared with the new sum
        // to decide whether onFocusChanged is called.
        int wOldFocus = pFocusCell.getLine() + pFocusCell.getCol();
        boolean wProcessed = false;
        boolean wTriedProcessEvent = true;
        // A line-selection event from the form is handled first; otherwise only the key codes
        // listed below are treated, and any other event leaves wTriedProcessEvent false.
        if (aEvent.isTabFormSelLine())
        {
            wProcessed = onTabFormSelLine(aEvent);
        }
        else if (aEvent.isKey())
        {
            // key codes: arrows, tabs, page up/down, home, backspace
            switch (aEvent.getFirstParamInt())
            {
                case CTermEventWin.KEY_ARROW_UP:
                    wProcessed = onArrowUp();
                    break;
                case CTermEventWin.KEY_ARROW_DOWN:
                    wProcessed = onArrowDown();
                    break;
                case CTermEventWin.KEY_ARROW_LEFT:
                    wProcessed = onArrowLeft();
                    break;
                case CTermEventWin.KEY_ARROW_RIGHT:
                    wProcessed = onArrowRight();
                    break;
                case CTermEventWin.KEY_TAB_RIGHT:
                    wProcessed = onTabRight();
                    break;
                case CTermEventWin.KEY_TAB_LEFT:
                    wProcessed = onTabLeft();
                    break;
                case CTermEventWin.KEY_PG_UP:
                    wProcessed = onPageUp();
                    break;
                case CTermEventWin.KEY_PG_DOWN:
                    wProcessed = onPageDown();
                    break;
                case CTermEventWin.KEY_PG_HOME:
                    wProcessed = onHome();
                    break;
                case CTermEventWin.KEY_BACKSPACE:
                    wProcessed = onBackSpace();
                    break;
                default:
                    wTriedProcessEvent = false;
                    break;
            }
        }
        else
        {
            wTriedProcessEvent = false;
        }
        if (traceOn())
        {
            traceWrite("TriedProcessEvent=" + wTriedProcessEvent + " - Processed=" + wProcessed);
        }
        // Redraw and the focus-change callback happen only for an event this block tried and its
        // handler reported as processed.
        if (wTriedProcessEvent && wProcessed)
        {
            this.redraw();
            if (wOldFocus != (pFocusCell.getLine() + pFocusCell.getCol()))
            {
                onFocusChanged(pFocusCell);
            }
        }
        if (traceOn())
        {
            traceEndStep();
        }
        return (wProcessed);
    }


    /**
     * Hook called after a handled event has changed the focus sum; it does nothing here.
     */
    protected void onFocusChanged(CTermWinBlockTab.CTermGridFocus aFocusCell) throws Exception
    {
    }


    /**
     * Tab, back-tab and backspace are reported as not processed here, so processEvent neither
     * redraws nor calls the focus hook for them unless a subclass returns true.
     */
    protected boolean onTabLeft() throws Exception
    {
        return (false);
    }


    protected boolean onTabRight() throws Exception
    {
        return (false);
    }


    protected boolean onBackSpace() throws Exception
    {
        return (false);
    }


    /**
     * Goes back to the top-left cell. With line numbers, selectCell clamps column 1 to 2, so the
     * focus lands on the first data column.
     */
    public boolean onHome() throws Exception
    {
        return (select(1, 1));
    }


    /**
     * Pages up or down by the block height less two rows; see paginate.
     */
    public boolean onPageUp() throws Exception
    {
        return (paginate(-1));
    }


    public boolean onPageDown() throws Exception
    {
        return (paginate(1));
    }


    /**
     * Inside the visible columns only the focus moves. Stepping off the left edge scrolls the view
     * one column left, and scrollPos then puts the focus on the new first visible column.
     */
    public boolean onArrowLeft() throws Exception
    {
        int wSelCol = pFocusCell.getCol() - 1;
        if (wSelCol < pFirstDispCol)
        {
            return (scrollIncr(true, -1));
        }
        else
        {
            pFocusCell.setCol(wSelCol);
        }
        return (true);
    }


    /**
     * Mirror of onArrowLeft: past the last visible column the view scrolls one column right, and
     * the focus goes to the new last visible column.
     */
    public boolean onArrowRight() throws Exception
    {
        int wSelCol = pFocusCell.getCol() + 1;
        if (wSelCol > pLastDispCol)
        {
            return (scrollIncr(true, 1));
        }
        else
        {
            pFocusCell.setCol(wSelCol);
        }
        return (true);
    }


    /**
     * Line wrapping, clamping and vertical scrolling are all done in selectLine, so these handlers
     * only pass the neighbouring line number.
     */
    public boolean onArrowUp() throws Exception
    {
        return (selectLine(getSelectedLine() - 1));
    }


    public boolean onArrowDown() throws Exception
    {
        return (selectLine(getSelectedLine() + 1));
    }


    /**
     * The event's first parameter is a 0-based line index, so one is added to select it as a
     * 1-based line while keeping the current column. The event counts as processed even when the
     * parameter is missing or equals the current line.
     */
    public boolean onTabFormSelLine(CTermEventWin aEvent) throws Exception
    {
        Integer wLineIdx = aEvent.getFirstParamInteger();
        if ((wLineIdx != null) && (wLineIdx != getSelectedLineIdx()))
        {
            selectCell(wLineIdx + 1, getSelectedColIdx() + 1);
            redraw();
        }
        return (true);
    }


    @Override
    public boolean setCursorPosition(CTermScrnMatrix aScreen)
    {
        // The terminal cursor is parked at 1,1 rather than on the focus cell.
        aScreen.setCursor(1, 1);
        return (false);
    }


    /**
     * Sets the view so the target is visible, then selects it and redraws. A visible line keeps
     * the current first line. Otherwise the target becomes the first line, unless it lies past the
     * start of the last full page. For example, with 50 lines and a height of 10 the last page
     * starts at 41: selecting 45 shows 41..50, and selecting 20 shows 20..29. An off-screen column
     * becomes the first visible column.
     */
    public boolean select(int aLine, int aCol) throws Exception
    {
        if (traceOn())
        {
            traceBeginStep("select L" + aLine + ",C" + aCol);
        }
        int wFirstLine;
        if ((aLine >= pFirstDispLine) && (aLine <= pLastDispLine))
        {
            wFirstLine = pFirstDispLine;
        }
        else
        {
            int wFirstLineLastPage = max((nbDataLines() - getDataHeight()) + 1, 1);
            if (aLine > wFirstLineLastPage)
            {
                wFirstLine = wFirstLineLastPage;
            }
            else
            {
                wFirstLine = aLine;
            }
        }
        int wFirstCol;
        if ((aCol >= pFirstDispCol) && (aCol <= pLastDispCol))
        {
            wFirstCol = pFirstDispCol;
        }
        else
        {
            wFirstCol = aCol;
        }
        calculateBounds(wFirstCol, wFirstLine);
        selectCell(aLine, aCol);
        this.redraw();
        if (traceOn())
        {
            traceEndStep();
        }
        return true;
    }


    protected boolean paginate(int aDirection) throws Exception
    {
        if (traceOn())
        {
            traceBeginStep("paginate " + ((aDirection > 0) ? "Right" : "Left"));
        }
        if (getNLI() <= nbDataLines())
        {
            calculateBounds(pFirstDispCol, pFirstDispLine + (aDirection * (getNLI() - 2)));
            pFocusCell.setLine(firstDispLine());
        }
        else
        {
            if (aDirection == 1)
            {
                selectLine(nbDataLines());
            }
            else
            {
                selectLine(1);
            }
        }
        if (traceOn())
        {
            traceEndStep();
        }
        return (true);
    }


    /**
     * Turns a relative step into an absolute target: the first visible column for horizontal
     * moves, or the first visible line for vertical ones.
     */
    protected boolean scrollIncr(boolean aHoriz, int aIncrement) throws Exception
    {
        if (traceOn())
        {
            traceWrite("scrollIncr " + (aHoriz ? "H" : "V") + ((aIncrement < 0) ? "" : "+") + aIncrement);
        }
        return (scrollPos(aHoriz, aHoriz ? pFirstDispCol + aIncrement : pFirstDispLine + aIncrement));
    }


    /**
     * Horizontal targets are clamped, or wrapped with circular scrolling, to the data columns. The
     * first scrollable column is 2 when line numbers are shown, so the number column never scrolls
     * away. Vertical targets are left to calculateBounds, which clamps them to 1..line count, and
     * the focus is then moved to the first visible line.
     */
    protected boolean scrollPos(boolean aHoriz, int aPos) throws Exception
    {
        if (traceOn())
        {
            traceBeginStep("scrollPos " + (aHoriz ? "H" : "V") + aPos);
        }
        if (aHoriz)
        {
            int wFirstScrollCol = hasNumLine() ? 2 : 1;
            int wCol = aPos;
            if (wCol > nbDataCols())
            {
                if (pScrollCircularH)
                {
                    wCol = wFirstScrollCol;
                }
                else
                {
                    wCol = nbDataCols();
                }
            }
            else if (wCol < wFirstScrollCol)
            {
                if (pScrollCircularH)
                {
                    wCol = nbDataCols();
                }
                else
                {
                    wCol = wFirstScrollCol;
                }
            }
            // Direction is taken before calculateBounds overwrites pFirstDispCol; an unchanged
            // position counts as not moving right.
            boolean wRight = wCol > pFirstDispCol;
            calculateBounds(wCol, pFirstDispLine);
            // After a horizontal scroll, focus moves to the column brought into view: the last
            // visible one when the view moved right, else the first visible one.
            pFocusCell.setCol(wRight ? lastDispCol() : firstDispCol());
        }
        else
        {
            calculateBounds(pFirstDispCol, aPos);
            pFocusCell.setLine(firstDispLine());
        }
        if (traceOn())
        {
            traceEndStep();
        }
        return (true);
    }


    protected boolean selectLine(int aLine) throws Exception
    {
        if (traceOn())
        {
            traceWrite("Select Line " + aLine);
        }
        int wNbRows = this.gridGet().getNbDataRows();
        int wSelectedLine;
        if (aLine > wNbRows)
        {
            if (pScrollCircularV)
            {
                wSelectedLine = 1;
            }
            else
            {
                wSelectedLine = wNbRows;
            }
        }
        else if (aLine < 1)
        {
            if (pScrollCircularV)
            {
                wSelectedLine = wNbRows;
            }
            else
            {
                wSelectedLine = 1;
            }
        }
        else
        {
            wSelectedLine = aLine;
        }
        if (wSelectedLine < firstDispLine())
        {
            scrollIncr(false, wSelectedLine - firstDispLine());
        }
        else if (wSelectedLine > lastDispLine())
        {
            scrollIncr(false, wSelectedLine - lastDispLine());
        }
        pFocusCell.setLine(wSelectedLine);
        return (true);
    }


    /**
     * The line is settled first so that the column scroll below keeps the newly computed first
     * line.
     */
    protected boolean selectCell(int aLine, int aCol) throws Exception
    {
        selectLine(aLine);
        if (traceOn())
        {
            traceWrite("Select col " + aCol);
        }
        // The column is clamped to the first data column (2 with line numbers)..number of data
        // columns before any scrolling.
        int wSelectedCol = max(min(aCol, gridGet().getNbDataCols()), hasNumLine() ? 2 : 1);
        // Left of the view, the column becomes the first visible one. Right of it, the first
        // column is shifted by the overshoot; because widths vary, calculateBounds then decides
        // how many columns fit, and setCol still puts the focus on the requested column.
        if (wSelectedCol < firstDispCol())
        {
            scrollIncr(true, wSelectedCol - firstDispCol());
        }
        else if (wSelectedCol > lastDispCol())
        {
            scrollIncr(true, wSelectedCol - lastDispCol());
        }
        pFocusCell.setCol(wSelectedCol);
        return (true);
    }


    public void setScrollVertical(boolean aOn)
    {
        pScrollCircularV = aOn;
    }


    public void setScrollHorizontal(boolean aOn)
    {
        pScrollCircularH = aOn;
    }


    /**
     * Both the constructor flag and a number-column title found in the grid are required, so a
     * grid without a title at column 0 is drawn without line numbers.
     */
    public boolean hasNumLine()
    {
        return (pHasNumLine && pColNumLine != null);
    }


    public int getSelectedLine()
    {
        return (pFocusCell.getLine());
    }


    public int getSelectedLineIdx()
    {
        return (pFocusCell.getLineIdx());
    }


    public int getSelectedCol()
    {
        return (pFocusCell.getCol());
    }


    public int getSelectedColIdx()
    {
        return (pFocusCell.getColIdx());
    }


    public CTermWinGrid.CTermWinGridRow getSelectedRow() throws Exception
    {

        return (pFocusCell.getRow());
    }


    public CTermWinFieldGrid getSelectedCell() throws Exception
    {
        return (pFocusCell.getField());
    }


    /**
     * Unlike hasDataLines, these counts assume a grid is attached.
     */
    public int nbDataCols()
    {
        return (gridGet().getNbDataCols());
    }


    public int nbDataLines()
    {

        return (gridGet().getNbDataRows());
    }


    public boolean hasDataLines()
    {
        return ((gridGet() != null) ? gridGet().getNbDataRows() != 0 : false);
    }


    public int firstDispLine()
    {
        return (pFirstDispLine);
    }


    public int firstDispLineIdx()
    {
        return ((pFirstDispLine - 1));
    }


    public int firstDispCol()
    {
        return (pFirstDispCol);
    }


    public int firstDispColIdx()
    {
        return ((pFirstDispCol - 1));
    }


    public int lastDispCol()
    {
        return (pLastDispCol);
    }


    public int lastDispColIdx()
    {
        return ((pLastDispCol - 1));
    }


    public int lastDispLine()
    {
        return (pLastDispLine);
    }


    public int lastDispLineIdx()
    {
        return ((pLastDispLine - 1));
    }


    /**
     * Rows available for data: the block's line count, less one when the title row is shown.
     */
    public int getDataHeight() throws Exception
    {
        if (displayColumnTitle())
        {
            return (getNLI() - 1);
        }
        else
        {
            return (getNLI());
        }
    }


    /**
     * Tests a 1-based column rank against the visible range, both ends included.
     */
    public boolean canDisplayCol(int aRank)
    {
        return (aRank >= firstDispCol() && aRank <= lastDispCol());
    }


    /**
     * Declared column count, stored in the element's COL attribute; the constructor adds one to it
     * for the number column.
     */
    public int getNbCols() throws Exception
    {
        return (getAttribInt("COL"));
    }


    public void setNbCols(int aNbCols) throws Exception
    {
        setAttributeInt("COL", aNbCols);
    }


    public boolean hasNbCols() throws Exception
    {
        return (hasAttribute("COL"));
    }


    /**
     * Focus does not step to individual fields inside the table; moving within it is done by the
     * key handlers.
     */
    public CTermWinField getNextFocusField(CTermWinField aCurrentField)
    {
        return (null);
    }


    public CTermWinField getPrevFocusField(CTermWinField aCurrentField)
    {
        return (null);
    }


    /**
     * Recomputes the visible range from a requested first column and line. Both are clamped to
     * 1..count, and column 1 is skipped when it holds line numbers. Columns are then added from
     * the first until their widths plus one-character separators overflow the usable width. For
     * example, with 20 characters and widths 8, 6 and 10, the totals are 8, then 15, then 26, so
     * two columns fit. The last line is the first line plus data height less one, capped at the
     * line count.
     */
    protected void calculateBounds(int aFirstCol, int aFirstLine) throws Exception
    {
        if (traceOn())
        {
            traceBeginStep("Block Table - Calculate bounds");
            traceWrite("FirstCol=" + aFirstCol + " - FirstLine=" + aFirstLine);
        }
        pFirstDispCol = max(1, min(aFirstCol, nbDataCols()));
        pFirstDispLine = max(1, min(aFirstLine, nbDataLines()));
        int wWidthNbLig = 0;
        int wBlocWidthUtile = getNCO();
        if (hasNumLine())
        {
            if (traceOn())
            {
                traceWrite("Col 1=NumLine");
            }
            wWidthNbLig = setNumLineWidth();
            // The number column and its separator are taken from the usable width, floored at 0 so
            // a narrow block does not go negative.
            wBlocWidthUtile = max(wBlocWidthUtile - (wWidthNbLig + 1), 0);
            if (pFirstDispCol == 1)
            {
                pFirstDispCol++;
            }
        }
        else
        {
            if (traceOn())
            {
                traceWrite("No NumLine column");
            }
        }
        int wNbDispCols = 0;
        int wDispWidth = 0;
        int wCpt = 0;
        int wColWidth = 0;
        int wNbDataCols = nbDataCols();
        boolean wStop = false;
        // Columns are counted by 1-based rank against pFirstDispCol. Once a column overflows,
        // wStop makes the remaining iterations do nothing, and the overflowing column is not
        // counted.
        for (int i = 0; i < wNbDataCols; i++)
        {
            if (!wStop)
            {
                wCpt++;
                if (wCpt >= pFirstDispCol)
                {
                    CTermWinFieldGridTitle wCol = gridGet().getTitle(i, true);
                    wColWidth = wCol.getAFLInit();
                    // A column wider than the whole usable width is shrunk to fit it, so on its
                    // own as first column it can still be displayed.
                    if (wColWidth > wBlocWidthUtile)
                    {
                        wColWidth = wCol.setAFL(wBlocWidthUtile);
                    }
                    else
                    {
                        if (hasNumLine())
                        {
                            wColWidth = wCol.setAFL(wColWidth);
                        }
                    }
                    wDispWidth += ((wNbDispCols == 0) ? wColWidth : (wColWidth + 1));
                    if (traceOn())
                    {
                        traceWrite("Col Ne" + wCpt + " - Width= " + wColWidth + " - Cumul=" + wDispWidth + " - BlockWidth=" + wBlocWidthUtile);
                    }
                    if (wDispWidth > wBlocWidthUtile)
                    {
                        wStop = true;
                    }
                    else
                    {
                        wNbDispCols++;
                    }
                }
                else
                {
                    if (traceOn())
                    {
                        traceWrite("Skip Col Ne" + wCpt);
                    }
                }
            }
        }
        if ((wNbDispCols == 0) && (traceOn()))
        {
            traceWrite("No column found");
        }
        // The range always holds at least the first column, even when none fitted.
        pLastDispCol = max(pFirstDispCol + wNbDispCols - 1, pFirstDispCol);
        pLastDispLine = min((pFirstDispLine + getDataHeight()) - 1, nbDataLines());
        if (traceOn())
        {
            traceWrite("FirstDispCol=" + pFirstDispCol + " - FirstDispLine=" + pFirstDispLine + " - LastDispCol=" + pLastDispCol + " - LastDispLine=" + pLastDispLine + " - NbLines=" + nbDataLines());
            traceEndStep();
        }
    }


    /**
     * The number column's width is the digit count of the line count, up to 4: 150 lines give 3.
     * Any count from 0 to 9 gives 1, and any count over 999 gives 4. The width is also stored in
     * the number-column title.
     */
    protected int setNumLineWidth()
    {
        int wNbDataLines = nbDataLines();
        int wWidthNbLig;
        if (wNbDataLines > 999)
        {
            wWidthNbLig = 4;
        }
        else if (wNbDataLines > 99)
        {
            wWidthNbLig = 3;
        }
        else if (wNbDataLines > 9)
        {
            wWidthNbLig = 2;
        }
        else
        {
            wWidthNbLig = 1;
        }
        if (pColNumLine != null)
        {
            pColNumLine.setAFL(wWidthNbLig);
        }
        if (traceOn())
        {
            traceWrite("NumLine - Width=" + wWidthNbLig);
        }
        return (wWidthNbLig);
    }


    @Override
    public void draw(CTermScrnMatrix aScreen) throws Exception
    {
        // Nothing in the grid is drawn without one, but the sibling chain below is still drawn.
        if (gridGet() != null)
        {
            CTermWinFieldGridTitle wTitleField = null;
            int wPCO = getPCO();
            int wPLI = getPLI();
            int wFirstColIdx = firstDispColIdx();
            int wFirstRowIdx = firstDispLineIdx();
            // With titles shown, numbers start one row down to line up with the data rows. Rows
            // run from the 0-based first index up to pLastDispLine, which as a 1-based number is
            // the exclusive 0-based bound. The data columns then begin after the number column and
            // its separator.
            if (hasNumLine())
            {
                int wColWidth = pColNumLine.getAFL();
                if (displayColumnTitle())
                {
                    wPLI++;
                }
                int i = wFirstRowIdx;
                while (i < pLastDispLine)
                {
                    drawNumLine(i, wPLI, wPCO, wColWidth, aScreen);
                    wPLI++;
                    i++;
                }
                wPCO += ((wColWidth != 0) ? (wColWidth + 1) : 0);
            }
            // Columns run from the 0-based first visible index up to pLastDispCol, exclusive in
            // the same way. With line numbers the first index is at least 1, so grid column 0 is
            // drawn only by drawNumLine. Each column restarts at the block's top row, and a column
            // without a title is skipped without taking screen width.
            int i = wFirstColIdx;
            while (i < pLastDispCol)
            {
                wPLI = getPLI();
                wTitleField = gridGet().getTitle(i, true);
                if (wTitleField != null)
                {
                    int wColWidth = wTitleField.getAFL();
                    if (displayColumnTitle())
                    {
                        drawTitle(i, wPLI, wPCO, wTitleField, wColWidth, aScreen);
                        wPLI++;
                    }
                    int j = wFirstRowIdx;
                    while (j < pLastDispLine)
                    {
                        drawData(j, i, wPLI, wPCO, wColWidth, aScreen);
                        wPLI++;
                        j++;
                    }
                    // The next column is placed after this one: its width and a separator.
                    wPCO += wTitleField.getAFL() + 1;
                }
                else
                {
                    if (traceOn())
                    {
                        traceWrite("!! No title information - Can't draw column - Tab[" + getNAM() + "]");
                    }
                }
                i++;
            }
        }
        // Drawing goes on through the sibling chain, so one call on the first block paints the
        // blocks that follow it.
        if (getNextSibling() != null)
        {
            getNextSibling().draw(aScreen);
        }
    }


    /**
     * Places the title at the given screen position before drawing it with the block's title
     * alignment and the column's title attribute.
     */
    public void drawTitle(int aColIdx, int aPLI, int aPCO, CTermWinFieldGridTitle aTitle, int aWidth, CTermScrnMatrix aScreen) throws Exception
    {
        if (traceOn())
        {
            traceWrite("Title - ColIdx=" + aColIdx + " - Width=" + aWidth + " - Title=" + aTitle.getCAP());
        }
        aTitle.setPCO(aPCO);
        aTitle.setPLI(aPLI);
        aTitle.titleDraw(aScreen, titleAlign(), drawTitleAttrib(aColIdx), aWidth);
    }


    /**
     * The line-number text is taken from grid column 0 of that row and, like data cells, is placed
     * one position to the right of the given column offset.
     */
    public void drawNumLine(int aLineIdx, int aPLI, int aPCO, int aWidth, CTermScrnMatrix aScreen) throws Exception
    {
        CTermWinField wField = gridGet().getCell(aLineIdx, 0, true);
        wField.setPCO(aPCO + 1);
        wField.setPLI(aPLI);
        wField.drawThis(aScreen, aWidth, drawNumLineAttrib(aLineIdx), ' ');
    }


    public void drawData(int aLineIdx, int aColIdx, int aPLI, int aPCO, int aWidth, CTermScrnMatrix aScreen) throws Exception
    {
        CTermWinField wField = gridGet().getCell(aLineIdx, aColIdx, true);
        // The cell counts as selected only if it is the same field object the focus holds.
        boolean wIsSelected = (wField == pFocusCell.getField());
        if (traceOn())
        {
            traceWrite("Data - PCO=" + (aPCO + 1) + " - PLI=" + aPLI + " - LineIdx=" + aLineIdx + " - ColIdx=" + aColIdx + " - Value=" + wField.getValue());
        }
        wField.setPCO(aPCO + 1);
        wField.setPLI(aPLI);
        wField.drawThis(aScreen, aWidth, drawDataAttrib(aLineIdx, aColIdx, wIsSelected), ' ');
    }


    public short drawNumLineAttrib(int aLineIdx)
    {
        return (getVTConfig().getDispAttrGridNumLine());
    }


    /**
     * The selection attribute is used only while this block has focus; any other case returns 0.
     */
    public short drawDataAttrib(int aLineIdx, int aColIdx, boolean aIsSelected)
    {
        return ((aIsSelected && hasFocus()) ? getVTConfig().getDispAttrGridSelect() : 0);
    }


    public short drawTitleAttrib(int aColIdx)
    {
        return (getVTConfig().getDispAttrGridTitle());
    }


    public boolean drawIsSelectedLine(int aLineIdx)
    {
        return (hasFocus() && (aLineIdx + 1 == getSelectedLine()));
    }
}
