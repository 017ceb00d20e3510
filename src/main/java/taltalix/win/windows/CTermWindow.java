/*
 * Terminal window built from a window DOM: the constructor sizes a character matrix, and load()
 * runs the loader, object initialisation and position calculation in that order. The loader's
 * callbacks collect screens, the button group and local menus, and initialisation makes screen 0
 * current. Key events go first to the focus object, then to window handling, which maps function
 * keys to buttons and other keys to overridable handlers. Focus changes notify the old and new
 * objects, and getScreenMatrix redraws into one shared buffer only while the redraw flag is set;
 * draw clears it. Message boxes are opened by pushing modal windows to the events manager.
 */
package taltalix.win.windows;

import com.ixvodex.util.CXStringUtils;
import com.ixvodex.util.IXDescriber;
import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiButtonsGroup;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;

import taltalix.common.CTermException;
import taltalix.common.CTermLogicalException;
import taltalix.events.CTermEventSess;
import taltalix.events.CTermEventWin;
import taltalix.events.CTermEvtManager;
import taltalix.screens.CTermScrnMatrix;
import taltalix.win.CTermWinManager;
import taltalix.win.CTermWinObject;
import taltalix.x3.CTermX3Manager;

public class CTermWindow extends CTermWinObject implements IXDescriber
{

   // Constants

   public final static String WINDOW_FPASSE = "FPASSE";

   // Attributes

   private CTermWinManager pWindowsMgr = null;
   /**
    * Supplies the window id used by isX3Profile, isX3FPASSE, isTabForm and the trace messages, and
    * is handed to the loader in load().
    */
   private CTermWinDom pWinDom = null;
   /**
    * Set by onSessionReconnect or setRedraw, cleared at the end of a successful draw, and checked
    * by getScreenMatrix.
    */
   private boolean pNeedsRedraw = false;      // When TRUE, allways redraw the window
   private ArrayList<CTermWinScreen> pScreens = new ArrayList<>(5);
   /**
    * Becomes screen 0 in loadInitObject; draw throws while it is null.
    */
   private CTermWinScreen pCurScreen = null;
   /**
    * Keyed by menu id; a second menu with the same id replaces the first.
    */
   private HashMap<String, CTermWinMnuLocal> pLocalMenus = new HashMap<>(5);

   /**
    * Single buffer reused for every redraw and returned by reference from getScreenMatrix; sized
    * once at construction.
    */
   private CTermScrnMatrix pScrnMatrix = null;

   // Object with focus. Can be NULL (never but can be empty as no FRM screen in description)
   // For override, use of getFocusObject.
   private CTermWinObject pObjectFocus = null;

   // True if it's a window without any data from Ixvodex
   private boolean pIsLocal = false;

   /**
    * At most one group is kept: a later loadAddButtonGroup replaces an earlier one. Function keys
    * and Enter both resolve through it.
    */
   private CTermWinBtnGroup pBtnGroup = null;

   /**
    * Toggled by the Insert key through onInsert and read through isInsertMode.
    */
   private boolean pModeInsert = false;

   // Constructors


   public CTermWindow(CTermWinManager aManager, CTermWinDom aDom, boolean aIsLocal) throws Exception
   {
      super(aManager, aDom.getRootElmt());

      pIsLocal = aIsLocal;
      pWinDom = aDom;

      // The manager is passed in directly because pWindowsMgr is assigned only afterwards; the
      // matrix size comes from the base object's window column and line values.
      pScrnMatrix = newScreenMatrix(aManager);

      pWindowsMgr = aManager;
   }

   public CTermScrnMatrix newScreenMatrix(CTermWinManager aManager) throws Exception
   {
      return new CTermScrnMatrix(aManager, getWindNCO(), getWindNLI());
   }

   public void msgBoxOpenError(String aText) throws Exception
   {
      openModalWindow(new CTermWindowMsgBoxLocal(this), aText);
   }

   // Graphical objects loading ( From XML Windows descriptor)

   protected void load() throws Exception
   {
      // Trace steps nest: this outer step stays open until the second traceEndStep at the end. The
      // loader must run first, since it creates the objects through the loadNew/loadAdd callbacks;
      // initialisation then picks the current screen, and positions are computed last with this
      // window as reference.
      if (traceOn()) traceBeginStep("Load window from dom - Name=" + pWinDom.getWindowId());
      CTermWindowLoader wLoader = new CTermWindowLoader(this, pWinDom);
      wLoader.load();

      if (traceOn()) traceBeginStep("Init objects");
      loadInitObject();

      if (traceOn())
      {
         traceEndStep();
         traceBeginStep("Calculate object positions");
      }
      loadCalculPositions(this);

      if (traceOn())
      {
         traceEndStep();
         traceEndStep();
      }
   }

   public boolean loadAcceptObject(Element aElmt, String aNodeName) throws Exception
   {
      return true;
   }

   public CTermWinObject loadNewWinObject(Element aElmt, String aNodeName) throws Exception
   {
      return null;
   }

   public void loadNewWinObject(CTermWinObject aObj) throws Exception
   {
      // Only screens are recorded; their index in pScreens is their load order, which getScreen
      // and setCurrentScreen(int) rely on.
      if (aObj.isScreen())
      {
         if (traceOn()) traceWrite("Window: Add screen - NAM=" + aObj.getNAM() + " - Idx=" + pScreens.size());
         pScreens.add((CTermWinScreen) aObj);
      }
   }

   public CTermWinBtnGroup loadNewButtonGroup(Element aElmt) throws Exception
   {
      return null;   // pur virtuelle
   }

   public CTermWinMnuLocal loadNewMenuLocal(Element aElmt) throws Exception
   {
      return null;   // pur virtuelle
   }

   public void loadAddButtonGroup(CTermWinBtnGroup aGBtn) throws Exception
   {
      pBtnGroup = aGBtn;
   }

   public void loadAddLocalMenu(CTermWinMnuLocal aMenu)
   {
      pLocalMenus.put(aMenu.getId(), aMenu);
   }

   @Override
   public void loadInitObject() throws Exception
   {
      super.loadInitObject();

      // Selects the first loaded screen; a window without any screen throws CTermLogicalException
      // here.
      setCurrentScreen(0);
   }

   // Events processing

   @Override
   public boolean processEvent(CTermEventWin aEvent) throws Exception
   {
      boolean wProcessed;

      if (traceOn()) traceBeginStep("Process event - Window [" + getNAM() + "]");

      // The focus object gets the first chance; window-level processing runs only when it reports
      // false or there is no focus object.
      wProcessed = processEventFocusObject(aEvent);

      if (wProcessed)
      {
         if (traceOn()) traceWrite("Event processed by focus object  - Class=" + (getFocusObject() == null ? "NULL" : getFocusObject().getClassName()));
      }
      else
      {
         if (traceOn()) traceWrite("Event sent to window");

         wProcessed = processEventWindow(aEvent);
      }

      if (traceOn()) traceEndStep();

      return wProcessed;
   }

   public boolean processEventWindow(CTermEventWin aEvent) throws Exception
   {
      if (traceOn()) traceBeginStep("Process Window event");

      boolean wProcessed = false;

      if (aEvent.isFunctionKey())  // only firstparam is important - letter is no significant
      {
         // Converts the key code to a zero-based button index: a parameter of KEY_FBASE + 3 gives
         // index 2, traced as FKEY=3.
         int wBtnIdx = (aEvent.getFirstParamInt() - CTermEventWin.KEY_FBASE) - 1;
         CTermWinButton wBtn = getButtonGroup().fKeyGetButton(wBtnIdx);

         if (wBtn != null)
         {
            if (wBtn.isEnabled())
            {
               // Only an enabled button with a numeric action reaches processEventFKey, which
               // returns false in this class; a missing or disabled button only writes a trace and
               // leaves the event unprocessed.
               if (wBtn.hasNAC()) wProcessed = processEventFKey(aEvent, wBtn.getNACNum()); // In l'event NAC number
               else
               {
                  if (traceOn()) traceWrite("No action (NAC) found or not numeric - Button[" + wBtn.getCAP() + "] - NAC[" + wBtn.getNAC() + "]");
               }
            }
            else
            {
               if (traceOn()) traceWrite("Button not enabled - FKEY=" + (wBtnIdx + 1) + " - Button[" + wBtn.getCAP() + "]");
            }
         }
         else if (traceOn()) traceWrite("No button found - FKEY=" + (wBtnIdx + 1));
      }
      else if (aEvent.isKey())
      {
         // Other keyboard's keys
         wProcessed = processEventOtherKey(aEvent);
      }

      if (traceOn())
      {
         traceWrite("Processed=" + wProcessed);
         traceEndStep();
      }

      return wProcessed;
   }

   public boolean processEventOtherKey(CTermEventWin aEvent) throws Exception
   {
      boolean wProcessed = false;

      // Enter and Return share onEnter, and tab-left and backspace share onTabLeft; any other key
      // stays unprocessed.
      switch (aEvent.getFirstParamInt())
      {
         case CTermEventWin.KEY_ENTER:
         case CTermEventWin.KEY_RETURN:
            wProcessed = onEnter(aEvent);
            break;

         case CTermEventWin.KEY_PG_HOME:
            wProcessed = onHome(aEvent);
            break;

         case CTermEventWin.KEY_INSERT:
            wProcessed = onInsert(aEvent);
            break;

         case CTermEventWin.KEY_TAB_RIGHT:
            wProcessed = onTabRight(aEvent);
            break;

         case CTermEventWin.KEY_TAB_LEFT:
         case CTermEventWin.KEY_BACKSPACE:
            wProcessed = onTabLeft(aEvent);
            break;
      }

      return wProcessed;
   }

   public boolean processEventFKey(CTermEventWin aEvent, int aActionId) throws Exception
   {
      return false;
   }

   protected boolean processEventFocusObject(CTermEventWin aEvent) throws Exception
   {
      CTermWinObject wFocObj = getFocusObject();
      boolean wProcessed = false;

      if (wFocObj != null)
      {
         if (traceOn())
         {
            traceWrite("Has focus object");
            traceBeginStep("Process focus object event");
         }

         wProcessed = wFocObj.processEvent(aEvent);

         if (traceOn()) traceEndStep();
      }
      else if (traceOn()) traceWrite("No focus object");

      return wProcessed;
   }

   protected boolean onEnter(CTermEventWin aEvent) throws Exception
   {
      // search for visible SL or button with enter=yes
      if (pBtnGroup != null)
      {

         // When the button group lacks focus and accepts it, this Enter only moves focus and
         // reports unprocessed; a following Enter then looks up the button. If focus is refused,
         // processing continues below.
         if (!pBtnGroup.hasFocus())
            // setFocus on BtnGroup and cancel Enter processing
            if (pBtnGroup.acceptFocus()) return false;

         // A result of -1 means no Enter button; otherwise the matching function-key event is
         // pushed to the events manager for later processing, and the Enter counts as processed.
         int wKey = getButtonGroup().enterGetFKey();

         if (wKey != -1)
         {
            getEventsMgr().pushFuncKeyEvent(wKey);
         }

         return (wKey != -1);
      }

      return false;
   }

   protected boolean onHome(CTermEventWin aEvent) throws Exception
   {
      // Nothing
      return false;
   }

   protected boolean onInsert(CTermEventWin aEvent) throws Exception
   {
      // Each press toggles the mode and is always reported as processed, so the key goes no
      // further.
      pModeInsert = !pModeInsert;
      if (traceOn()) traceWrite("ModeInsert=" + pModeInsert);

      return true;
   }

   protected boolean onTabRight(CTermEventWin aEvent) throws Exception
   {
      // Nothing
      return false;
   }

   protected boolean onTabLeft(CTermEventWin aEvent) throws Exception
   {
      // Nothing
      return false;
   }

   // IXTracer Methodes

   @Override
   public void errPostMsg(String aMsg) throws Exception
   {
      // Tags every posted error with this window's id.
      super.errPostMsg(aMsg + " - WindowId=" + getWindowId());
   }

   // Window manager message feedback

   public void onFocusInPush() throws Exception
   {
      // Focus-in notifications from both push and pop run the same onFocusIn.
      onFocusIn();
   }

   public void onFocusInPop() throws Exception
   {
      onFocusIn();
   }

   public void onFocusOutPush() throws Exception
   {
   }

   public void onFocusOutPop() throws Exception
   {
   }

   public void onSessionReconnect() throws Exception
   {
      // Forces the next getScreenMatrix call to rebuild the buffer.
      setRedraw(true);
   }

   public void onSessionDisconnect() throws Exception
   {
   }

   // Display window on terminal

   @Override
   public void draw(CTermScrnMatrix aCharScreen) throws Exception
   {
      // Without a current screen a CTermException is thrown before setRedraw(false) runs, so the
      // redraw flag stays set.
      if (pCurScreen != null)
      {
         // Draw all window (into buffer)
         super.draw(aCharScreen);

         // Cursor position (focus object)
         if (getFocusObject() != null)
         {
            // The cursor is placed by the focus object only when it asks for one; in every other
            // case it is hidden.
            if (getFocusObject().needCursor()) getFocusObject().setCursorPosition(aCharScreen);
            else aCharScreen.hideCursor();
         }
         else aCharScreen.hideCursor();
      }
      else throw new CTermException("No current screen to display");

      setRedraw(false);
   }

   // X3 dialogs processing

   public void x3ReplyProcessButtons(CAdapiButtonsGroup aGroupButton) throws Exception
   {
      if (traceOn()) traceBeginStep("Process X3 window's button group - WinId=" + getNAM());

      if (pBtnGroup != null)
         // Buttons update status (enabled / disabled)
         pBtnGroup.x3ReplyProcessButtons(aGroupButton);
      else
         traceWrite("No button found");

      if (traceOn()) traceEndStep();
   }

   public void x3BeginX3Call(int aActionId)
   {
   }

   public void x3EndX3Call(boolean aOk)
   {
   }

   // Acccesseurs

   public CTermWinManager getWindowsMgr()
   {
      return pWindowsMgr;
   }

   public CTermWinScreen setCurrentScreen(int aIdx) throws Exception
   {
      CTermWinScreen wScreen = getScreen(aIdx);

      // An unknown index throws and leaves the current screen unchanged.
      if (wScreen == null) throw new CTermLogicalException(this, "No screen found with index=" + aIdx);

      return setCurrentScreen(wScreen);
   }

   public CTermWinScreen setCurrentScreen(CTermWinScreen aScreen) throws Exception
   {
      assertNotNull(aScreen);

      pCurScreen = aScreen;

      if (traceOn()) traceWrite("Set Current Screen - NAM=" + pCurScreen.getNAM());

      return pCurScreen;
   }

   public CTermWinScreen getCurrentScreen()
   {
      return pCurScreen;
   }

   public CTermEvtManager getEventsMgr()
   {
      return getCtx().getEventsMgr();
   }

   public CTermX3Manager getX3Mgr()
   {
      return getCtx().getX3Manager();
   }

   public CTermWinScreen getScreen(int aIdx)
   {
      if ((aIdx >= 0) && (aIdx < pScreens.size())) return pScreens.get(aIdx);
      return null;
   }

   public int getCurrentScreenIdx()
   {
      // Gives -1 both when no screen is current and when the current screen is not in the list.
      return pCurScreen == null ? -1 : getScreenIdx(pCurScreen);
   }

   public int getScreenIdx(CTermWinScreen aScreen)
   {
      return pScreens.lastIndexOf(aScreen);
   }

   public int getNbScreens()
   {
      return pScreens.size();
   }

   // Servements

   public int x3GetScreenIdx(CTermWinScreen aScreen)
   {
      int wIdx = getScreenIdx(aScreen);
      // One-based index for the X3 side; unlike x3GetBlockIdx, an unknown screen keeps -1 instead
      // of 0. E.g. the first screen gives 1.
      return (wIdx == -1) ? wIdx : wIdx + 1;
   }

   public ArrayList<CTermWinScreen> getScreens()
   {
      // Returns the live list, so changes made by a caller affect this window.
      return pScreens;
   }

   public CTermWinMnuLocal getMenuLocal(String aName) throws Exception
   {
      CTermWinMnuLocal wMenu = pLocalMenus.get(aName);

      // A missing menu is an error, never a null result.
      if (wMenu == null) throw new CTermException("Local nenu not found into window's description [" + aName + "]");

      return wMenu;
   }

   public CTermWinBtnGroup getButtonGroup()
   {
      return pBtnGroup;
   }

   @Override
   public boolean isLocal()
   {
      return pIsLocal;
   }

   public boolean isX3Profile()
   {
      // Exact, case-sensitive comparison; getWindowId must not return null here or a
      // NullPointerException follows.
      return getWindowId().equals("PROFILE");
   }

   public boolean isX3FPASSE()
   {
      return getWindowId().equals(WINDOW_FPASSE);
   }

   public boolean isTabForm()
   {
      return getWindowId().equals("_TABFORM");
   }

   public String getWindowId()
   {
      return pWinDom.getWindowId();
   }

   public CTermWinDom getWindowDom()
   {
      return pWinDom;
   }

   public boolean isInsertMode()
   {
      return pModeInsert;
   }

   public boolean needsRedraw()
   {
      return pNeedsRedraw;
   }

   public void setRedraw(boolean aRedraw)
   {
      pNeedsRedraw = aRedraw;
   }

   public boolean hasFocus(CTermWinObject aObj)
   {
      boolean wRes = false;
      CTermWinObject wFocusObj = getFocusObject();

      if ((aObj != null) && (wFocusObj != null))
      {
         // A screen or block counts as focused when the focus object lies inside it, found through
         // its parent screen or block; any other object must be the focus object itself. A null
         // argument or no focus object gives false.
         if (aObj.isScreen())
         {
            CTermWinObject wScreen = wFocusObj.getParentScreen();
            wRes = (wScreen != null) && wScreen.equals(aObj);
         }
         else if (aObj.isBlock())
         {
            CTermWinObject wBlk = wFocusObj.getParentBlock();
            wRes = (wBlk != null) && wBlk.equals(aObj);
         }
         else wRes = wFocusObj.equals(aObj);
      }

      return wRes;
   }

   public CTermWinObject getFocusObject()
   {
      return pObjectFocus;
   }

   public boolean hasFocusObject()
   {
      return pObjectFocus != null;
   }

   protected boolean setFocusObjectOut(boolean aForceFocusOut) throws Exception
   {
      // With no current focus object, leaving always succeeds; otherwise the object may refuse
      // unless the exit is forced.
      if (pObjectFocus != null) return pObjectFocus.onFocusOut(aForceFocusOut);     // Notify the object lose the focus
      return true;
   }

   protected CTermWinObject setFocusObjectIn(CTermWinObject aObj) throws Exception
   {
      if (aObj != null)
      {
         if (traceOn())
         {
            StringBuilder wTrace = new StringBuilder("Object focus - Node=" + aObj.getNodeName());
            if (aObj.hasXID()) wTrace.append(" - Xid=" + aObj.getXID());
            if (aObj.hasCAP()) wTrace.append(" - Cap=" + aObj.getCAP());
            traceWrite(wTrace.toString());
         }

         // Called before pObjectFocus is updated, so during onFocusIn getFocusObject still returns
         // the previous object.
         aObj.onFocusIn();     // Notify the object get the focus
      }
      else if (traceOn()) traceWrite("Object focus=null");

      return aObj;
   }

   public boolean setFocusObject(CTermWinObject aObj, boolean aForceFocusOut) throws Exception
   {
      // If the old object refuses and the change is not forced, focus stays put; redraw still runs
      // and false is returned. A forced change moves focus but still returns the refusal.
      boolean wOk = setFocusObjectOut(aForceFocusOut);

      // Focus canceled ? Goto new object or
      // Focus not canceled, but force set
      if (wOk || aForceFocusOut)
      {
         setFocusObjectIn(aObj);
         pObjectFocus = aObj;       // Set new object
      }

      // Update screen matrix
      redraw();

      return wOk;
   }

   public boolean setFocusObject(CTermWinObject aObj) throws Exception
   {
      return setFocusObject(aObj, false);
   }

   public CTermScrnMatrix getScreenMatrix() throws Exception
   {
      // The buffer is rebuilt only while the flag is set, and draw clears it, so repeated calls
      // return the same contents until something requests a redraw.
      if (pNeedsRedraw)
      {
         if (traceOn()) traceBeginStep("Redraw - Window [" + getWindowId() + "]");

         pScrnMatrix.clear();
         draw(pScrnMatrix);

         if (traceOn()) traceEndStep();
      }
      return pScrnMatrix; // Direct reference to the buffer
   }

   @Override
   public void sendBeep()
   {
      // The beep is recorded as a flag on the shared buffer rather than sent directly.
      pScrnMatrix.setBeep(true);
   }

   public int getCursCol()
   {
      return pScrnMatrix.getCursCol();
   }

   public int getCursLine()
   {
      return pScrnMatrix.getCursLine();
   }

   public int getNbCols()
   {
      return pScrnMatrix.getNbCols();
   }

   public int getNbLines()
   {
      return pScrnMatrix.getNbLines();
   }

   protected void msgBoxOpenOK(String aRsrcID) throws Exception
   {
      openModalWindow(new CTermWindowMsgBoxLocal(this), getResources().getUserMsg(aRsrcID));
   }

   protected void msgBoxOpenOK(String aRsrcID, String aP1) throws Exception
   {
      openModalWindow(new CTermWindowMsgBoxLocal(this), getResources().getUserMsg(aRsrcID, aP1));
   }

   protected void msgBoxOpenOK(String aRsrcID, String aP1, String aP2) throws Exception
   {
      openModalWindow(new CTermWindowMsgBoxLocal(this), getResources().getUserMsg(aRsrcID, aP1, aP2));
   }

   protected void msgBoxOpenOK(String aRsrcID, String aP1, String aP2, String aP3) throws Exception
   {
      openModalWindow(new CTermWindowMsgBoxLocal(this), getResources().getUserMsg(aRsrcID, aP1, aP2, aP3));
   }

   protected void msgBoxOpenOKDebug(String aText) throws Exception
   {
      openModalWindow(new CTermWindowMsgBoxLocal(this), aText);
   }

   protected void openModalWindow(CTermWindowModal aModal, String aMsg) throws Exception
   {
      assertNotNull(aModal);

      // The message is set before the push, so the modal already holds its text when the events
      // manager handles it.
      aModal.setMessage(aMsg);

      getEventsMgr().pushOpenWindowModal(aModal);
   }

   protected void questionCloseSession() throws Exception
   {
      String wMsg = getResources().getUserMsg("sess.closeuser");
      // The Yes/No box carries a session stop event built from the "sess.closeuser" text, while
      // "sess.close" supplies the question shown.
      openModalWindow(new CTermWindowMsgBoxYesNoLocal(this, CTermEventSess.getStopEvent(wMsg)),
                      getResources().getUserMsg("sess.close"));
   }

   // String representation methodes

   @Override
   public String toString()
   {
      return descrToString();
   }

   public String descrToString()
   {
      return descrToBuilder(new StringBuilder()).toString();
   }

   public StringBuilder descrToBuilder(StringBuilder aSB)
   {
      // Formats the local flag, the current screen's NAM (null when none is current) and the
      // window id.
      CXStringUtils.appendInSB(aSB, "isLocal=%s, currentScreenName=%s, windowId=%s", new Object[]{pIsLocal, (pCurScreen == null) ? null : pCurScreen.getNAM(), pWinDom.getWindowId()});
      return aSB;
   }
}
