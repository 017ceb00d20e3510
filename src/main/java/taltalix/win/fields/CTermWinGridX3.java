package taltalix.win.fields;

import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiDataSrc;
import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiDataSrcLine;
import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiVariable;

import taltalix.common.CTermLogicalException;
import taltalix.win.windows.CTermWinBlockTab;

/**Manage the X3 grid of a N_TAB screen block.
 */
public class CTermWinGridX3 extends CTermWinGrid 
{
    /**Constructor
     */
    public CTermWinGridX3(CTermWinBlockTab aFather,int aNbDataCols) throws Exception 
    {
        // Titles were already loaded by super with the block's column count. This value only
        // bounds later column checks.
        super(aFather);
        setNbDataCols(aNbDataCols);
        if (traceOn()) traceWrite("Grid X3 - NbDatacols="+aNbDataCols);
    }   

    /**Return the length of the cell value, or 0 if the cell doesn't exist.
     */
    public int getLenCell(int aRow,int aCol) throws Exception
    {
        // aFail is false, so a missing cell returns 0 without logging.
        CTermWinField wFld =  getCell(aRow,aCol,false);
        if (wFld == null)
            return 0;
        return wFld.getContent().getNbCellsValue();
    }
    
    /**Process the given data read on the server.
     * An unknown MVT code raises a {@link CTermLogicalException}.
     * <dl align=left>
     * <dt>Creating a line ('A','I') is done by {@link #x3CreateNewRow(CAdapiDataSrcLine)} method.
     * <dt>Modify a line ('M') is done by {@link #x3GetModificationRow(CAdapiDataSrcLine)} method.
     * <dt>Delete a line ('D') is done by {@link #removeRow(int)} method.
     * <dt>Unchanged line ('N') is returned as is.
     * </dl>
     */
    public CTermWinGridRow x3ReplyProcessData(CAdapiDataSrcLine aDataSrcLine) throws Exception
    {
        if (traceOn()) traceBeginStep("Process X3 row - Rank="+aDataSrcLine.getLocalIndexBaseOneInString()+" - MVT="+aDataSrcLine.getMvtInString()+" - NbDataRows="+getNbDataRows());
        
        CTermWinGridRow wRow = null;
        int wIdx = aDataSrcLine.getLocalIndex(); 
        
        switch (aDataSrcLine.getMvt()) {
            // 'A' falls through to 'I'. Both append at the end of the grid; the local index is not
            // used as an insert position.
            case 'A':
                  // Ajout d'une nouvelle ligne en fin de sa collection
            case 'I':
                  wRow = x3CreateNewRow(aDataSrcLine);
                  break;
                     
            case 'D':
                  // An invalid index is logged and the removal then throws.
                  wRow = removeRow(wIdx);
                  if (traceOn()) traceWrite("Remove row");        
                  break;
                     
            case 'M':
                  wRow = x3GetModificationRow(aDataSrcLine);
                  break;
                     
            case 'N':
                  // An unknown index is logged and yields null.
                  wRow = getRow(wIdx,true);
                  break;
                     
            default:
                  throw new CTermLogicalException(this,"Unknown action code - Id="+aDataSrcLine.getMvt());
        }
    
        if (traceOn()) traceEndStep();
        
        return wRow;
    }
    
    /**Return the row to modify, creating a new one when needed.
     */
    protected CTermWinGridRow x3GetModificationRow(CAdapiDataSrcLine aDataSrcLine) throws Exception 
    {
        int wIdx = aDataSrcLine.getLocalIndex(); 
        if (traceOn()) traceBeginStep("Modify row - Idx="+wIdx);
        
        
        // The first modification on an empty grid creates the row instead of failing in getRow.
        boolean wForceCreateRow = (wIdx ==0) && (getNbDataRows() == 0) && (aDataSrcLine.getLocalIndex() == 0);
        
        CAdapiDataSrc wDataSrc = aDataSrcLine.getDataSrc();
        if (!wForceCreateRow && wDataSrc != null) {
            // Force the row creation when one of the following flags is true
            wForceCreateRow = wDataSrc.mustSendImageCopyToBrowser() || wDataSrc.isComplementaryLoading();
            if (traceOn()) traceWrite("ForceCreateRow - MustSendImageCopyToBrowser="+wDataSrc.mustSendImageCopyToBrowser()+" - IsComplementaryLoading="+wDataSrc.isComplementaryLoading());
        }
        // A forced creation appends a new row; any row already at wIdx stays in place.
        CTermWinGridRow wRow;
        if (wForceCreateRow)
            wRow = x3CreateNewRow(aDataSrcLine);
        else
            wRow = getRow(wIdx,true);
               
        if (traceOn()) traceEndStep();
    
        return wRow;
    }
    
    /**Create a new row filled with the dat from the given line.
     */
    protected CTermWinGridRow x3CreateNewRow(CAdapiDataSrcLine aDataSrcLine) throws Exception 
    {
        // Cells receive the server's local index as their row index, which can differ from the
        // appended row's position.
        int wLineIdx = aDataSrcLine.getLocalIndex();
        if (traceOn()) traceBeginStep("Append new row - Idx="+wLineIdx);
        
        CTermWinGridRow wRow = appendRow(aDataSrcLine.getAdxIst());
        
        // The column count comes from the line's variables. Any column at or beyond getNbDataCols
        // is logged by createX3Field.
        int wNbCols = aDataSrcLine.getNbVar();
        for (int i=0;i<wNbCols;i++) {
            CAdapiVariable wVar = aDataSrcLine.getVarbyIndex(i);
            wRow.createX3Field(wLineIdx,i,wVar);
            wVar.razServerValueModified();
        }
        
        if (traceOn()) traceEndStep();
        return wRow;
    }
}
