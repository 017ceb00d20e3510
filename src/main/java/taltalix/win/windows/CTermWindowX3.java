/*
 * Connects a terminal window to an X3 server, sending keyboard and focus activity as X3 actions
 * and applying X3 replies back to the window's screens, blocks and buttons. While the window
 * loads, hooks create X3 button groups and list or table blocks, plus an optional page button, and
 * keep the table blocks for end-of-reply processing. Tab keys record a direction and a one-shot
 * retry budget. When X3 later puts focus on the button group or tab group, switchScreen uses that
 * state to click into a neighbouring screen, or else a tab or cancel is sent again.
 * pWaitX3ReplyAction marks an outstanding X3 call, from x3BeginX3Call to x3EndX3Call, and focus
 * events are absorbed while it is set.
 */
package taltalix.win.windows;

import com.ixvodex.util.CXStringUtils;
import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiButtonsGroup;
import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiEntity;
import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiLeftList;
import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiMenu;
import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiStackedWindow;
import com.ixvodex.x3.comm.protocol.CStructIst;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

import taltalix.events.CTermEventWin;
import taltalix.win.CTermWinManager;
import taltalix.win.CTermWinObject;
import taltalix.win.fields.CTermWinField;
import taltalix.x3.CTermX3Action;
import taltalix.x3.CTermX3ReplyTraverser;

/**
 * Holds three pieces of navigation state: the last tab direction, the switch-screen retry budget
 * and the group-tab counter. Tab handlers, switchScreen and the group focus handlers read and
 * reset them, so changes to one handler usually affect the others.
 */
public class CTermWindowX3 extends CTermWindow {

	//
	// Tab switch screen
	private static final int LAST_TAB_SWITCHSCREEN_NBRETRIES = 1;

	//
	// X3 block table table
	private ArrayList<CTermWinBlockX3Tab> pBlockTabList = null;

	//
	// X3 informations

	private int pWaitX3ReplyAction = -1;
	/**
	 * 0 means no tab pending; otherwise holds X3ACT_FIELD_NEXT or X3ACT_FIELD_PREV, as stored by
	 * onTabRight or onTabLeft.
	 */
	private int pLastTabAction = 0;
	/**
	 * Set to LAST_TAB_SWITCHSCREEN_NBRETRIES (1) on each tab key and decremented by every
	 * switchNextScreen or switchPrevScreen call, so one tab allows at most one screen switch;
	 * switchScreen refuses once it is 0 or below.
	 */
	private int pLastTabSwitchScreenCpt = 0;
	/**
	 * Goes down by one each time a tab is re-sent because focus landed on a group; once negative,
	 * the next group focus is forced onto the button group or cancelled instead of tabbing again.
	 */
	private int pFocusGroupTabCpt = 0;


	// Button Block page
	private CTermWinButton pX3BlockPageBtn = null;

	////////////////////////////////////////////////////////////////////
	//
	// Adapi menu traverse class
	//
	////////////////////////////////////////////////////////////////////


	class CX3ReplyMenuProcessor extends CTermX3ReplyTraverser {

		/**
		 * Called by the menu bar traversal for each child, handing it to x3ReplyProcessMenuBar;
		 * the cast assumes every traversed child is a CAdapiMenu.
		 */
		public boolean process(Object aValue) throws Exception {

			x3ReplyProcessMenuBar((CAdapiMenu)aValue);
			return false;
		}
	}

	////////////////////////////////////////////////////////////////////
	//
	// Constructor
	//
	////////////////////////////////////////////////////////////////////

	public CTermWindowX3(CTermWinManager aMgr, CTermWinDom aDom) throws Exception {

		// Table list must exist before the parent constructor runs loading callbacks? No: it is
		// created after super returns, so only loading done after construction can add to it
		// safely.
		super(aMgr, aDom, false);
		pBlockTabList = new ArrayList<CTermWinBlockX3Tab>();
		// Starts with no outstanding X3 call, so focus events are processed normally.
		x3ReplyWaitReset();
	}

	////////////////////////////////////////////////////////////////////
	//
	// WinDom loading objects
	//
	////////////////////////////////////////////////////////////////////

	//
	// Called by parent when loading WinDom element
	//

	public boolean loadAcceptObject(Element aElmt, String aNodeName) throws Exception {

		// Page-button elements are consumed here, with false returned for them; any other element
		// returns true and is left to the parent.
		if (CTermWinObject.isX3BlockPageButton(aElmt)) {
			// X3 Page block button
			if (pX3BlockPageBtn == null) {
				if (traceOn()) traceWrite("Add X3 PAGE button");
				try {
					// A non-numeric action attribute makes parseInt throw, which the catch turns
					// into no page button at all.
					int wAct = Integer.parseInt(aElmt.getAttribute(ATR_NAC));
					pX3BlockPageBtn = new CTermWinButtonCtx(getWindow(), wAct, aElmt.getAttribute(ATR_TEXTCAP), VAL_BTX_X3BLOCKPAGE);
				} catch (Exception e) {
					// Bad action code...
					if (traceOn()) traceWrite("Can't create X3 PAGE button - Bad X3 action code [" + aElmt.getAttribute(ATR_NAC) + "]");
					// Leaves the field null so blockPageBtnAdd and blockPageBtnRemove become
					// no-ops.
					pX3BlockPageBtn = null;
				}
			} else {
				// Only the first page-button element is kept; any later one is ignored apart from
				// the trace.
				if (traceOn()) traceWrite("Can't process PAGE button - No group butto found");
			}
			return false;
		}

		return true;

	}

	//
	// Called by parent when loading Button group
	//

	public CTermWinBtnGroup loadNewButtonGroup(Element aElmt) throws Exception {

		// Every button group in this window is the X3 variant, which getButtonGroup later returns
		// for button and focus replies.
		return new CTermWinBtnGroupX3(this, aElmt);
	}

	//
	// Called by parent when loading others kind of object
	//

	public CTermWinObject loadNewWinObject(Element aElmt, String aNodeName) throws Exception {

		// build X3 Block
		if (CTermWinObject.isBlock(aElmt))
			return loadNewX3Block(aElmt, CTermWinObject.isBlockTable(aElmt));

		// Build others kind of object
		return super.loadNewWinObject(aElmt, aNodeName);
	}

	//
	// Load X3 block lisr or Tab
	//

	public CTermWinBlock loadNewX3Block(Element aElmt, boolean aIsTable)  throws Exception {

		// Table blocks are built with the extra true flag; all other blocks become list blocks.
		if (aIsTable) return new CTermWinBlockX3Tab(this, aElmt, true);
		return new CTermWinBlockX3List(this, aElmt);
	}

	//
	// Destocker des tableaux
	//

	public void loadNewWinObject(CTermWinObject aObj) throws Exception {

		// Registering table blocks here, before the parent's handling, is what lets
		// x3ReplyProcessDataEnd reach every table later; skipping it would leave tables without
		// end-of-data processing.
		if (aObj.isBlockTable()) blockTableAdd((CTermWinBlockX3Tab)aObj);
		// Super
		super.loadNewWinObject(aObj);
	}

	public void blockPageBtnRemove() throws Exception {

		// Does nothing when no page button was loaded.
		if (pX3BlockPageBtn != null) getButtonGroup().ctxBtnRemoveX3BlockPage(pX3BlockPageBtn);
	}

	public void blockPageBtnAdd() throws Exception {

		// Does nothing when no page button was loaded, so callers need not check for the button
		// first.
		if (pX3BlockPageBtn != null) getButtonGroup().ctxBtnAddX3BlockPage(pX3BlockPageBtn);
	}

	////////////////////////////////////////////////////////////////////
	//
	// X3 block list manager
	//
	////////////////////////////////////////////////////////////////////

	public boolean blockTableHas() {

		return !pBlockTabList.isEmpty();
	}

	public CTermWinBlockX3Tab blockTableGet(int i) {

		// Throws IndexOutOfBoundsException for an index outside 0 to size minus 1.
		return pBlockTabList.get(i);
	}

	public void blockTableAdd(CTermWinBlockX3Tab aBlock) {

		pBlockTabList.add(aBlock);
	}

	////////////////////////////////////////////////////////////////////
	//
	// Screens manager
	//
	////////////////////////////////////////////////////////////////////

	//
	// Get Screen by adapi entity
	//

	public CTermWinScreen getScreen(CAdapiEntity aEntity){

		// Uses the zero-based screen number from the entity's Ist; a null entity gives null.
		if (aEntity != null) return getScreen(aEntity.getAdxIst().getScreenZeroBase());
		return null;
	}

	//
	// Get next screen
	//

	public CTermWinScreen getNextScreen(CTermWinScreen aScreen, boolean aCircular) {

		// Not found (-1) or already last: non-circular returns the same screen, circular or null
		// wraps to the first real screen. Example with [header, A, B]: next of B is B non-circular
		// and A circular; next of A is B.
		int wIdx = getScreens().lastIndexOf(aScreen);
		if ((wIdx == -1) || (wIdx == (getScreens().size() - 1))) {
			if (aCircular || (aScreen == null)) {
				wIdx = getFirstScreenIdx();
			} else {
				return aScreen;
			}
		} else {
			wIdx++;
		}
		// A null aScreen is found at index -1 (unless the list holds null), so it always resolves
		// to the first non-header screen.
		return getScreen(wIdx);
	}

	//
	// Prev previous screen
	//

	public CTermWinScreen getPrevScreen(CTermWinScreen aScreen, boolean aCircular) {

		// Mirror of getNextScreen: at the first real screen or not found, circular wraps to the
		// last index. Example with [header, A, B]: prev of A is B circular, A non-circular; prev
		// of B is A.
		int wIdx = getScreens().lastIndexOf(aScreen);
		if ((wIdx == -1) || wIdx == getFirstScreenIdx()) {
			if (aCircular) {
				wIdx = getScreens().size() - 1;
			} else {
				// A null screen in non-circular mode falls through and resolves to the first real
				// screen instead of returning null.
				if (aScreen != null) return aScreen;
				wIdx = getFirstScreenIdx();
			}
		} else {
			wIdx--;
		}
		return getScreen(wIdx);
	}

	//
	// Last screen ?
	//

	public boolean isLastScreen(CTermWinScreen aScreen) {

		// Compares the screen's position with the last index; a screen not in the list gives -1
		// and is therefore not last unless the list is empty.
		boolean wResult = getScreens().lastIndexOf(aScreen) == (getScreens().size() - 1);
		if ((aScreen != null) && traceOn()) traceWrite(aScreen.getNAM() + " - isLastScreen=" + wResult);
		return wResult;
	}

	//
	// First screen ?
	//

	public boolean isFirstScreen(CTermWinScreen aScreen) {

		// Compares with the first non-header index, so with a header screen at 0, the screen at 1
		// counts as first.
		boolean wResult = getScreens().lastIndexOf(aScreen) == getFirstScreenIdx();
		if ((aScreen != null) && traceOn()) traceWrite(aScreen.getNAM() + " - isFirstScreen=" + wResult + " - Idx=" + getScreens().lastIndexOf(aScreen) + " - FirtsIdx=" + getFirstScreenIdx());
		return wResult;
	}

	//
	// Only one screen ?
	//

	public boolean hasOnlyOneScreens() {

		// True when just one screen besides an optional header exists: [header, A] has size 2,
		// equal to 1 + 1.
		return getScreens().size() == (getFirstScreenIdx() + 1);
	}

	//
	// first screen index
	//

	private int getFirstScreenIdx() {

		// A header screen at index 0 is skipped by navigation; this assumes at least one screen
		// exists, since getScreen(0) is used directly.
		return getScreen(0).isHeader() ? 1 : 0;
	}

	//
	// Get screen by construction given name
	//

	public CTermWinScreen getScreenByNAM(String aNAM) {

		CTermWinScreen wRes = null;
		ArrayList<CTermWinScreen> wLst = getScreens();
		int wMax = wLst.size();
		// Returns the first screen whose name matches exactly, or null when none does.
		for (int i = 0; i < wMax && wRes == null; i++) {
			wRes = wLst.get(i);
			if (!wRes.getNAM().equals(aNAM)) wRes = null;
		}
		return wRes;
	}

	//
	// Process event focuse object
	//

	protected boolean processEventFocusObject(CTermEventWin aEvent) throws Exception {

		// While an X3 call is outstanding, focus events are reported as handled without the parent
		// moving focus, so local focus cannot drift from the server's.
		if (x3ReplyWait()) return true;
		return super.processEventFocusObject(aEvent);
	}

	//
	// Process event function key
	//

	public boolean processEventFKey(CTermEventWin aEvent, int aActionId) throws Exception {

		if (traceOn()) traceWrite("Process FunctionKey Evt - Send Key evt X3 - Action=" + aActionId);
		// Function keys go straight to X3 with the current focus value attached.
		return sendX3Action(aEvent, aActionId);
	}

	////////////////////////////////////////////////////////////////////
	//
	// Keyboard event
	//
	////////////////////////////////////////////////////////////////////


	//////////////////////////////////////////////
	//
	// TAB RIGHT (NEXTDSP) X3 Function key (Ctx action TAB RIGHT)
	//
	//////////////////////////////////////////////

	protected boolean onTabRight(CTermEventWin aEvent) throws Exception {

		// The direction must be stored before sending, because the later X3 focus reply on a
		// button or tab group reads it to decide which way to switch screens.
		lastTabActionStore(CTermX3Action.X3ACT_FIELD_NEXT);
		return sendX3Action(aEvent, CTermX3Action.X3ACT_FIELD_NEXT);
	}

	//////////////////////////////////////////////
	//
	// TAB LEFT (PREVDSP) X3 Function key (Ctx action TAB LEFT)
	//
	//////////////////////////////////////////////

	protected boolean onTabLeft(CTermEventWin aEvent) throws Exception {

		// Same as onTabRight but backward; sendX3Action also forces acceptance of the current
		// value for this action.
		lastTabActionStore(CTermX3Action.X3ACT_FIELD_PREV);
		return sendX3Action(aEvent, CTermX3Action.X3ACT_FIELD_PREV);
	}	
	
	protected boolean onHome(CTermEventWin aEvent) throws Exception {
		
		// Clicks the first editable object of the current screen and sends the current focus
		// object's value with forced acceptance; returns false if either object is null or no
		// value can be built.
		return sendX3ActionClic(getCurrentScreen().getFirstFocusObject(null, false), getFocusObject(), true);
	}
	
	////////////////////////////////////////////////////////////////
	//
	// Build X3 object istructure
	//
	////////////////////////////////////////////////////////////////

	protected CStructIst getStructIst(CTermWinObject aObject) {

		// Builds window, screen, block, field and line positions; only fields and block tables
		// produce a structure, all other objects give null.
		if (aObject == null) return null;
		CTermWinScreen wScreen = aObject.getParentScreen();
		CTermWinBlock wBlock = aObject.getParentBlock();
		int wResWindIdx = getWindowsMgr().x3WindowGetIdx(this);
		int wResScreenIdx = getWindow().x3GetScreenIdx(wScreen);
		int wResBlockIdx = wScreen.x3GetBlockIdx(wBlock);
		int wResFieldIdx = 1;
		int wResLineIdx = 0;
		if (aObject.isField()) {
			// Assumes a field's parent block is a list block; field position comes from that block
			// and the line is 0.
			wResFieldIdx = ((CTermWinBlockList)wBlock).x3GetFieldIdx((CTermWinField)aObject);
			wResLineIdx = 0;
			return new CStructIst(getCtx().getITracer(), false, wResWindIdx, wResScreenIdx, wResBlockIdx, wResFieldIdx, wResLineIdx);
		} else
		if (aObject.isBlockTable()) {
			wResFieldIdx = 1;
			wResLineIdx = 1;
			return new CStructIst(getCtx().getITracer(), false, wResWindIdx, wResScreenIdx, wResBlockIdx, wResFieldIdx, wResLineIdx);
		}
		// ERROR
		return null;
	}

	////////////////////////////////////////////////////////////////
	//
	// Switch from one screen to another raise the following process :
	//
	// CASE TAB RIGHT 
	//  (1) Send TAB RIGHT X3 Function               <== onTabRight()
	//  (2) Go to next screen
	//  (3) Set focus on first field                 <== switchNextScreen()
	//                        OR
	//      Set focus on first DISZO                 <== switchNextScreen()
	//
	// CASE TAB LEFT
	//  (1) Send TAB LEFT X3 Function                <== onTabLeft()
	//  (2) Go to prev screen
	//  (3) Set focus on last field                  <== switchPrevScreen()
	//                          OR
	//      Set focus on last DISZO                  <== switchPrevScreen()
	//
	////////////////////////////////////////////////////////////////

	//
	// Set focus using ctx action
	//

	protected boolean switchSendX3ActionClic(CTermWinObject aObject) throws Exception {

		// Screen switches send a click with no current value (RESU_NULL) and no forced acceptance,
		// since the value was already sent with the tab action.
		return sendX3ActionClic(aObject, null, false);
	}

	//
	// Pas suivante
	//

	protected boolean switchNextScreen() throws Exception {

		// Uses up the retry budget from lastTabActionStore; with a budget of 1, a second switch
		// before the next tab key is refused by switchScreen.
		pLastTabSwitchScreenCpt--;
		CTermWinObject wNextFocusObject = null;

		boolean wSwitch = false;
		if (traceOn()) traceBeginStep("Switch next screen");
		CTermWinScreen wNextFocusScreen = getCurrentScreen();
		// Walks forward non-circularly, screen by screen, until one yields a focus object or the
		// last screen is reached; the current screen itself is never searched.
		while ((wNextFocusObject == null) && (!isLastScreen(wNextFocusScreen))) {
			if (traceOn()) traceWrite("Screen [" + wNextFocusScreen.getNAM() + "] - Try to find editable field.");
			wNextFocusScreen = getNextScreen(wNextFocusScreen, false);
			wNextFocusObject = wNextFocusScreen.getFirstFocusObject(null, false);
			if (wNextFocusObject == null) {
				if (traceOn()) traceWrite("No editable field found - Try to find DISZO field");
				// The true flag is the DISZO fallback: used only when no editable field exists on
				// that screen.
				wNextFocusObject = wNextFocusScreen.getFirstFocusObject(null, true);
			}
			if (traceOn()) traceWrite("Focus object[" + ((wNextFocusObject == null) ? "not found" : (wNextFocusObject.getNodeName() + "." + wNextFocusObject.getNAM())) + "]");
		}
		//
		// Build object focus reply
		//
		if (wNextFocusObject != null){
			if (traceOn()) traceWrite("Focus object found into screen[" + wNextFocusScreen.getNAM() + "]");
			// Returns true only once a click action was actually queued.
			wSwitch = switchSendX3ActionClic(wNextFocusObject);
		} else {
			if (traceOn()) traceWrite("Switch screen abort. No focus object found into this screen");
		}
		if (traceOn()) traceWrite("switchNextScreen=" + wSwitch);
		if (traceOn()) traceEndStep();
		return wSwitch;
	}

	//
	// Pas precedent
	//

	protected boolean switchPrevScreen() throws Exception {

		// Consumes the retry budget exactly as switchNextScreen does.
		pLastTabSwitchScreenCpt--;

		boolean wSwitch = false;
		CTermWinObject wPrevFocusObject = null;
		CTermWinScreen wPrevScreen = getCurrentScreen();
		if (traceOn()) traceBeginStep("Switch previous screen");
		// Walks backward to the first real screen, taking the last editable object of each, then
		// the last DISZO object.
		while ((wPrevScreen != null) && (wPrevFocusObject == null) && !isFirstScreen(wPrevScreen)) {
			wPrevScreen = getPrevScreen(wPrevScreen, false);
			if (traceOn()) traceWrite("Screen [" + wPrevScreen.getNAM() + "] - Try to find editable field.");
			wPrevFocusObject = wPrevScreen.getLastFocusObject(null, false);
			if (wPrevFocusObject == null) {
				if (traceOn()) traceWrite("No editable field found - Try to find DISZO field");
				wPrevFocusObject = wPrevScreen.getLastFocusObject(null, true);
			}
			if (traceOn()) traceWrite("Focus object[" + ((wPrevFocusObject == null) ? "not found" : (wPrevFocusObject.getNodeName() + "." + wPrevFocusObject.getNAM())) + "]");
		}
		// Build object focus reply
		if (wPrevFocusObject != null){
			if (traceOn()) traceWrite("Focus object found into screen[" + wPrevScreen.getNAM() + "]");
			// Switching backward puts focus on the last object, so a backward tab lands at the end
			// of the previous screen.
			wSwitch = switchSendX3ActionClic(wPrevFocusObject);
		} else {
			if (traceOn()) traceWrite("Switch screen abort. No focus object found into previous screens");
		}
		if (traceOn()) traceWrite("switchPrevScreen=" + wSwitch);
		if (traceOn()) traceEndStep();
		return wSwitch;
	}

	//
	// Switch to nex screen
	//

	protected boolean switchScreen() throws Exception {

		// Build new current screen
		boolean wSwitch = false;
		if (traceOn()) traceBeginStep("Check switchScreen");
		
		// Checks run in order and the first matching reason blocks the switch: no retries left,
		// switch disabled in config, a single screen, then an edge screen in the tab's direction.
		if (pLastTabSwitchScreenCpt <= 0) {
			if (traceOn()) traceWrite("Nb retries exceeded");
		} else 
		if (!getConfig().getDispScreenSwitch()){
			if (traceOn()) traceWrite("SwitchScreen disabled (config)");
		} else	
		if (hasOnlyOneScreens()){
			if (traceOn()) traceWrite("Only one screen");
		} else
		if ((lastTabActionIsRight()) && (isLastScreen(getCurrentScreen()))) {
			if (traceOn()) traceWrite("Last screen and right Tab");
		} else
		if ((lastTabActionIsLeft()) && (isFirstScreen(getCurrentScreen()))) {
			if (traceOn()) traceWrite("First screen and left Tab");
		} else {
			// Even when none of the blocks apply, a switch happens only if a tab direction was
			// recorded.
			wSwitch = lastTabActionHas();
		}
		if (traceOn()) traceWrite("SwitchScreen=" + wSwitch);

		if (wSwitch) {
			if (lastTabActionIsLeft()) {
				wSwitch = switchPrevScreen();
			} else if (lastTabActionIsRight()) {
				// A stored direction that is neither left nor right leaves wSwitch true without
				// switching; in practice only the two tab constants are stored.
				wSwitch = switchNextScreen();
			} else {
				if (traceOn()) traceWrite("Unknown case");
			}
		}
		if (traceOn()) traceEndStep();
		return wSwitch;
	}

	////////////////////////////////////////////////////////////////
	//
	// Tab action
	//
	////////////////////////////////////////////////////////////////

	//
	// Store last Tab action
	//

	protected void lastTabActionStore(int aTabAction) {

		pLastTabAction = aTabAction;
		// Each tab key refills the budget, so every new tab allows one more screen switch.
		pLastTabSwitchScreenCpt = LAST_TAB_SWITCHSCREEN_NBRETRIES;
		if (traceOn()) traceWrite("lastTabActionStore - " + aTabAction);
	}

	//
	// Last Tab is left ?
	//

	public boolean lastTabActionIsLeft() {

		boolean wResult = pLastTabAction == CTermX3Action.X3ACT_FIELD_PREV;
		if (traceOn()) traceWrite("lastTabActionIsLeft=" + wResult);
		return wResult;
	}

	//
	// Last Tab is right ?
	//

	protected boolean lastTabActionIsRight() {

		boolean wResult = (pLastTabAction == CTermX3Action.X3ACT_FIELD_NEXT);
		if (traceOn()) traceWrite("lastTabActionIsRight=" + wResult);
		return wResult;
	}

	//
	// Reset TAB action
	//

	protected void tabCountersReset() {

		if (traceOn()) traceWrite("tabCountersReset");
		// Called when focus lands on a real screen or the left list, ending any pending tab
		// navigation.
		pLastTabAction = 0;
		pLastTabSwitchScreenCpt = 0;
		pFocusGroupTabCpt = 0;
	}

	//
	// Y a -t'il une action en cours ?
	//

	protected boolean lastTabActionHas() {

		// 0 is the sentinel for no pending tab, so tab action codes are assumed to be non-zero.
		return pLastTabAction != 0;
	}

	protected boolean onEnter(CTermEventWin aEvent) throws Exception {

		// The validate action is sent only when the parent did not handle Enter; the key is always
		// reported as handled.
		if (!super.onEnter(aEvent)) sendX3Action(aEvent, CTermX3Action.X3ACT_SCREEN_VALIDATE);
		return true;
	}

	////////////////////////////////////////////////////////////////
	//
	// X3 function call
	//
	////////////////////////////////////////////////////////////////

	//
	// Send X3 Action
	//

	protected boolean sendX3Action(CTermEventWin aEvent, int aActId) throws Exception {

		CTermX3Action wAct = null;
		// Close window is the only action sent without reading a field value.
		if (aActId == CTermX3Action.X3ACT_CLOSE_WINDOW) {
			wAct = CTermX3Action.getActCloseWindow();
		}else{
			CTermWinObject wFocus = getFocusObject();
			String wResu;
			if (wFocus == null) {
				wResu = RESU_NULL; 
			} else {
				// Backward tab forces acceptance of the focus value, presumably so moving back is
				// not blocked by field checks; forward actions use normal formatting.
				boolean wForceAccept = aActId == CTermX3Action.X3ACT_FIELD_PREV;
				wResu = wFocus.x3GetResuStr(wForceAccept);
			}
			// A null value means the field's content can't be formatted; no action is created and
			// false is returned.
			if (wResu != null) {
				wAct = new CTermX3Action(aActId, wResu);
			} else
			if (traceOn()) traceWrite("Send X3 Action failed - Can't format field's value.");
		}
		return (wAct != null) ? sendX3Action(aEvent, wAct) : false;
	}

	//
	// Send X3 Clic
	//

	protected boolean sendX3ActionClic(CTermWinObject aObject, CTermWinObject aFocusObject, boolean aForceAccept) throws Exception {
		
		if (traceOn()) traceBeginStep("Send X3 action - Mouse click");
		boolean wResult = false;
		if (aObject != null) {
			if (traceOn()) traceWrite("Set X3 focus on object [" + aObject.toString() + "]");
			// Only fields and block tables can be clicked, because only they yield a CStructIst.
			if (aObject.isField() || aObject.isBlockTable()) {
				CStructIst wStruct = getStructIst(aObject); // Field
				if (wStruct != null) {
					String wResu;
					if (aFocusObject != null){
						wResu = aFocusObject.x3GetResuStr(aForceAccept);
					} else {
						// With no focus object, RESU_NULL is sent as the value.
						wResu = RESU_NULL;
					}
					if (wResu != null){
						CTermX3Action wAct = null;
						if (aObject.isField()) {
							wAct = CTermX3Action.getActClickField(wResu, wStruct);
						} else {
							wAct = CTermX3Action.getActClickTable(wResu, wStruct);
						}
						// Unlike sendX3Action, the click is queued through the events manager
						// rather than attached to an event reply, so it works from reply
						// processing where no user event exists.
						x3ActionSendEvent(wAct);
						if (traceOn()) traceEndStep();
						return true;
					}
					if (traceOn()) traceEndStep();
					return false;
				}
				if (traceOn()) traceWrite("Focus object. Bad StructIst");
				if (traceOn()) traceEndStep();
				return false;
			} else {
				if (traceOn()) traceWrite("Focus object is not a field or a table");
			}
		} else
		if (traceOn()) traceWrite("Null focus object");
		if (traceOn()) traceEndStep();
		return wResult;
	}	
	
	
	//
	// Send X3 action to Ctx
	//

	protected boolean sendX3Action(CTermEventWin aEvent, CTermX3Action aAction) throws Exception {

		if (traceOn()) traceWrite("Send X3 Action - " + aAction.toString());

		// The action becomes the reply of the originating event; this path always reports success.
		aEvent.createReply(aAction);
		return true;
	}

	public boolean x3ReplyWait() {

		// -1 is the only no-wait value; any action id, including 0, counts as waiting.
		return pWaitX3ReplyAction != -1;
		
	}

	public void x3ReplyWaitSet(int aActionId) {
		pWaitX3ReplyAction = aActionId;
	}

	public void x3ReplyWaitReset() {
		x3ReplyWaitSet(-1);
	}

	////////////////////////////////////////////////////////////////
	//
	// (Interface) X3 call informations
	//
	////////////////////////////////////////////////////////////////


	//
	// X3 call is waiting
	//

	public void x3BeginX3Call(int aActionId) {

		// From here until x3EndX3Call, processEventFocusObject absorbs focus events.
		x3ReplyWaitSet(aActionId);
	}

	//
	// X3 call is ended
	//

	public void x3EndX3Call(boolean aOk) {

		x3ReplyWaitReset();
		// Pending window events are dropped once the call ends, whether it succeeded or not.
		getEventsMgr().clearAllWindowEvents();
	}

	////////////////////////////////////////////////////////////////
	//
	// Process X3 reply
	//
	////////////////////////////////////////////////////////////////


	//
	// Reply data A
	//

	public void x3ReplyProcessData(CAdapiStackedWindow aX3Win) throws Exception {

		if (traceOn()) {
			traceBeginStep("Process X3 window's data - BEGIN- Name=" + getNAM());
			traceWrite("Data=" + aX3Win.toStringDescr());
		}
		//
		// Check menus
		//
		if (aX3Win.hasModifiedMenus()) {
			// Each menu child is passed to x3ReplyProcessMenuBar, which currently only traces.
			CX3ReplyMenuProcessor wProcessor = new CX3ReplyMenuProcessor();
			aX3Win.getAdapiMenuBar().traverseChilds(wProcessor);
			wProcessor.checkException();
		}
		//
		// Tile
		//
		if (aX3Win.hasNdOWinComplementDescr()) {
			String wCompl = aX3Win.getNdOWinComplementDescr();
			if ((wCompl != null) && (wCompl.length() != 0)) {
				// Tokens are positional: title, then height, then width, with extras ignored.
				// Example "Orders;20;80" gives title Orders, height 20, width 80. StringTokenizer
				// skips empty tokens, so positions count only non-empty parts.
				StringTokenizer wTok = new StringTokenizer(wCompl, ";");
				String wTitle = null;
				Integer wWidth = null;
				Integer wHeigth = null;
				while (wTok.hasMoreTokens()) {
					if (wTitle == null){
						wTitle = CXStringUtils.strFullTrim(wTok.nextToken());
					} else
					if (wHeigth == null){
						wHeigth = strToInteger(wTok.nextToken(), 0);
					} else
					if (wWidth == null){
						wWidth = strToInteger(wTok.nextToken(), 0);
					} else
						break;
					}
				// Blank titles and zero or unparsable sizes (strToInteger returns 0 for them)
				// become null, meaning not given.
				wTitle = ((wTitle == null) || (wTitle.length() == 0)) ? null : wTitle;
				wHeigth = ((wHeigth == null) || (wHeigth == 0)) ? null : wHeigth;
				wWidth  = ((wWidth == null) || (wWidth == 0)) ? null : wWidth;
				// Width comes before height here, the reverse of the parsing order.
				x3ReplyProcessNdOWinComplement(wTitle,wWidth,wHeigth);
			}
		}
		//
		// Action window
		//
		if (aX3Win.hasGuiModModifications()) {
			// GUI modifications are applied before the redraw flag is set.
			x3ReplyDoGuiMod(aX3Win);
		}
		if (aX3Win.hasModifications()) {
			// Any modification marks the window for redraw.
			setRedraw(true);
		}
		if (traceOn()) traceEndStep();
	}

	//
	// Process window complement (title, size)
	//

	public void x3ReplyProcessNdOWinComplement(String aTitle, Integer aWidth, Integer aHeigth) throws Exception {
	}

	//
	// Reply data B
	//

	public void x3ReplyProcessDataEnd() throws Exception {

		if (traceOn()) traceBeginStep("Process X3 window's data END - Name=" + getNAM());
		// Block table post processing

		if (blockTableHas()) {
			// Each table block gets its end-of-data pass only after all reply data for the window
			// has been applied.
			int wMax = pBlockTabList.size();
			for (int i = 0; i < wMax; i++) {
				pBlockTabList.get(i).x3ReplyProcessWinDataEnd();
			}
		}
		if (traceOn()) traceEndStep();
	}

	////////////////////////////////////////////////////////////////
	//
	// X3 Button group
	//
	////////////////////////////////////////////////////////////////

	public void x3ReplyProcessButtons(CAdapiButtonsGroup aGroupButton) throws Exception {

		// Without a button group the reply is only traced.
		if (getButtonGroup() != null)
			getButtonGroup().x3ReplyProcessButtons(aGroupButton);
		else if (traceOn()) 
			traceWrite("No button found");
	}

	////////////////////////////////////////////////////////////////
	//
	// X3 Menu
	//
	////////////////////////////////////////////////////////////////

	public void x3ReplyProcessMenuBar(CAdapiMenu aMenu) throws Exception {

		// Menu data is accepted but not applied; only the trace records it.
		if (traceOn()) {
			traceBeginStep("Process X3 Menu data");
			traceWrite("Processing skipped");
			traceEndStep();
		}
	}


	////////////////////////////////////////////////////////////////
	//
	// X3 LeftList
	//
	////////////////////////////////////////////////////////////////

	public boolean x3ReplyProcessLeftList(CAdapiLeftList aLeftList) throws Exception {

		if (traceOn()) {
			traceBeginStep("Process X3 left list data");
			traceWrite("Processing skipped");
			traceEndStep();
		}

		// Always returns false, as the left list is never processed.
		return false;

	}

	////////////////////////////////////////////////////////////////
	//
	// X3 Focus
	//
	////////////////////////////////////////////////////////////////

	public CTermWinObject x3ReplyProcessFocus(CStructIst aIst, CAdapiEntity aAdapiEnt) throws Exception {

		CTermWinObject wResult = null;
		// Create field descriptor
		x3SetStructIst(aIst);
		int wIndex = aIst.getScreenZeroBase();
		// Negative or special screen numbers select non-screen targets; any other value is treated
		// as a real screen index.
		switch (wIndex) {
		case IDX_GROUP_BTN:// L'entite est un groupe de bouton
			wResult = x3ReplyFocusOnGroupButton(aIst, aAdapiEnt);
			break;
		case IDX_LEFT_LIST:// L'entite est un menu gauche
			wResult = x3ReplyFocusOnLeftList(aIst, aAdapiEnt);
			// Tab counters are reset for the left list and real screens, but kept for both group
			// cases, because switchScreen and the group counters still need them there.
			tabCountersReset();
			break;
		case IDX_GROUP_TABS: // L'entite est un groupe de groupe de bouton
			wResult = x3ReplyFocusGroupTab(aIst, aAdapiEnt);
			break;
		default:
			// The target screen becomes current first, then handles the focus itself.
			wResult = setCurrentScreen(wIndex).x3ReplyProcessFocus(aIst, aAdapiEnt);
			tabCountersReset();
		}
		return wResult;
	}

	//
	// Left list
	//

	public CTermWinObject x3ReplyFocusOnLeftList(CStructIst aIst, CAdapiEntity aAdapiEnt) throws Exception {

		if (traceOn()) traceBeginStep("Focus on left list");
		// Focus is never left on the left list: X3 is asked for the next field at once, and null
		// is returned.
		x3ActionSendEvent(CTermX3Action.getActNextField(null));
		if (traceOn()) traceEndStep();
		return null;
	}

	//
	// Buttons group
	//

	public CTermWinObject x3ReplyFocusOnGroupButton(CStructIst aIst, CAdapiEntity aAdapiEnt) throws Exception {

		CTermWinObject wResult = null;
		CTermWinBtnGroup wBtnGrp = getButtonGroup();
		if (traceOn()) traceBeginStep("Focus on buttons group");
		// Example: right tab on the last field of the last screen. switchScreen refuses, the group
		// rejects focus, the counter goes 0 to -1 and NextField is sent. If X3 returns to the
		// group, the counter is now negative, so focus is forced onto the group.
		if (!switchScreen()) {
			if (wBtnGrp.acceptFocus()) {
				if (traceOn()) traceWrite("Focus on button group which accepts focus.");
				wResult = getButtonGroup().x3ReplyProcessFocus(aIst, aAdapiEnt);
			} else
			if (pFocusGroupTabCpt < 0) {
				if (traceOn()) traceWrite("NbTab on group button exceeded - Force focus on button group.");
				wResult = getButtonGroup().x3ReplyProcessFocus(aIst, aAdapiEnt);
			} else {
				if (traceOn()) traceWrite("Focus on button group which don't accept focus - Send NextField");
				x3ReplyFocusSendTab();
			}
			// The counter is reset once focus actually lands on a button.
			if (wResult != null) pFocusGroupTabCpt = 0;
		} else {
			// After a successful switch, the group-tab counter restarts for the new screen.
			pFocusGroupTabCpt = 0;
		}
		if (traceOn()) traceEndStep();
		return wResult;
	}

	public CTermWinObject x3ReplyFocusGroupTab(CStructIst aIst, CAdapiEntity aAdapiEnt) throws Exception {

		if (traceOn()) traceBeginStep("Focus on tabs group");
		if (!switchScreen()) {
			// The second arrival at the tab group without a switch sends cancel instead of tabbing
			// again, so the tab group is never focused.
			if (pFocusGroupTabCpt < 0) {
				if (traceOn()) traceWrite("Nb TAB on group tab exceeded - Send cancel action.");
				x3SendCancelAction();
			} else {
				x3ReplyFocusSendTab();
			}
		} else {
			pFocusGroupTabCpt = 0;
		}
		if (traceOn()) traceEndStep();
		return null;
	}

	//
	// Send PREV or NEXT
	//

	private void x3ReplyFocusSendTab() throws Exception {

		// Counts each re-sent tab so group handlers can detect repeated arrivals.
		pFocusGroupTabCpt--;
		if (lastTabActionIsLeft()) {
			if (traceOn()) traceWrite("Ask X3 to go to prev field - Send PrevField Action");
			// Direction follows the last tab key; with no stored tab, NextField is sent.
			x3ActionSendEvent(CTermX3Action.getActPrevField(null));
		} else {
			if (traceOn()) traceWrite("Ask X3 to go to next field - Send NextField Action");
			x3ActionSendEvent(CTermX3Action.getActNextField(null));
		}
	}

	private void x3SendCancelAction() throws Exception {
		if (traceOn()) traceWrite("Send cancel action");
		x3ActionSendEvent(CTermX3Action.getActCancelAction());
	}

	private void x3ActionSendEvent(CTermX3Action aAction) {

		// Actions are queued on the events manager and sent later, not inside the current reply.
		getEventsMgr().pushX3SendActionEvent(aAction);
	}

	public boolean x3SendFocusLastField() throws Exception {

		//
		// Set X3 focus on the last field of the current screen,
		// or else of a previous screen
		//
		boolean wResult = false;
		if (traceOn()) {
			traceBeginStep("Try to set X3 focus");
			traceWrite("Search focus field into current screen");
		}
		// Only editable objects are searched on the current screen; DISZO objects are not tried
		// there.
		CTermWinObject wNewFocus = getCurrentScreen().getLastFocusObject(null, false);
		if (wNewFocus != null) {
			if (traceOn()) traceWrite("Field found into current screen - Name=[" + wNewFocus.getNAM() + "]");
			wResult =  switchSendX3ActionClic(wNewFocus);
		} else {
			if (traceOn()) traceWrite("Field not found into current screen - Try to switch to previous screen");
			// switchPrevScreen also uses up the tab retry budget and searches earlier screens,
			// including their DISZO objects.
			wResult = switchPrevScreen();
		}
		if (traceOn()) {
			traceWrite("Field found=" + wResult);
			traceEndStep();
		}
		return wResult;
	}

}
