package taltalix.win.fields;

import java.util.ArrayList;

import taltalix.sessions.CTermSessTerminal;
import taltalix.win.windows.CTermWinBlockTab;

/**
 * Session list grid: one row per terminal session, with columns at the SESSLIST_* positions.
 */
public class CTermWinGridVTSessions extends CTermWinGrid {
    /**Position of the status column in grid.*/
    private static final int     SESSLIST_STATUS = 0;
    /**Position of the session id column in grid.*/
    private static final int     SESSLIST_ID = 1;
    /**Position of the time column in grid.*/
    private static final int     SESSLIST_TIME = 2;
    /**Position of the IP column in grid.*/
    private static final int     SESSLIST_IP = 3;
    /**Position of the X3 user column in grid.*/
    private static final int     SESSLIST_X3USER_LANG = 4;
    /**Position of the terminal id column in grid.*/
    private static final int     SESSLIST_TERMID = 5;
    /**Position of the start date column in grid.*/
    private static final int     SESSLIST_START_DATE = 6;
    /**Position of the start hour column in grid.*/
    private static final int     SESSLIST_START_HOUR = 7;
    /**Position of the X3 folder column in grid.*/
    private static final int     SESSLIST_X3_FLDR = 8;
    /**Position of the X3 host column in grid.*/
    private static final int     SESSLIST_X3_HOST = 9;
    /**Position of the X3 port column in grid.*/
    private static final int     SESSLIST_X3_PORT = 10;

    /**
     * This list is in the same order as the data rows, so a grid line maps back to a session.
     */
    private ArrayList<CTermSessTerminal> pVTSessions = new ArrayList<>();

    /**Constructor.
     */
    public CTermWinGridVTSessions(CTermWinBlockTab aBlock) throws Exception {
        super(aBlock);
        refresh();
    }
    
    /**Refresh the content of the sessions grid.
     */
    public void refresh() throws Exception
    {
        if (traceOn())  traceBeginStep("Load VT Session list");
    
        // Rows are rebuilt from scratch, and pVTSessions is replaced below.
        clearData();
        
        pVTSessions = getCtx().getSessionsManager().getSessionList().getSortSessions();
        
        // Cells are created in SESSLIST_* order 0..10 because getField reads cells by creation
        // order.
        for (int i=0;i<pVTSessions.size();i++) {
    
            CTermSessTerminal wSess = pVTSessions.get(i);
        
            CTermWinGridRow wRow = appendRow();
            wRow.createLocalField(i,SESSLIST_STATUS,wSess.statusGetLabel());
            
            // The caller's own session is shown with a trailing '*'.
            String wCurrentID = getCtx().getSessTerminal().getSessionId();
    
            // Elapsed seconds since the status time, truncated. For example, 2500 ms gives 2.
            long wTime = (System.currentTimeMillis() - wSess.statusGetTime())/1000;
    
            
            wRow.createLocalField(i,SESSLIST_ID,(wCurrentID.equals(wSess.getSessionId()) ? wSess.getSessionId()+'*' : wSess.getSessionId()));
            wRow.createLocalField(i,SESSLIST_TIME,String.valueOf(wTime));
            wRow.createLocalField(i,SESSLIST_IP,wSess.reconnectIPGet());
            wRow.createLocalField(i,SESSLIST_X3USER_LANG,wSess.reconnectX3UserGetKeyLib());
            wRow.createLocalField(i,SESSLIST_TERMID,wSess.reconnectTermIDGetLib());
    
            wRow.createLocalField(i,SESSLIST_START_DATE,wSess.getCreationDateX3Fmt());
            wRow.createLocalField(i,SESSLIST_START_HOUR,wSess.getCreationHour());
            // Without an open X3 client, the folder, host and port show "NONE".
            if (wSess.isAdxCliOpen()) {
                wRow.createLocalField(i,SESSLIST_X3_FLDR,wSess.getX3Mgr().getIxvodexContext().getX3Folder());
                wRow.createLocalField(i,SESSLIST_X3_HOST,wSess.getX3Mgr().getIxvodexContext().getServerHostname());
                wRow.createLocalField(i,SESSLIST_X3_PORT,String.valueOf(wSess.getX3Mgr().getIxvodexContext().getX3ServerPort()));
            } else {
                wRow.createLocalField(i,SESSLIST_X3_FLDR,"NONE");
                wRow.createLocalField(i,SESSLIST_X3_HOST,"NONE");
                wRow.createLocalField(i,SESSLIST_X3_PORT,"NONE");
            }
        }
            
        if (traceOn()) traceEndStep();
    }

    /**Return the selected session object.
     */
    public CTermSessTerminal getSelectedVTSession(int aLine)
    {
        // Line 0 is the column title line, so line 1 is the first session
        return pVTSessions.get(aLine-1);
    }
    
    /**Return the line index of the given session.
     */
    public int getVTSessionLine(CTermSessTerminal aSess)
    {
        // Session i is line i+1, matching aLine-1 in getSelectedVTSession. A session not in the
        // list also maps to line 1, the same as the first session.
        int wIdx = -1;
        for (int i=0;i<pVTSessions.size() && wIdx == -1;i++) {
            CTermSessTerminal wSess = pVTSessions.get(i);
            if (wSess.equals(aSess))
                wIdx = i;
        }
        // Column header line added
        return (wIdx <= 0) ? 1 : wIdx+1;
    }
}
