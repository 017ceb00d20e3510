/*
 * Keeps the terminal session's windows in two stacks, ordinary windows and modal boxes above them,
 * and routes window events to them. Incoming events enter through processEvent, which opens or
 * closes local windows and modals, runs X3 replies, or passes the event to the top modal, else to
 * the top window. Pushes and pops fire focus callbacks on the windows involved and set a
 * front-changed flag that needsRedraw reads and getScreenMatrix clears. X3 replies address windows
 * by an IST index that is mapped onto stack positions, shifted by one once focus on the level 0
 * profile window has been seen.
 */
package taltalix.win;

import com.ixvodex.util.CXStringUtils;
import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiEntity;
import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiMessage;
import com.ixvodex.x3.comm.protocol.CStructIst;

import java.util.Stack;

import taltalix.common.CTermLogicalException;
import taltalix.common.CTermObject;
import taltalix.connection.CTermConnManager;
import taltalix.events.CTermEventWin;
import taltalix.screens.CTermScrnMatrix;
import taltalix.screens.CTermScrnOutputBuffer;
import taltalix.win.fields.CTermWinField;
import taltalix.win.windows.CTermWinBlockTab;
import taltalix.win.windows.CTermWinDom;
import taltalix.win.windows.CTermWindow;
import taltalix.win.windows.CTermWindowLocalTabForm;
import taltalix.win.windows.CTermWindowModal;
import taltalix.win.windows.CTermWindowMsgBoxCloseClient;
import taltalix.win.windows.CTermWindowMsgBoxLocal;
import taltalix.win.windows.CTermWindowMsgBoxRecnx;
import taltalix.win.windows.CTermWindowMsgBoxX3;
import taltalix.win.windows.CTermWindowX3;
import taltalix.x3.CTermX3ReplyIxvodex;

/**
 * 
 *	Window manager : stack of standard windows and stack of modal windows
 *	
 */
public class CTermWinManager extends CTermObject {
	
	/**
	 * Offset between X3 IST window numbers and stack positions: x3WindowPeek turns IST window 3
	 * into stack index 3 before level 0 is seen and into 4 after it, and x3WindowGetIdx reports
	 * the first X3 window on the stack as 2.
	 */
	private final static int X3WIN_BASE_INDEX = 1;

	/**  windows stack */
	private Stack<CTermWindow> pWindowsStack = new Stack<>();
    
    /**  Modal window  */
    private Stack<CTermWindowModal> pWinModalList = new Stack<>();
    
	/** true when current window changed since last draw due to push or pop */
	private boolean pFrontWindowChanged = false;
	
	/** Set when focus on level 0 (profile) window is received. -1 = not set
	 * Reset to -1 when the window at this index is removed */
	private int pIxLevel0 = -1;
	
	/**
	 * Starts with both stacks empty and no level 0 index; the trace step only brackets the
	 * construction.
	 */
	public CTermWinManager(CTermObject aFather) throws Exception{
		super(aFather);
		if (traceOn()) traceBeginStep("New window manager");
		
		if (traceOn()) traceEndStep();
	}
	
	/**
	 * Empties both stacks without any focus callbacks; close() relies on this to drop the modal
	 * boxes as well.
	 */
	@Override
	protected void clearReferences() {
		super.clearReferences();
		pWindowsStack.clear();
		pWinModalList.clear();
	}
	
	/**
	 * Opens a local window and discards any pending events.
	 */
	public CTermWindow windowLocalPush(String aID) throws Exception{
		return windowLocalPush(aID, true);
	}
	
	/**
	 * The window is built from its DOM in the current user language, so topWindowCheckUserLang can
	 * later compare that language with the user's and reload the window.
	 */
	public CTermWindow windowLocalPush(String aID, boolean aClearEvents) throws Exception{
		return windowPush(CTermWinDom.getTermWinLocalDom(getCtx(), aID, getUserLanguage()), aClearEvents, true);
	}
	
	/**
	 * Read on every call, so a language change in the Ixvodex context shows up at the next load or
	 * language check.
	 */
	public String getUserLanguage(){
		return getCtx().getX3Manager().getIxvodexContext().getLanguage();
	}
	
	/**
	 * Loads a new window from the DOM, as local or X3 according to aLocalWin, then pushes it; the
	 * loaded window is returned so callers can set its redraw flag.
	 */
	public CTermWindow windowPush(CTermWinDom aWinDom, boolean aClearEvents, boolean aLocalWin) throws Exception{
		if (traceOn()) traceBeginStep("Load window from Dom - Id=" + aWinDom.getWindowId());
		CTermWindow wWin = aWinDom.loadNewWindow(this, aLocalWin);
		if (traceOn()) traceEndStep();
		windowPush(wWin, aClearEvents);
		return wWin;
	}
	
	/**
	 * The old top window gets onFocusOutPush before the push and the new one onFocusInPush after
	 * it, so each callback sees the stack in the matching state. Setting the front-changed flag
	 * keeps needsRedraw true until the next getScreenMatrix, and clearing events last drops input
	 * queued for the previous window.
	 */
	public void windowPush(CTermWindow aWindow, boolean aClearEvents) throws Exception{
		if (traceOn()) traceBeginStep("Push window - Id=" + aWindow.getWindowId());
		CTermWindow wTopWin = windowPeek();
		if (wTopWin != null) wTopWin.onFocusOutPush();
		
		if (traceOn()) aWindow.toTrace(0);
		pWindowsStack.push(aWindow);
		pFrontWindowChanged = true;
		aWindow.onFocusInPush();
		if (traceOn()) windowTraceStack();
		if (aClearEvents) getCtx().getEventsMgr().clearEvents();
		if (traceOn()) traceEndStep();
	}
	
	
    /**
     * Searches from the bottom (index 0) upward and pops the first window whose id matches, which
     * need not be the top one. Returns the new top window, or null when the id is absent or the
     * stack becomes empty.
     */
    public CTermWindow windowPop(String aId) throws Exception {
        int wIdx = -1;
        for (int i = 0; i < this.pWindowsStack.size() && wIdx == -1 ; i++) {            
            if (this.windowGet(i).getWindowId().equals(aId) )  wIdx = i;
        }
        
        if (wIdx != -1) return windowPop(wIdx);
        
        if (traceOn()) traceWrite("Can't remove window - Id=" + aId + " - Not found into window stack");
        return null;
    }
	
	/**
	 * On an empty stack the index is -1, which is out of range, so nothing is removed and null is
	 * returned.
	 */
	public CTermWindow windowPop() throws Exception{
		return windowPop(pWindowsStack.size()-1);
	}
	
	/** Remove window at the specified index and return the new top window */
	public CTermWindow windowPop(int aIndex) throws Exception{
		// Out-of-range indexes remove nothing and yield null. Removing the window at pIxLevel0
		// forgets the level 0 position, which changes how x3WindowGetStackIdx maps IST indexes.
		// The removed window gets onFocusOutPop only after it has left the stack.
		if (traceOn()) traceBeginStep("Pop window -Idx=" + aIndex);
		CTermWindow wWin = null;
		if (aIndex >= 0 && aIndex < pWindowsStack.size()) {
		    wWin = pWindowsStack.remove(aIndex);
		    pFrontWindowChanged = true;
		        
		    // X3 window position changed 
		    if (this.pIxLevel0 >= 0 && aIndex == this.pIxLevel0) this.pIxLevel0 = -1;
		    
            if (wWin != null) {
                if (traceOn()) traceWrite("Removed window Id=" + wWin.getWindowId());
                wWin.onFocusOutPop();
            }
            
            if (traceOn()) windowTraceStack();
            // Emptying the stack ends the session: a session stop event with the user goodbye
            // message is queued and null is returned even though the pop succeeded.
            if (pWindowsStack.size() == 0){
                // Close Session
                if (traceOn()) traceWrite("Window stack empty --> Close session");
                getCtx().getEventsMgr().pushSessionStopEvent(getResources().getUserMsg("sess.closeuser")); // Goodbye
                wWin = null;
            } else {
                // Top stack
                wWin = pWindowsStack.peek();
                
            }
		} else {
			if (traceOn()) traceWrite("Stack window is empty");
		}
		// This runs even when nothing was removed, so a pending language change also reloads the
		// current top window; the reloaded window is the one returned.
		topWindowCheckUserLang();
		// Peeked again because the language check may have swapped the top window for a freshly
		// loaded instance.
		if (wWin != null) wWin = windowPeek();
		if (traceOn()) traceEndStep();
		return wWin;
	}

	/**
	 * A local top window whose DOM language differs from the user language is replaced by a fresh
	 * load of the same id. The stale one is popped directly, so it gets no onFocusOutPop, while
	 * the new push fires onFocusOutPush on the window beneath, marks the front changed and clears
	 * pending events.
	 */
	protected void topWindowCheckUserLang() throws Exception {
		// Check language
		CTermWindow wWin = windowPeek();
		if (wWin != null && wWin.isLocal() && !wWin.getWindowDom().getLang().equals(getUserLanguage())) {
			if (traceOn()) {
				traceWrite("User language has changed - Reload top local window Id=" + wWin.getWindowId());
				traceBeginStep("Reload local window " + wWin.getWindowId());
			}
			pWindowsStack.pop();
			windowLocalPush(wWin.getWindowId());
			if (traceOn()) traceEndStep();
		}
	}
	
	/**
	 * Returns null instead of throwing on an empty stack, so callers test the result for null.
	 */
	public CTermWindow windowPeek(){
		if (pWindowsStack != null){
			if (!pWindowsStack.empty())return pWindowsStack.peek();
		}
		return null;
	}

	/**
	 * Index 0 is the bottom of the stack; out-of-range indexes give null rather than an exception.
	 */
	public CTermWindow windowGet(int aIdx) throws Exception{
		if (aIdx < pWindowsStack.size() && aIdx >= 0){
			return pWindowsStack.get(aIdx);
		}
		return null;
	}

	/** convert index form X3 (index 0 is local dm, index 1 local function) to index 0 local
	 * return current index on virtual stack windows;
	 */
	protected int x3WindowGetStackIdx(int aStructIdx) {
		// Any positive pIxLevel0 keeps the index as it is; otherwise the base offset is removed.
		// Example: index 4 maps to 4 after level 0 focus and to 3 before it.
		return this.pIxLevel0 > 0 ? aStructIdx : aStructIdx- X3WIN_BASE_INDEX;
	}
	
	/** return offset index from X3 top level */
	public int x3WindowGetIdx(CTermWindow aWin) {
	    // Counts only X3 windows from the bottom, skipping local ones, and adds the base offset
	    // for the match. Example: stack [local, X3 A, local, X3 B] gives 3 for B. When aWin is not
	    // on the stack as an X3 window, the plain X3 count is returned without the offset, 2 in
	    // that example.
	    int wIdx = 0;
	    int wMax = this.pWindowsStack.size();
	    for (int i = 0 ; i < wMax ; i++) {
	        CTermWindow wWin = this.pWindowsStack.get(i);
	        if (wWin.isX3()) {
	            wIdx++;
	            if (wWin == aWin) return  wIdx + X3WIN_BASE_INDEX;   
	        }
	    }
	    return wIdx;
	}
	
	public CTermWindow windowGet(String aId, boolean aFail) throws Exception{
	    // Scans from the bottom and keeps the first window with a matching id; with aFail set a
	    // miss throws a logical exception, otherwise it yields null.
	    CTermWindow wResult = null;
        for (int i = 0; i < this.pWindowsStack.size() && wResult == null; i++) {            
            if (this.windowGet(i).getWindowId().equals(aId) )  wResult = this.windowGet(i);
        }
        
        if (wResult == null && aFail) throw new CTermLogicalException(this, "No window found with id=" + aId);
        
        return wResult;
	}
	

	public void windowCloseAll(){
		// Drops every standard and modal window without focus callbacks and without the session
		// stop event that windowPop queues on an empty stack.
		if (traceOn()) traceWrite("Close all windows");
		pWindowsStack.removeAllElements();
		
        if (traceOn()) traceWrite("Close all modals");
		pWinModalList.removeAllElements();
		
	}
	
	private void windowTraceStack(){
		// Lists the stack from bottom to top; the last index is the current window.
		if (traceOn()){
			int wSz = pWindowsStack.size();
			traceWrite("Window stack size=" + wSz + " - Current index=" + (wSz -1));
			for (int i = 0; i< wSz; i++){
				traceWrite("[" + i + "] " + pWindowsStack.get(i).getNAM());
			}
		}
	}
	
	public boolean windowIsCurrent(String aId){
		// False on an empty stack; otherwise compares the top window id with equals.
		return windowPeek() != null && windowPeek().getWindowId().equals(aId);
	}
	
	public int windowStackSize(){
		return pWindowsStack.size();
	}

	/** return true if event has been processed */
	public boolean processEvent(CTermEventWin aEvent) throws Exception{
		// Each event kind goes to one handler; generic events go to the top modal whenever one
		// exists, so modal boxes take all input until closed. The splash modal is popped after
		// opening or closing local windows, X3 replies and close-modal events; for open-modal it
		// stays only when the new modal is itself a splash, and generic events leave it in place.
		if (traceOn()) traceBeginStep("Process event - Window manager [" + aEvent.getIdLabel() + "]");
		boolean wProcessed = false;
		boolean wCloseSplash = true;
		
		if (aEvent.isOpenLocalWindow()){
			wProcessed = processOpenLocalWin(aEvent);
		} else if (aEvent.isCloseLocalWindow()) {
			wProcessed = processCloseLocalWin(aEvent);
		} else if (aEvent.isX3Reply()) {
			wProcessed = processX3Reply(aEvent);
		} else if (aEvent.isOpenModal()) {
			wProcessed = processOpenModal(aEvent);
			wCloseSplash = !hasSplashWindow();		// close splash
		} else if (aEvent.isCloseModal()) {
			wProcessed = processCloseModal(aEvent);
		} else {
			wCloseSplash = false;	
			if (hasModalWindow()) {
				wProcessed = processModalWindow(aEvent);
			} else {
				wProcessed = processWindow(aEvent);
			}
		}	
		if (hasSplashWindow() && wCloseSplash) this.popModalWindow();
		
		if (!wProcessed && traceOn()) traceWrite("Unprocessed event");
		if (traceOn()) traceEndStep();
		return wProcessed;
	}
	
	
	/** Send event to top modal window */
	private boolean processModalWindow(CTermEventWin aEvent) throws Exception {
		if (traceOn()) traceBeginStep("Process message box");

		// The event counts as processed whatever the modal does with it, so it never falls through
		// to the standard windows.
		this.peekModalWindow().processEvent(aEvent);
		
		if (traceOn()) traceEndStep();
        return true;
	}

	/** Route event to the profile window for profile title events,
	 * otherwise to the top window */
	private boolean processWindow(CTermEventWin aEvent) throws Exception {
        boolean wProcessed = false;
        CTermWindow wWin = null;
        
		// Profile title events go to the window with id PROFILE even when other windows sit above
		// it; a missing PROFILE window leaves the event unprocessed.
		if (aEvent.isX3SetProfileTitle()) {
			// set title is for profile window and not for top window
			wWin = this.windowGet("PROFILE", false);
		} else {
		    wWin = windowPeek();
		}
		if (wWin != null) {
			wProcessed = wWin.processEvent(aEvent);
			if (wProcessed && traceOn()) traceWrite("Event processed by window");
		}
		return wProcessed;
	}


	private boolean processOpenLocalWin(CTermEventWin aEvent) throws Exception {
		// Returns true in every branch, including the aborted ones, so a duplicate or null open
		// request is swallowed rather than reported as unprocessed.
		boolean wProcessed = true;
		String wWinId = aEvent.getFirstParamStr();
		if (traceOn()) traceBeginStep("Event - Open local window");
		if (wWinId == null){
			if (traceOn()) traceWrite("Null window ID - Abort");
		} else if (windowGet(wWinId, false) != null){
			if (traceOn()) traceWrite("Local window already opened - Abort");
		} else if (wWinId.equals("_TABFORM")) {
		    // Default tab form open
		    CTermWindow wCurWin = windowPeek();
		    // The _TABFORM request opens a tab form only when the focused object of the top window
		    // is a block table holding data lines; otherwise nothing is pushed.
		    if (wCurWin != null && wCurWin.getFocusObject() != null && wCurWin.getFocusObject().isBlockTable()) {
		        CTermWinBlockTab wBlock = (CTermWinBlockTab)  wCurWin.getFocusObject();
		        if (wBlock.hasDataLines()){
		            CTermWindow wWin = CTermWindowLocalTabForm.newWindowTabForm(this, wBlock);
		            if (wWin != null) windowPush(wWin, true);
		        }
		    }
		} else {
			// Parameter 1 says whether to clear pending events and parameter 2 whether the new
			// window needs a redraw; each defaults to true when absent.
			Object wParam = aEvent.getParam(1) ;
			boolean wClearEvents = wParam == null ? true : (Boolean) wParam;
			wParam = aEvent.getParam(2) ;
			boolean wNeedsRedraw = wParam == null ? true : (Boolean) wParam;
			windowLocalPush(wWinId, wClearEvents).setRedraw(wNeedsRedraw);
		}
		if (traceOn()) traceEndStep();
		return wProcessed;
	}

	private boolean processCloseLocalWin(CTermEventWin aEvent) throws Exception {
		boolean wProcessed = true;
		if (traceOn()) traceBeginStep("Event - Close local window");
		// A null id closes the top window.
		processCloseWindow(null);
		if (traceOn()) traceEndStep();
		return wProcessed;
	}
	
	/** Find and close window */
	private void processCloseWindow(String aIdToClose) throws Exception{
        // A null id means the top window; otherwise the first window with that id counted from the
        // bottom, which may sit below the top.
        CTermWindow wWinToClose = aIdToClose == null ? windowPeek() : this.windowGet(aIdToClose, false);
        
        if (wWinToClose != null){
            if (traceOn()) traceBeginStep("Close window - Id=" + wWinToClose.getWindowId());
            
            // The X3 client is closed before the profile window leaves the stack.
            if (wWinToClose.isX3Profile()){
                if (traceOn()) traceBeginStep("X3 profile window -> Close X3 client");
                getCtx().getX3Manager().adxCliClose();
                if (traceOn()) traceEndStep();
            }
            
            // After the pop the new top window receives onFocusInPop and is marked for redraw;
            // when the pop emptied the stack a session stop event has already been queued instead.
            CTermWindow wTopWin = aIdToClose == null ? windowPop() : windowPop(aIdToClose);
            if (wTopWin != null){
                // Notify new front window
                if (traceOn()) traceBeginStep("Set front window - " + wTopWin.getWindowId());
                wTopWin.onFocusInPop();
                wTopWin.setRedraw(true);
                if (traceOn()) traceEndStep();
            } else {
                // No more window
            	if (traceOn()) traceWrite("Window already closed");
            }
            if (traceOn()) traceEndStep();
        } else if (traceOn()) traceWrite("Can't close window - Not found - Id=" + (aIdToClose == null ? "NULL" : aIdToClose));
	}

	// Process adxwsvr events (reply from web server)

	private boolean processX3Reply(CTermEventWin aEvent) throws Exception {
		boolean wProcessed = true;
		if (traceOn()) traceBeginStep("Event - process X3 reply");
		// The reply object travels as the event's first parameter.
		CTermX3ReplyIxvodex wReply = (CTermX3ReplyIxvodex) aEvent.getFirstParam();
		// Starts from the reply's own status and is forced to false when processing throws.
		boolean wReplyOk = wReply != null && wReply.isOk();
		try {
			wReply.process();
		} catch (Exception e){
			wReplyOk = false;
            // The handler may close windows and push message boxes; the exception is rethrown here
            // afterwards, also for logical errors that processX3ReplyException itself does not
            // rethrow.
            this.processX3ReplyException(e);
			throw e;
        } finally {
			// Reports the outcome to whichever window is on top after processing, which can differ
			// from the caller's window because the reply or the error handling may push or close
			// windows.
			CTermWindow wTopWin = windowPeek();
			if (wTopWin != null) wTopWin.x3EndX3Call(wReplyOk);
		}
		if (traceOn()) traceEndStep();
		return wProcessed;
	}
	
	/** Process X3 reply exception */
	
	public void processX3ReplyException(Exception aExcep) throws Exception{
	    if (traceOn()) traceBeginStep("doReplyException");
	    
	    // An exception without a message falls back to its stack trace text, so the message box
	    // shows that instead.
	    String wMsg = aExcep.getMessage();
	    if (wMsg == null || wMsg.length() ==0) wMsg = CXStringUtils.getExceptionStack(aExcep);
	    boolean wIsLogicalError =  aExcep instanceof CTermLogicalException;
	    int wNbClosedWin = 0 ;
	    getLog().logErr(this, "Error processing X3 reply", aExcep);
		
	    // Close X3 windows unless the error is logical and the configuration
	    // says logical errors don't close windows
	    CTermWindow wTopWin = windowPeek();
	    // With logical errors configured not to close windows, only an activity log entry is
	    // written and the stack is left as it is.
	    if ( (wIsLogicalError) && ( ! getCtx().getConfig().isLogicalCloseWindows() ) ) {
	    	// trace error but not close
	    	getCtx().getSessTerminal().logActErr("processX3ReplyException", String.format("error raise flag logical.warning is 'on' , don't close window %s", wTopWin), null);
	    }
	    else {
	    	// Close X3 windows before display message box (only the top one for a logical error)
	    	while ( wTopWin != null &&  (wTopWin.isX3() || wTopWin.isX3Profile()) &&
	    			((wIsLogicalError && wNbClosedWin == 0) || (! wIsLogicalError)) ){
	            // Closes X3 or profile windows from the top down, stopping at the first other
	            // window or an empty stack; a logical error closes at most one. Example: stack
	            // [local, PROFILE, X3 A, X3 B] loses B, A and PROFILE for a non-logical error but
	            // only B for a logical one.
	            wNbClosedWin ++;
	            this.getCtx().getActivityLog().logError(this, "processX3ReplyException",  String.format("closeWindow %s", wTopWin));
	            processCloseWindow(null);
	            wTopWin = windowPeek();
	        }
	    }
	    
	    // Display local message box
	    this.x3ReplyDisplayMsgBox("Java Exception", wMsg);
	    
	    // Non logical error : display close client box and rethrow
	    if (!wIsLogicalError) {
	    	// Non-logical errors also push the close-client box above the exception box, then
	    	// rethrow to the caller.
	    	getCtx().getSessTerminal().logActErr("processX3ReplyException", "close X3 Session On Error", null);
	    	this.x3ReplyDisplayCloseClient();
	    	throw aExcep;
	    }
	    if (traceOn()) traceEndStep();
	    
	}

	private boolean processOpenModal(CTermEventWin aEvent) throws Exception{
		boolean wProcessed = true;
		if (traceOn()) traceBeginStep("Event - process open modal window");

		// The modal arrives ready-made as the event's first parameter; pushing it replaces any
		// splash box on top.
		pushModalWindow( (CTermWindowModal) aEvent.getFirstParam());
		
		if (traceOn()) traceEndStep();
		return wProcessed;
		
	}
	
	
	/** Send screen to socket 
	 * @throws Exception */
	public void sendScreen() throws Exception {
		// Serialises the front screen (top modal, else top window, else a blank matrix) and writes
		// it whole to the connection; building the matrix also clears the front-changed flag.
		if (traceOn()) traceBeginStep("SendScreen");
		CTermScrnMatrix wScreenMatrix = getScreenMatrix();
		if (wScreenMatrix != null) {
		    CTermConnManager wCnx  = getCtx().getConnectionMgr();
		    if (wCnx != null) {
		        wCnx.sendString(wScreenMatrix.toString());
		    } else if (traceOn()) traceWrite("No connexion manager");
		} else if (traceOn()) traceWrite("No screen matrix found");
		if (traceOn()) traceEndStep();
	}
	
	/** Send echo of the focused field to socket 
	 * @throws Exception */
	public void sendScreen(String aEchoReply) throws Exception {
		// Redraws only the focused field of the top window instead of the whole screen; a null
		// echo sends nothing. The top window's focus object is cast to a field, so it must be one.
		if(aEchoReply != null) {
			// Get focus field
			CTermWinField wFieldFocus = (CTermWinField)  windowPeek().getFocusObject();
			// AFL is the display width; the echo length only chooses the branch below, while the
			// drawn text comes from the field value.
			int displaySize = wFieldFocus.getAFL();
			int wValueEchoLength = wFieldFocus.getValue().length() + aEchoReply.length();
			
			String wFieldValue = wFieldFocus.getValue();
			//send String to socket 
			CTermConnManager wCnx  = this.getCtx().getConnectionMgr();
			if (wCnx != null) {
				if (traceOn()) traceWrite("send Echo Reply [" + aEchoReply + "]");
				
				// Set cursor at beginning of field
				CTermScrnOutputBuffer wOutputBuff = new CTermScrnOutputBuffer();
				wOutputBuff.appendPosCursor(windowPeek().getCursLine(), wFieldFocus.getFirstCursorPos());		
				String bufferToSend = wOutputBuff.toString();
				
				// When value plus echo reaches the display width, only the visible tail from
				// getFirstCharIdx is drawn, masked with one star per character for passwords,
				// followed by a dot if that tail is shorter than SZ, and the cursor goes one
				// column before the offset position.
				if (wValueEchoLength >= displaySize) {
					// display condensed last characters....
					String wValueSend = wFieldValue.substring(wFieldFocus.getFirstCharIdx()) ;
					
					// If password, show stars 
					if(! wFieldFocus.isPassword()) bufferToSend += wValueSend ;
					else bufferToSend += wValueSend.replaceAll(".", "\\*") ; 
					
					// Show point last if not filled
					if(wValueSend.length() < wFieldFocus.getSZ()) bufferToSend +="."; 
					
					// Set cursor at cursor position in field
					wOutputBuff = new CTermScrnOutputBuffer();
					wOutputBuff.appendPosCursor(windowPeek().getCursLine(),wFieldFocus.getFirstCursorPos()+ wFieldFocus.getCursorOffset() - 1);
					bufferToSend += wOutputBuff.toString();
				}
				else {
					//Must output full field......
					int deltaEmpty = displaySize - wFieldValue.length() ;
					// Builds deltaEmpty dots. This branch needs value plus echo below the width,
					// so deltaEmpty is at least one: width 10 and value abc give seven dots after
					// abc.
					String endField = new String(new char[deltaEmpty]).replace("\0", ".");
					
					// Plain fields show the value followed by the dots; password fields show one
					// star per value character followed by the dots.
					if(! wFieldFocus.isPassword()) {			
						// send value.EchoReply
						if (aEchoReply.isEmpty()) {
							bufferToSend += wFieldValue + endField;  
						} else {
							// send value.EchoReply 
							bufferToSend += wFieldValue + endField; 
						}					
					}
					else {
						if (aEchoReply.isEmpty()) { 
							// send password mask *******.     
							bufferToSend += wFieldValue.replaceAll(".", "\\*") + endField;
						} else {
							// send password mask *******    
							bufferToSend += wFieldValue.replaceAll(".", "\\*") + endField;
						}
					}
					
					// The cursor goes to the offset position within the field, one column further
					// than in the overflow case.
					wOutputBuff = new CTermScrnOutputBuffer();
					wOutputBuff.appendPosCursor(windowPeek().getCursLine(), wFieldFocus.getFirstCursorPos()+ wFieldFocus.getCursorOffset());
					bufferToSend += wOutputBuff.toString(); 
				}
				
				// Cursor move, field text and final cursor move go out as one string.
				wCnx.sendString(bufferToSend);
			}
		}
	}
	
	/** send Modal Box screen */
	public void sendScreen(CTermWindowModal aModal) throws Exception{
		// Pushes the box as the top modal and sends the full screen, which is then drawn from that
		// modal.
		if(aModal != null) {
			//send Modal Box screen to socket 
			if (traceOn()) traceWrite("send Modal [" + aModal.getTitle() + "]");
			pushModalWindow(aModal);
			sendScreen();
		}
	}
		
	
	/** Close modal window */
    public boolean processCloseModal(CTermEventWin aEvent) throws Exception {
        // Pops only the top modal; if a splash box lies beneath it, processEvent removes that one
        // too.
        boolean wProcessed = true;
        if (traceOn()) traceBeginStep("Event - process close modal window");
        popModalWindow();
        if (traceOn()) traceEndStep();
        return wProcessed;
    }
    
	/** Close all windows and release resources */
	public void close(){
		// Clears the standard stack, then clearReferences empties the modal stack as well.
		if (traceOn()) traceBeginStep("Close window manager");
		if (pWindowsStack != null) pWindowsStack.clear();
		if (traceOn()) traceEndStep();
		clearReferences();
	}

	public void x3ReplyProcessOpen(CTermWinDom aDom) throws Exception {
		// X3 windows are pushed as non-local, clear pending events and are marked for redraw.
		assertNotNull(aDom);
		if (traceOn()) traceBeginStep("Open X3 window - Id=" + aDom.getWindowId());
		windowPush(aDom, true, false).setRedraw( true);
		if (traceOn()) traceEndStep();
	}

	public void x3ReplyProcessClose(String aId) throws Exception {
		assertNotNull(aId);
		if (traceOn()) traceBeginStep("Close X3 window - Id=" + aId);
		// Closes by id, so an X3 window below the top can be removed; the window on top afterwards
		// gets focus and redraw.
		processCloseWindow(aId);
		if (traceOn()) traceEndStep();
	}
	
	/** Send adapi message box to client 
	 * The use of a window modal allow to register event
	 */
	
	public void x3ReplyDisplayMsgBox(CAdapiMessage aAdapiMsg) throws Exception{
		if (traceOn()) traceWrite("x3ReplyDisplayMsgBox [" + aAdapiMsg.getTypeInString() + "]");
		// Web server messages are only traced; any other message needs a current window as parent
		// for the X3 box, or a logical exception is thrown.
		if (! aAdapiMsg.isWebServerMessage()) {
			// Send message box to client
			CTermWindowModal wModal = null;
			if (this.windowPeek() == null) throw new CTermLogicalException(this, "Can't Display X3 MsgBox - No current window");
			wModal = new CTermWindowMsgBoxX3(this.windowPeek(), aAdapiMsg);
			wModal.setMessage(aAdapiMsg.getMess());
			pushModalWindow(wModal);
		} else if (traceOn()) {
			traceWrite("Logical Error - Not displayed");
			traceWrite(aAdapiMsg.getMess());
		}
	}
	
	/** Display local message box (e.g. Java exception) */
	public void x3ReplyDisplayMsgBox(String aTitle, String aMessage) throws Exception{
		// The box takes the current top window as parent, which is null when the stack is empty.
		CTermWindowModal wModal = new CTermWindowMsgBoxLocal(this.windowPeek(), aTitle);
		wModal.setMessage(aMessage);
		pushModalWindow(wModal);
	}

	/** Display close client message box */
	public void x3ReplyDisplayCloseClient() throws Exception{
		// In processX3ReplyException this box is pushed after the exception box, so it is shown
		// first and the exception box surfaces once it is closed.
		CTermWindowModal wModal = new CTermWindowMsgBoxCloseClient(this.windowPeek());
		pushModalWindow(wModal);
	}

	
	/** Process focus and return WinObject from IST
	 * @param aAdapiEnt */
	public CTermWinObject x3ReplyProcessFocus(CStructIst aIst, CAdapiEntity aAdapiEnt) throws Exception{
		// Win values above 1 address X3 windows through x3WindowPeek and pass focus handling to
		// that window; 1 means the level 0 profile window; anything lower yields null.
		int wWinIdx = aIst.getWin();
		int wScreen = aIst.getScreenZeroBase() ;
		int wBloc = aIst.getBlocZeroBase();
		int wField = aIst.getFieldZeroBase();
		if (traceOn()) traceWrite("Focus on - WinIdx=" + wWinIdx + " - ScreenIdx=" + wScreen + " - BlocIdx=" + wBloc + " - FieldIdx=" + wField);
		CTermWinObject wResult = null;

		// A missing or non-X3 window at the mapped index is a logical error.
		if ( aIst.getWin() > 1) {
			// Other window
			CTermWindowX3 wWinObj = x3WindowPeek(aIst);
			if (wWinObj == null) throw new CTermLogicalException(this, "No window found with index=" + wWinIdx);
			if (traceOn()) traceWrite("X3 window found - Name=" + wWinObj.getNAM());
			wResult = wWinObj.x3ReplyProcessFocus(aIst, aAdapiEnt);
			if (wResult == null && traceOn()) traceWrite("No object focus found - WinIdx=" + wWinIdx + " - ScreenIdx=" + wScreen + " - BlocIdx=" + wBloc + " - FieldIdx=" + wField);
		} else if (wWinIdx == 1){
			// level 0
			this.pIxLevel0 = wWinIdx + X3WIN_BASE_INDEX ; 
			// In X3 log and standard function has the same index
			String wFuncID = "PROFILE";
			// pIxLevel0 has just been set to 2, so from now on x3WindowGetStackIdx stops
			// subtracting the base offset. The PROFILE local window is opened when absent, and its
			// focus object is returned in both cases.
			if (traceOn()) traceBeginStep("Focus on level 0 window - Local window " + wFuncID) ;
			CTermWindow wWinFunc = this.windowGet(wFuncID, false);
			if (wWinFunc == null) {
			    traceWrite(wFuncID + " window not found");
			    wWinFunc =  windowLocalPush(wFuncID);
			} else if (traceOn()) traceWrite(wFuncID + " window exists - Unprocessed");
			wResult = wWinFunc.getFocusObject();
			if (traceOn()) traceEndStep();
		}
		return wResult;
	}


	/** Return X3 window at the IST window index or null if not an X3 window */ 
    public CTermWindowX3 x3WindowPeek(CStructIst aIst) throws Exception {
        // X3WIN_BASE_INDEX is added here and removed again by x3WindowGetStackIdx unless level 0 is
        // set.
        int idx = this.x3WindowGetStackIdx( aIst.getWin() + X3WIN_BASE_INDEX);
        // Example: IST win 3 reads stack index 3 before level 0 focus and 4 after it; a local
        // window at that index gives null.
        CTermWindow wResult = windowGet( idx);
        if (wResult != null && wResult.isX3()) return (CTermWindowX3) wResult;
        return null;
    }
    
    /** Return X3 window if Ok or thrown exception */
    public CTermWindowX3  x3WindowPeek(CAdapiEntity aEntity, boolean aFail) throws Exception{
        CTermWindowX3 wWin = null;
        // A null entity gives null, or with aFail set the exception with ?? as id.
        if (aEntity != null) wWin = this.x3WindowPeek(aEntity.getAdxIst());
        if (wWin == null && aFail) throw new CTermLogicalException(this, "No X3 window found - ID=" + (aEntity == null ? "??" : aEntity.getId()));
        return wWin;
    }

    /** Return the X3 window at top position of windows stack 
     * If stack is empty or top window is not an X3 window, returns null
     * */
    public CTermWindowX3 x3WindowPeek(){
        CTermWindow wResult = windowPeek();
        if (wResult != null && wResult.isX3()){
            return (CTermWindowX3) wResult;
        }
        return null;
    }

    /** Activity : begin X3 call */
    public void x3BeginX3Call(int aActionId){
		// Tells the top window an X3 call starts; failures are traced and swallowed, and an X3
		// window then has its reply wait reset.
		CTermWindow wWin = windowPeek();
		if (wWin != null){
			try {
				wWin.x3BeginX3Call(aActionId);
			} catch (Exception e) {
				if (wWin.isX3()) ((CTermWindowX3) wWin).x3ReplyWaitReset();
				if (traceOn()) traceWrite("x3BeginX3Call", e);
			}
		}
	}

	public boolean hasStandardWindow(){
	    // Same test as the private hasWindow, exposed publicly.
	    return ! pWindowsStack.empty();
	}
	
	private boolean hasModalWindow(){
		return ! pWinModalList.empty();
	}
	
	private boolean hasSplashWindow(){
		// Only the top modal is checked, so a splash box under another modal does not count.
		return hasModalWindow() && this.peekModalWindow().isSplash();
	}
	
	private CTermWindowModal peekModalWindow(){
		if (hasModalWindow()) return pWinModalList.peek();
		return null;
	}

	/** Local message box from resources */
	public void pushMsgBoxLocal(String aTitleRsrcID, String aMsgRsrcID) throws Exception{
		  pushMsgBoxLocal( aTitleRsrcID, aMsgRsrcID, null, null);
	}

	/** Local message box from resources */
	public void pushMsgBoxLocal(String aTitleRsrcID, String aMsgRsrcID, String aP1) throws Exception{
		  pushMsgBoxLocal( aTitleRsrcID, aMsgRsrcID, aP1, null);
	}
	
	public void pushMsgBoxLocal(String aTitleRsrcID, String aMsgRsrcID, String aP1, String aP2) throws Exception{
		String wTitle = null; 
		// A missing title id gives an empty title and a missing message id gives a fixed
		// placeholder text; aP1 and aP2 fill the message resource.
		if (aTitleRsrcID != null && aTitleRsrcID.length() != 0) wTitle = getResources().getUserMsg(aTitleRsrcID);
		else wTitle = "";
		
		CTermWindowMsgBoxLocal wModal = new CTermWindowMsgBoxLocal(this.windowPeek(), wTitle);
		String wMsg = null;
		if (aMsgRsrcID != null && aMsgRsrcID.length() != 0) wMsg = getResources().getUserMsg(aMsgRsrcID, aP1, aP2);
		else wMsg = "No message found\r\nEmpty resource";
		wModal.setMessage(wMsg);
		pushModalWindow(wModal);
	}
	
	
	public void pushMsgBoxReconnected() throws Exception {
	    // Skips the push when a reconnect box is already the top modal, so repeated reconnects do
	    // not stack boxes; with no window the manager itself becomes the box parent.
	    if (this.peekModalWindow() == null || ! this.peekModalWindow().isReconnectMsgBox()){
	        this.pushModalWindow(windowPeek() == null ? new CTermWindowMsgBoxRecnx(this) : new CTermWindowMsgBoxRecnx(this.windowPeek()));
	    }
	}
	
	public void pushMsgBoxLocalTest(String aTitle, String aMsg) throws Exception{
		CTermWindowModal wModal = new CTermWindowMsgBoxLocal(this.windowPeek(), aTitle);
		wModal.setMessage(aMsg == null ? "No message" : aMsg);
		pushModalWindow(wModal);
	}
    
	public void pushModalWindow(CTermWindowModal aModal) throws Exception{
	    // A splash box on top is removed first, so any other modal replaces it. Marking the front
	    // changed and setting the modal's redraw both make needsRedraw true.
	    this.assertNotNull(aModal);
	    
	    if (hasSplashWindow()) popModalWindow();
		if (traceOn()) traceWrite("pushModal [" + aModal.getTitle() + "]");
		pWinModalList.push(aModal);
		pFrontWindowChanged = true;
		if (traceOn()) {
			traceModalStack();
			windowTraceStack();
		}
		aModal.setRedraw( true);
	}
	
	/** remove message box */
	private void popModalWindow() throws Exception{
		// Popping a modal uncovers the window below, so a local top window is reloaded here when
		// its language no longer matches the user's.
		if (hasModalWindow()) {
			CTermWindowModal wWin = pWinModalList.pop();
			if (traceOn())traceWrite("popModal [" + (wWin != null ? wWin.getTitle() : "NULL") + "]");
			pFrontWindowChanged = true;
			topWindowCheckUserLang();
			if (traceOn()){
				traceModalStack();
				windowTraceStack();
			}
		} else if (traceOn()) {
			traceWrite("popModal - No modal window found");
		}
	}
	
	private void traceModalStack(){
		if (traceOn()){
			int wSz = pWinModalList.size();
			traceWrite("Modal windows stack size=" + wSz);
			for (int i = 0; i< wSz; i++){
				traceWrite("[" + i + "] " + pWinModalList.get(i).getTitle());
			}
		}
	}

	private boolean hasWindow() {
		return ! pWindowsStack.empty();
	}
	
	
	public int getNbScreenCols() throws Exception{
		CTermWindow wWin = windowPeek();
		// Without a window the session default width from configuration applies; getNbScreenLines
		// does the same for height.
		if (wWin == null) return getConfig().getSessionDefNbCols();
		return wWin.getWindNCO();
	}

	public int getNbScreenLines() throws Exception{
		CTermWindow wWin = windowPeek();
		if (wWin == null) return getConfig().getSessionDefNbLines();
		return wWin.getWindNLI();
	}

	public boolean needsRedraw(){
		// False whenever both stacks are empty, even with the flag set; otherwise a push or pop
		// since the last matrix, or a redraw request from the top window or top modal, makes it
		// true.
		return (hasWindow() || hasModalWindow()) && (pFrontWindowChanged
				|| (windowPeek() != null && windowPeek().needsRedraw())
				|| (peekModalWindow() != null && peekModalWindow().needsRedraw())
				);
	}

	public CTermScrnMatrix getScreenMatrix() throws Exception{
		// Reading the matrix counts as drawing, so the front-changed flag is cleared first. The
		// top modal wins over the top window; with neither, a blank matrix of the default size is
		// returned.
		pFrontWindowChanged = false;
		if (hasModalWindow()) return peekModalWindow().getScreenMatrix();
		if (hasWindow()) return windowPeek().getScreenMatrix();
		return new CTermScrnMatrix(this, getNbScreenCols(), getNbScreenLines());
	}	
}
