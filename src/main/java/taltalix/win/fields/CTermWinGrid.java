package taltalix.win.fields;

import com.ixvodex.util.CXStringUtils;
import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiVariable;
import com.ixvodex.x3.comm.protocol.CStructIst;

import java.util.ArrayList;

import taltalix.common.CTermObject;
import taltalix.utils.CNode;
import taltalix.win.windows.CTermWinBlockTab;
import taltalix.win.windows.CTermWindow;

/**Manage the grid of a N_TAB screen block.
 */
public class CTermWinGrid extends CTermObject 
{
    /**Base index of the line containing the column titles.
     */ 
    public static final int GRID_IDX_TITLE = 0;
    
    /**
     * Row order is the line order of the grid. Row 0 is the first data row.
     */
    private ArrayList<CTermWinGridRow> pDataRows = null;    
    /**
     * This count bounds every column check. pTitlesList keeps the length set at construction.
     */
    private int                        pNbDataCols = 0; 
    /**
     * There is one title per column, indexed by column.
     */
    private CTermWinFieldGridTitle[]   pTitlesList = null;
    private CTermWinBlockTab           pBlock = null;
    
    /**A data row of the grid.
     */
    public class CTermWinGridRow extends CNode
    {
        /**
         * Cells are stored in creation order, and getField reads them by column index. They must
         * therefore be created for columns 0, 1, 2... in that order.
         */
        private ArrayList<CTermWinFieldGrid>  pFields = new ArrayList<CTermWinFieldGrid>();
        /**
         * This stays null for rows not loaded from the server.
         */
        private CStructIst                    pStructIst = null;
        
        public CTermWinGridRow(CTermWinGrid aGrid) throws Exception
        {
            this(aGrid,null);
        }

        /**Constructor
         * @param aIst the corresponding cell data when loaded from the server
         */
        public CTermWinGridRow(CTermWinGrid aGrid,CStructIst aIst) throws Exception
        {
            super(aGrid);
            pStructIst = aIst;
        }
        
        /**Return the corresponding {@link CStructIst} object.
         */
        public CStructIst x3GetStructIst()
        {
            return pStructIst;
        }

        /**Create a grid cell attached to X3 variable.
         */
        public CTermWinFieldGrid createX3Field(int aRowIdx,int aColIdx,CAdapiVariable aField) throws Exception
        {
            // This only logs an out-of-range column. The returned flag is not used, so the title
            // lookup below still runs.
            checkColIndex(aColIdx,true);
            CTermWinFieldGrid wFld = pTitlesList[aColIdx].createX3FieldCell(aRowIdx,aColIdx,aField);
            pFields.add(wFld);
            return wFld;
            
        }

        /**Create a grid cell not attached to X3 variable.
         * @see CTermWinFieldGridTitle#createLocalFieldCell(int,int,String)
         */
        public CTermWinFieldGrid createLocalField(int aRowIdx,int aColIdx,String aValue) throws Exception
        {
            checkColIndex(aColIdx,true);
            CTermWinFieldGrid wFld = pTitlesList[aColIdx].createLocalFieldCell(aRowIdx,aColIdx,aValue);
            pFields.add(wFld);
            return wFld;
        }

        /**Create a grid cell used to quick selection.
         */
        public CTermWinFieldGrid createQuickSelectField(int aRowIdx,int aColIdx) throws Exception
        {
            CTermWinFieldGrid wField = createLocalField(aRowIdx,aColIdx,"");
            wField.setStatusEditable();
            
            // The cell's size is one more than the title width. For example, AFL 3 gives SZ 4.
            int wAFL = pTitlesList[aColIdx].getAFL();
            wField.setAFL(wAFL);
            wField.setSZ(wAFL+1);
            
            return wField;
        }
        
        /**Return the field in the given position, or null if the index is invalid.
         */
        public CTermWinFieldGrid getField(int aIdxCol,boolean aFail) throws Exception
        {
            // With aFail false, a bad column returns null without logging.
            if (checkColIndex(aIdxCol,aFail))
                return pFields.get(aIdxCol);
            return null;
        }

        /**Return the number of fields in the row (nb of columns);
         */
        public int getNbFields()
        {
            return pFields.size();
        }
    }


    /**Constructor
     */
    public CTermWinGrid(CTermWinBlockTab aBlock) throws Exception 
    {
        super(aBlock);
        pBlock = aBlock;
        pTitlesList = new CTermWinFieldGridTitle[aBlock.getNbCols()];
        pDataRows = new ArrayList<CTermWinGridRow>();
        pNbDataCols= aBlock.getNbCols();
        
        if (traceOn()) traceWrite("New grid - NbCols="+pNbDataCols);
        // Titles are loaded inside the constructor, before any subclass calls setNbDataCols.
        loadTitles();
    }

    /**Load the title zones from the panel description.<br>
     * The corresponding title object are stored in {@link #pTitlesList} field.
     */
    public void loadTitles() throws Exception
    {
        if (traceOn()) traceBeginStep("loadTitles");
        
        // GCO siblings take column indexes 0, 1, 2... in document order. Every sibling must be a
        // CTermWinFieldGridTitle or the cast fails. A surplus sibling is logged and then overflows
        // the array.
        CTermWinFieldGridTitle wTitle = (CTermWinFieldGridTitle) pBlock.getFirstChildByTag("GCO");
        int wIdx = 0;
        while( wTitle != null) {
            
            addColTitle(wIdx,wTitle);
            wTitle = (CTermWinFieldGridTitle) wTitle.getNextBrother();
            wIdx++;
        }
        
        if (traceOn()) {
            traceWrite("Nb titles found into description="+wIdx);
            traceEndStep();
        }
    }

    /**Set the {@link #pTitlesList} item of the given index with the title object
     * into the panel description.
     */
    public void addColTitle(int aColIdx,CTermWinFieldGridTitle aTitle) throws Exception
    {
        checkColIndex(aColIdx,true);
        if (traceOn()) traceWrite("Title["+aColIdx+"]="+aTitle.getCAP());
        pTitlesList[aColIdx] = aTitle;
    }
    
    /**Clear the grid data rows.
     */
    public void clearData()
    {
        if (traceOn()) traceWrite("Grid - ClearData");
        // Only data rows are dropped; titles and the column count are kept.
        pDataRows.clear();
    }
    
    /**Add a new data line at the end of the line container.
     */
    public CTermWinGridRow appendRow() throws Exception
    {
        return appendRow(null);
    }
    
    /**Add a new data line at the end of the line container.
     */
    public CTermWinGridRow appendRow(CStructIst aIst) throws Exception
    {        
        CTermWinGridRow wRes = new CTermWinGridRow(this,aIst);
        pDataRows.add(wRes);
        return wRes;
    }
    
    /**Remove the line.
     */
    public CTermWinGridRow removeRow(int aIdx) throws Exception
    {
        // An invalid index is logged, and the list removal then throws IndexOutOfBoundsException.
        checkRowIndex(aIdx,true);
        return pDataRows.remove(aIdx);
    }
    
    /**Insert the given row at the given index.
     */
    public CTermWinGridRow addRow(int aRowIdx,CTermWinGridRow aRow) throws Exception
    {
        // An index equal to the row count appends the row, so it is not checked.
        if (aRowIdx != getNbDataRows()) checkRowIndex(aRowIdx,true);
        pDataRows.add(aRowIdx,aRow);
        return aRow;
    }
    
    /**Return the column title zone of the given col index. 
     */    
    public CTermWinFieldGridTitle getTitle(int aColIdx,boolean aFail) throws Exception 
    {
        if (checkColIndex(aColIdx,aFail))
            return pTitlesList[aColIdx];
        return null;
    }

    /**Return the width of given column.
     */    
    public int getColSize(int aColIdx) throws Exception
    {
        // For a bad column getTitle returns null, so this fails with NullPointerException after
        // logging.
        return getTitle(aColIdx,true).getAFL();
    }
    
    /**Return BLOCK owner of this object.
     */    
    public CTermWinBlockTab getBlock()
    {
        return pBlock;
    }

    /**Return WINDOW owner of this object.
     */    
    public CTermWindow getWindow()
    {
        return pBlock.getWindow();
    }

    /**Return number of rows entries
     */
    public int getNbDataRows()
    {
        return pDataRows.size();
    }

    /**Return number of cols entries
     */
    public int getNbDataCols()
    {
        return pNbDataCols;
    }
    
    /**Set the number of data columns of this grid.
     */
    public void setNbDataCols(int aNbCols)
    {
        pNbDataCols = aNbCols;
    }
    
    /**Return the row object of the given row. 
     */
    public CTermWinGridRow getRow(int aRowIdx,boolean aFail) throws Exception
    {
        if (checkRowIndex(aRowIdx,aFail))
            return pDataRows.get(aRowIdx);
        return null;
    }

    /**Return the cell at the given row and column. 
     */
    public CTermWinFieldGrid getCell(int aRowIdx,int aColIdx,boolean aFail) throws Exception
    {
        if (checkPosIndex(aRowIdx,aColIdx,aFail))
            return getRow(aRowIdx,aFail).getField(aColIdx,aFail);
        return null;
    }

    /**Return true if the row index is valid; an invalid index is logged as error when aFail is true.
     */
    public boolean checkRowIndex(int aRowIdx,boolean aFail) throws Exception
    {
        // On an empty grid the logged Max is -1.
        if (aRowIdx < 0 || aRowIdx >= getNbDataRows()) {
            if (aFail)
                getCtx().getSessTerminal().logActErr("checkRowIndex",getContextError()+"; Row index out of range - Idx="+aRowIdx+"- Min=0 - Max="+(getNbDataRows()-1),null);
            return false;
        }
        return true;
    }
    
    /**Return true if the column index is valid; an invalid index is logged as error when aFail is true.
     */
    public boolean checkColIndex(int aColIdx,boolean aFail) throws Exception
    {
        if (aColIdx < 0 || aColIdx >= getNbDataCols()) {
            if (aFail)
                getCtx().getSessTerminal().logActErr("checkColIndex",getContextError()+"; Column index out of range - Idx="+aColIdx+"- Min=0 - Max="+(getNbDataCols()-1),null);
            return false;
        }
        return true;
    }

    /**Return true if both row and column indexes are valid.
     */
    public boolean checkPosIndex(int aRowIdx,int aColIdx,boolean aFail) throws Exception
    {
        return checkRowIndex(aRowIdx,aFail) && checkColIndex(aColIdx,aFail);
    }
    
    @Override
    public String toString()
    {
        StringBuilder wTmp = new StringBuilder();

        try {
            int wNbRows = getNbDataRows();
            int wNbCols = getNbDataCols();
            // Each line holds the row number adjusted to 4 chars, then each cell value adjusted to
            // its column's AFL width, separated by spaces.
            for (int i=0;i<wNbRows;i++) {
                    
                wTmp.append(CXStringUtils.strAdjustRight(String.valueOf(i),4,'0'));
    
                for (int j=0;j<wNbCols;j++) {
    
                    wTmp.append(' ');
    
                    int wWidth = getTitle(j,true).getAFL();
                    wTmp.append(CXStringUtils.strAdjustLeft(getCell(i,j,true).getValue(),wWidth,' '));
                        
                }
    
                wTmp.append("\r\n");
            }
        } catch (Exception e) {
            // A failure stops the dump, and the text built so far is kept before the message.
            wTmp.append("toString error - ").append(e.getMessage());
        }
        
        return wTmp.toString();
    } 

    /**Return a Content of {@link #pDataRows} as a string.<br>
     * Each cell shows the alphanumeric coding of its {@link CStructIst}.
     */
    public String toX3StructIst()
    {
        StringBuilder wTmp = new StringBuilder();

        try {
            int wNbRows = getNbDataRows();
            int wNbCols = getNbDataCols();
            for (int i=0;i<wNbRows;i++) {
                    
                // Here the row number is adjusted to 3 chars and each cell code to 8.
                wTmp.append(CXStringUtils.strAdjustRight(String.valueOf(i),3,'0'));
    
                for (int j=0;j<wNbCols;j++) {
    
                    wTmp.append(' ');

                    CStructIst wIst = getCell(i,j,true).x3GetStructIst();
                    String wText = (wIst == null) ? "null" : wIst.getAlphanumCodage();
            
                    wTmp.append(CXStringUtils.strAdjustLeft(wText,8,' '));
                }
    
                wTmp.append("\r\n");
            }
        } catch (Exception e) {
            wTmp.append("toString error - ").append(e.getMessage());
        }
        
        return wTmp.toString();
    } 
    
}
