/*
 * Base class for local windows: it gathers field objects in load order, builds local button groups
 * and menus, and sends each action code (NAC) to an overridable handler. Most handlers return
 * false (not processed) until a subclass overrides them; End closes the window by pushing a close
 * event. Home and Tab move focus through the gathered fields, wrapping at both ends. After
 * loading, the expert-only buttons are disabled when expert mode is off, and the button slots are
 * laid out again.
 */
package taltalix.win.windows;

import java.util.ArrayList;

import org.w3c.dom.Element;

import taltalix.common.CTermLogicalException;
import taltalix.events.CTermEventWin;
import taltalix.win.CTermWinManager;
import taltalix.win.CTermWinObject;
import taltalix.win.fields.CTermWinField;

public class CTermWindowLocal extends CTermWindow {

  /**
   * Field objects in the order they were loaded; this order is the tab order used by gotoNextField
   * and gotoPrevField, and getField searches it by name.
   */
  private ArrayList<CTermWinObject> pFields = new ArrayList<CTermWinObject>(10);

  // ///////////////////////////////////////////////////////////////
  // Constructor
  // ///////////////////////////////////////////////////////////////

  public CTermWindowLocal(CTermWinManager aManager, CTermWinDom aDom) throws Exception {
    super(aManager, aDom, true);
  }

  // ///////////////////////////////////////////////////////////////
  // Overrided methods
  // ///////////////////////////////////////////////////////////////
  public CTermWinObject loadNewWinObject(Element aElmt, String aNodeName) throws Exception {
    return super.loadNewWinObject(aElmt, aNodeName);
  }

  // ///////////////////////////////////////////////////////////////
  public void loadNewWinObject(CTermWinObject aObj) throws Exception {
    super.loadNewWinObject(aObj);
    // Only objects that report isField are kept, so grids and other blocks are never reached by
    // tab navigation.
    if (aObj.isField())
      pFields.add(aObj);
  }

  // ///////////////////////////////////////////////////////////////
  public CTermWinBtnGroup loadNewButtonGroup(Element aElmt) throws Exception {
    return new CTermWinBtnGroupLocal(this, aElmt);
  }

  // ///////////////////////////////////////////////////////////////
  public CTermWinMnuLocal loadNewMenuLocal(Element aElmt) throws Exception {
    return new CTermWinMnuLocal(this, aElmt);
  } 
  
  protected void load() throws Exception {
    super.load();
    // Runs after super.load(), once the button group exists, so the expert-mode check can find the
    // buttons; it lays the slots out again without the disabled ones.
    expertModeCheckButtons();
  }

  // ///////////////////////////////////////////////////////////////
  protected boolean onHome(CTermEventWin aEvent) throws Exception {
    // Returns false when the window has no fields, so the Home key is left unprocessed.
    if (hasFields()) {
      gotoFirstField();
      return true;
    } else
      return false;
  }

  // ///////////////////////////////////////////////////////////////
  protected boolean onTabRight(CTermEventWin aEvent) throws Exception {
    // Redraws only when focus actually moved; if the next field is not editable, the key is
    // reported as unprocessed.
    if (gotoNextField()) {
      redraw();
      return true;
    } else
      return false;
  }

  // ///////////////////////////////////////////////////////////////
  protected boolean onTabLeft(CTermEventWin aEvent) throws Exception {
    // Unlike tab right, tab left always reports the key as processed, even when focus did not
    // move.
    if (gotoPrevField())
      redraw();
    return true;
  }

  // ///////////////////////////////////////////////////////////////
  public void onFocusIn() throws Exception {
    gotoFirstField();
  }

  // ///////////////////////////////////////////////////////////////
  // Dispatches the action code (NAC) to its handler
  public boolean processEventFKey(CTermEventWin aEvent, int aActionId) throws Exception {
    boolean wProcessed = false;
    // The action code is traced after dispatch; an unknown code is only noted in the trace and
    // leaves the result false.
    String wMsg = "Process local window's action - NAC=" + aActionId;

    switch (aActionId) {
    case ACTION_LOCAL_OK:
      wProcessed = onActionOk(aEvent);
      break;
    case ACTION_LOCAL_END:
      wProcessed = onActionEnd(aEvent);
      break;
    case ACTION_LOCAL_VT:
      wProcessed = onActionVT(aEvent);
      break;
    case ACTION_LOCAL_TRACE:
      wProcessed = onActionTrace(aEvent);
      break;
    case ACTION_LOCAL_VT_TEST:
      wProcessed = onActionTestVT(aEvent);
      break;
    case ACTION_LOCAL_TEST_FORMATS:
      wProcessed = onActionTestFormats(aEvent);
      break;
    case ACTION_LOCAL_NEXT:
      wProcessed = onActionNext(aEvent);
      break;
    case ACTION_LOCAL_VTSESSIONS:
      wProcessed = onActionVTSessions(aEvent);
      break;
    case ACTION_LOCAL_VTSESS_DISCONNECT:
      wProcessed = onActionVTSessDisconnect(aEvent);
      break;
    case ACTION_LOCAL_VTSESS_REFRESH:
      wProcessed = onActionVTSessRefresh(aEvent);
      break;
    case ACTION_LOCAL_VTSESS_CLOSE:
      wProcessed = onActionVTSessKill(aEvent);
      break;
    case ACTION_LOCAL_PREV:
      wProcessed = onActionPrev(aEvent);
      break;
    case ACTION_LOCAL_FIRST:
      wProcessed = onActionFirst(aEvent);
      break;
    case ACTION_LOCAL_LAST:
      wProcessed = onActionLast(aEvent);
      break;
    default:
      wMsg += "- UNKNOWN ACTION";
    }

    if (traceOn())
      traceWrite(wMsg);

    return wProcessed;
  }

  // ///////////////////////////////////////////////////////////////
  protected boolean onActionOk(CTermEventWin aEvent) throws Exception {
    // Default handlers return false so the event counts as unprocessed; subclasses override the
    // actions they support.
    return false;
  }

  // ///////////////////////////////////////////////////////////////
  protected boolean onActionEnd(CTermEventWin aEvent) throws Exception {
    // Closing is done by pushing an event, so the window is closed later by the events manager,
    // not inside this call.
    close();
    return true;
  }

  // ///////////////////////////////////////////////////////////////
  protected boolean onActionVT(CTermEventWin aEvent) throws Exception {
    return false;
  }

  // ///////////////////////////////////////////////////////////////
  protected boolean onActionTrace(CTermEventWin aEvent) throws Exception {
    return false;
  }

  // ///////////////////////////////////////////////////////////////
  protected boolean onActionTestVT(CTermEventWin aEvent) throws Exception {
    return false;
  }

  // ///////////////////////////////////////////////////////////////
  protected boolean onActionTestFormats(CTermEventWin aEvent) throws Exception {
    return false;
  }

  // ///////////////////////////////////////////////////////////////
  protected boolean onActionNext(CTermEventWin aEvent) throws Exception {
    return false;
  }

  // ///////////////////////////////////////////////////////////////
  protected boolean onActionPrev(CTermEventWin aEvent) throws Exception {
    return false;
  }

  // ///////////////////////////////////////////////////////////////
  protected boolean onActionFirst(CTermEventWin aEvent) throws Exception {
    return false;
  }

  // ///////////////////////////////////////////////////////////////
  protected boolean onActionLast(CTermEventWin aEvent) throws Exception {
    return false;
  }

  // ///////////////////////////////////////////////////////////////
  protected boolean onActionVTSessions(CTermEventWin aEvent) throws Exception {
    return false;
  }

  // ///////////////////////////////////////////////////////////////
  protected boolean onActionVTSessDisconnect(CTermEventWin aEvent) throws Exception {
    return false;
  }

  // ///////////////////////////////////////////////////////////////
  protected boolean onActionVTSessRefresh(CTermEventWin aEvent) throws Exception {
    return false;
  }

  // ///////////////////////////////////////////////////////////////
  protected boolean onActionVTSessKill(CTermEventWin aEvent) throws Exception {
    return false;
  }

  // ///////////////////////////////////////////////////////////////
  // Common window actions
  // ///////////////////////////////////////////////////////////////
  protected void close() throws Exception {
    getEventsMgr().pushCloseLocalWindowEvent();
  }

  // ///////////////////////////////////////////////////////////////
  protected void open(String aId) throws Exception {
    getEventsMgr().pushOpenLocalWindowEvent(aId);
  }

  // ///////////////////////////////////////////////////////////////
  protected void sendSplash(CTermWindowSplash aSplash) throws Exception {
    getWindowsMgr().sendScreen(aSplash);
  }

  // ///////////////////////////////////////////////////////////////
  // Field functions
  // ///////////////////////////////////////////////////////////////
  public boolean hasFields() {
    return !pFields.isEmpty();
  }

  // ///////////////////////////////////////////////////////////////
  public CTermWinField getField(String aName) throws Exception {
    CTermWinField wRes = null;

    // Linear search by NAM that stops at the first match; the cast holds because only isField
    // objects are added to the list.
    for (short i = 0; i < pFields.size() && wRes == null; i++) {
      wRes = (CTermWinField) pFields.get(i);
      if (!wRes.getNAM().equals(aName))
        wRes = null;
    }
    // Never returns null: a missing name is treated as a layout error and throws.
    if (wRes == null)
      throw new CTermLogicalException(this, "Field not found - Name=" + aName);
    return wRes;
  }

  // ///////////////////////////////////////////////////////////////
  protected boolean gotoFirstField() throws Exception {
    // Clearing the focus makes gotoNextField start from index 0, so the first field is chosen.
    setFocusObject(null);
    return gotoNextField();
  }

  // ///////////////////////////////////////////////////////////////
  protected boolean gotoNextField() throws Exception {
    if (hasFields()) {
      if (traceOn())
        traceWrite("Goto next field");
      CTermWinObject wFld = getFocusObject();
      int wIndex = 0;

      if (wFld != null) {
        wIndex = pFields.indexOf(wFld);
        if (traceOn())
          traceWrite("indexOf - " + wIndex);
        // A focus object that is not a field, such as a grid, gives index -1 and restarts at the
        // first field.
        if (wIndex == -1)
          wIndex = 0;
        else {
          wIndex++;
          // Wraps at the end: with 3 fields and focus on index 2, the index becomes 3 and then 0.
          if (wIndex >= pFields.size())
            wIndex = 0;
        }
      }

      CTermWinObject wField = pFields.get(wIndex);
      // Only one step is tried: if that field is not editable, focus stays where it was and false
      // is returned.
      if (wField != null && wField.isEditable()) {
        setFocusObject(wField);
        return true;
      } else
        return false;
    } else
      return false;
  }

  // ///////////////////////////////////////////////////////////////
  protected boolean gotoPrevField() throws Exception {
    if (hasFields()) {
      if (traceOn())
        traceWrite("Goto previous field");
      CTermWinObject wFld = getFocusObject();
      // With no focus object the index stays 0, so moving back from nothing lands on the first
      // field.
      int wIndex = 0;

      if (traceOn())
        traceWrite("Nb field=" + pFields.size());
      if (wFld != null) {
        wIndex = pFields.indexOf(wFld);
        if (traceOn())
          traceWrite("Current Idx - " + wIndex);
        // Index 0 and "not in list" (-1) both wrap to the last field: with 3 fields, index 0
        // becomes 2, and index 2 becomes 1.
        if (wIndex <= 0)
          wIndex = pFields.size() - 1;
        else {
          wIndex--;
          if (wIndex < 0)
            wIndex = pFields.size() - 1;
        }
      }

      CTermWinObject wField = pFields.get(wIndex);
      if (wField != null && wField.isEditable()) {
        if (traceOn())
          traceWrite("Prev Idx - " + wIndex);
        setFocusObject(wField, true);
        return true;
      } else
        return false;
    } else
      return false;
  }

  // ///////////////////////////////////////////////////////////////
  // Status 1 shows the field and its caption, 0 hides them
  protected void hideShow(CTermWinField aFld, boolean aShow) {
    if (aFld != null) {
      aFld.setStatus(aShow ? 1 : 0);
      // The caption is the field's previous sibling with the caption tag; if there is none, only
      // the field changes.
      CTermWinObject wCapFld = aFld.getPrevSiblingByTag(TAG_CAPTION);
      if (wCapFld != null)
        wCapFld.setStatus(aShow ? 1 : 0);
    }
  }

  // ///////////////////////////////////////////////////////////////
  // Disables the expert-only buttons when expert mode is off
  protected void expertModeCheckButtons() throws Exception {
    // Nothing is done in expert mode or when the window has no button group; each missing button
    // is skipped.
    if (!getCtx().isExpertMode() && getButtonGroup()!=null) {
      CTermWinButton wBtn = getButtonGroup().btnGetByNAC(ACTION_LOCAL_VT);
      if (wBtn != null)
        wBtn.setEnabled(false);
      wBtn = getButtonGroup().btnGetByNAC(ACTION_LOCAL_TRACE);
      if (wBtn != null)
        wBtn.setEnabled(false);
      wBtn = getButtonGroup().btnGetByNAC(ACTION_LOCAL_VT_TEST);
      if (wBtn != null)
        wBtn.setEnabled(false);
      wBtn = getButtonGroup().btnGetByNAC(ACTION_LOCAL_TEST_FORMATS);
      if (wBtn != null)
        wBtn.setEnabled(false);
      wBtn = getButtonGroup().btnGetByNAC(ACTION_LOCAL_VTSESSIONS);
      if (wBtn != null)
        wBtn.setEnabled(false);
      wBtn = getButtonGroup().btnGetByNAC(ACTION_LOCAL_VTSESS_DISCONNECT);
      if (wBtn != null)
        wBtn.setEnabled(false);
      wBtn = getButtonGroup().btnGetByNAC(ACTION_LOCAL_VTSESS_REFRESH);
      if (wBtn != null)
        wBtn.setEnabled(false);
      wBtn = getButtonGroup().btnGetByNAC(ACTION_LOCAL_VTSESS_CLOSE);
      if (wBtn != null)
        wBtn.setEnabled(false);
      // The slots are laid out again after the buttons are disabled, so the layout reflects the
      // new button states.
      getButtonGroup().loadCalculPositions(getButtonGroup());
    }
  }

}
