/*
 * Shows the terminal sessions in a grid and lets the user refresh the list, or disconnect or kill
 * the selected session after a yes/no confirmation. While the window loads, loadNewWinObject
 * records the table block, and loadInitObject then builds the session data source over it and
 * binds the two, so loadInitObject must run before any grid or selection call. The focus and
 * session reconnect/disconnect callbacks add or remove a refresh handler in the sessions manager,
 * keeping it registered only while this window has focus and the session is connected. The
 * disconnect and kill handlers first hand their event to a yes/no box and act only when that event
 * carries a yes reply.
 */
package taltalix.win.windows;

import taltalix.common.CTermLogicalException;
import taltalix.events.CTermEvent;
import taltalix.events.CTermEventWin;
import taltalix.sessions.CTermSessTerminal;
import taltalix.win.CTermWinManager;
import taltalix.win.CTermWinObject;
import taltalix.win.fields.CTermWinGridVTSessions;

public class CTermWindowLocExpSessList extends CTermWindowLocal {

  public final static String WINDOW_ID = "EXPSESSLIST";

  /**
   * Table block holding the session grid; it stays null until a table block is loaded.
   */
  private CTermWinBlockTab pBlocSessions = null;
  /**
   * Created in loadInitObject; the grid, selection and refresh code below all use it, so they
   * depend on that step having run.
   */
  private CTermWinGridVTSessions pDataSrcSessions = null;

  public CTermWindowLocExpSessList(CTermWinManager aMgr, CTermWinDom aDom) throws Exception {
    super(aMgr, aDom);
  }

  public void loadNewWinObject(CTermWinObject aObj) throws Exception {
    super.loadNewWinObject(aObj);
    // Each table block overwrites the field, so if the layout has several, the last one loaded
    // becomes the session grid.
    if (aObj.isBlockTable())
      pBlocSessions = (CTermWinBlockTab) aObj;
  }

  public void loadInitObject() throws Exception {
    super.loadInitObject();
    traceBeginStep("Load solution grid");
    // A window without a table block cannot work, so loading fails with a logical exception
    // instead of leaving the data source null.
    if (pBlocSessions != null) {
      pDataSrcSessions = new CTermWinGridVTSessions(pBlocSessions);
      pBlocSessions.gridSet(pDataSrcSessions, true);
      traceEndStep();
    } else
      throw new CTermLogicalException(this, "No grid objet found");
  }
  
  protected void load() throws Exception {
    super.load();
    getButtonGroup().focusBtnClear();
  }

  public CTermSessTerminal getSelectedSession() {
    // Maps the selected grid line to its session; callers treat a null result as "nothing
    // selected" and do nothing.
    return pDataSrcSessions.getSelectedVTSession(pBlocSessions.getSelectedLine());
  }

  // Refresh event is the one bound to the button with NAC 11
  private void refreshHandlerAdd() {
    getCtx().getSessionsManager().sessionEvtHandlerRefreshAdd(getCtx().getSessTerminal(),
        getButtonGroup().btnGetEventByNAC(ACTION_LOCAL_VTSESS_REFRESH));
  }

  private void refreshHandlerRemove() {
    getCtx().getSessionsManager().sessionEvtHandlerRefreshRemove(getCtx().getSessTerminal());
  }

  public void onFocusInPush() throws Exception {
    super.onFocusInPush();
    setFocusObject(pBlocSessions);
    // Puts the selection on the grid line of this terminal's own session, in column 1, when the
    // window is pushed onto the focus stack.
    int wLine = pDataSrcSessions.getVTSessionLine(getCtx().getSessTerminal());
    pBlocSessions.select(wLine, 1);
    // Registered on every focus-in path and removed on every focus-out path and on disconnect, so
    // at most this window's handler is live.
    refreshHandlerAdd();
  }

  public void onFocusInPop() throws Exception {
    super.onFocusInPop();
    setFocusObject(pBlocSessions);
    refreshHandlerAdd();
  }

  public void onFocusOutPush() throws Exception {
    super.onFocusOutPush();
    refreshHandlerRemove();
  }

  public void onFocusOutPop() throws Exception {
    super.onFocusOutPop();
    refreshHandlerRemove();
  }

  public void onSessionReconnect() throws Exception {
    super.onSessionReconnect();
    refreshHandlerAdd();
  }

  public void onSessionDisconnect() throws Exception {
    super.onSessionDisconnect();
    refreshHandlerRemove();
  }

  protected boolean onActionVTSessDisconnect(CTermEventWin aEvent) throws Exception {
    CTermSessTerminal wSess = getSelectedSession();
    if (wSess != null) {
      // First pass (no reply yet) opens the confirmation box; the same event returns with a reply,
      // and only a yes reply acts.
      if (aEvent.hasYesNoReply()) {
        if (aEvent.isYesReply()) {
          traceBeginStep("onActionVTSessDisconnect - ID[" + wSess.getSessionId() + "]");
          String wMsg = null;
          // When reconnection can be left pending, the user is told that; otherwise the session is
          // told it was closed by the administrator.
          if (wSess.reconnectSetPendingEnabled())
            wMsg = getResources().getUserMsg("sess.pendingadmin");
          else
            wMsg = getResources().getUserMsg("sess.closeadmin");
          wSess.getEventsMgr().pushSessionDisconnectEvent(wMsg);
          sessListPostRefresh();
          traceEndStep();
        }
      } else
        questionYesNo(aEvent, "Disconnect", wSess);
    }
    return true;
  }

  protected boolean onActionVTSessRefresh(CTermEventWin aEvent) throws Exception {
    refreshGrid();
    return true;
  }

  private void refreshGrid() throws Exception {
    // The grid context is saved before the data is reloaded and the grid reset, then restored, so
    // the user's place in the grid survives a refresh.
    CTermWinBlockTab.CTermWinGridCtx wCtx = pBlocSessions.gridGetCtx();
    pDataSrcSessions.refresh();
    pBlocSessions.gridSet(pDataSrcSessions, true);
    pBlocSessions.gridSetCtx(wCtx);
  }

  protected boolean onActionVTSessKill(CTermEventWin aEvent) throws Exception {
    CTermSessTerminal wSess = getSelectedSession();
    if (wSess != null) {
      if (aEvent.hasYesNoReply()) {
        if (aEvent.isYesReply()) {
          traceBeginStep("onActionVTSessKill - ID[" + wSess.getSessionId() + "]");
          wSess.getEventsMgr().pushSessionStopEvent(getResources().getUserMsg("sess.closeadmin"));
          sessListPostRefresh();
          traceEndStep();
        }
      } else
        questionYesNo(aEvent, "Kill", wSess);
    }
    return true;
  }

  // Hook called after a disconnect or kill action; does nothing by default
  protected void sessListPostRefresh() throws Exception {
  }

  private void questionYesNo(CTermEvent aYesEvent, String aAction, CTermSessTerminal aSess) throws Exception {
    String wMsg = null;
    // Asking about the user's own session uses a separate message; other sessions are named by
    // their session id.
    if (aSess.equals(getCtx().getSessTerminal()))
      wMsg = getResources().getUserMsg("win.sesslist.current", aAction);
    else
      wMsg = getResources().getUserMsg("win.sesslist.confirm", aAction, aSess.getSessionId());
    openModalWindow(new CTermWindowMsgBoxYesNoLocal(this, aYesEvent), wMsg);
  }

}
