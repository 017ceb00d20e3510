/*
 * Applies a server reply to the terminal's window stack. doReplyOk runs the base handling, then
 * reconciles popped and pushed windows by id, walks the stacked-window tree to hand data to
 * windows, screens, blocks, rows and fields, sets focus, and refreshes modified buttons even when
 * data or focus handling throws. The session, help, report, file, UI action, status bar, menu and
 * error-message steps only open and close a trace step. The nested processors record exceptions
 * during a traversal, and checkException rethrows them once the walk ends.
 */
package taltalix.x3;

import com.ixvodex.tracecli.ITracer;
import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiButtonsGroup;
import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiDataSrc;
import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiDataSrcLine;
import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiEntity;
import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiEntityTyp;
import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiScreen;
import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiStackedWindow;
import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiStackedWindows;
import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiVariable;
import com.ixvodex.x3.comm.client.ixvodex.adapi.CX3Reply;
import com.ixvodex.x3.comm.client.ixvodex.adapi.client.CAdapiClient;
import com.ixvodex.x3.comm.client.ixvodex.adapi.client.IAdapiClient;
import com.ixvodex.x3.comm.protocol.CStructIst;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import taltalix.common.CTermException;
import taltalix.common.CTermLogicalException;
import taltalix.win.fields.CTermWinGrid;
import taltalix.win.windows.CTermWinBlock;
import taltalix.win.windows.CTermWinBlockX3List;
import taltalix.win.windows.CTermWinBlockX3Tab;
import taltalix.win.windows.CTermWinDom;
import taltalix.win.windows.CTermWinScreen;
import taltalix.win.windows.CTermWindowX3;

public class CTermX3ReplySupervisor extends CTermX3ReplyIxvodex {

	//--------------------------------------------------------------------------
	//--------------------------------------------------------------------------

	private class CTermWinPushPosCpt {
		/**
		 * Counts of pops and pushes seen for one window id in a reply; doWindowPushPop collapses
		 * each of them to 0 or 1.
		 */
		public int nbClose = 0;
		public int nbOpen = 0;
		/**
		 * Entry recorded when the id was first counted; pops are counted before pushes, so when an
		 * id is in both lists the popped entry is kept and its timestamp is the one doWindowPush
		 * uses.
		 */
		public CAdapiStackedWindow window = null;

		//----------------------------------------------------------------------

		public CTermWinPushPosCpt(CAdapiStackedWindow aWin) {
			window = aWin;
		}

		//----------------------------------------------------------------------

		public void addClose() {
			nbClose += 1;
		}

		//----------------------------------------------------------------------

		public void addOpen() {
			nbOpen += 1;
		}

		//----------------------------------------------------------------------

		public String getId() {
			return window.getId();
		}

		//----------------------------------------------------------------------

		public void removeClose() {
			nbClose -= 1;
		}

		//----------------------------------------------------------------------

		public void removeOpen() {
			nbOpen -= 1;
		}

	}

	//--------------------------------------------------------------------------
	//--------------------------------------------------------------------------

	class CX3ReplyButtonsProcessor extends CTermX3ReplyTraverser {

		/**
		 * aValue type is CAdapiButtonsGroup
		 */
		@Override
		public boolean process(Object aValue) throws Exception {
			CAdapiButtonsGroup wGroup = (CAdapiButtonsGroup) aValue;
			boolean wResult = false;

			// Only groups flagged as modified reach the topmost X3 window; unmodified groups are
			// skipped.
			if (wGroup.isModified()) {
				CTermWindowX3 wCurWindow = getWindowMgr().x3WindowPeek();

				if (wCurWindow != null) {
					wCurWindow.x3ReplyProcessButtons(wGroup);
				}
				else if (traceOn()) traceWrite("No current X3 window");
			}
			return wResult;
		}

	}

	//--------------------------------------------------------------------------
	//--------------------------------------------------------------------------

	class CX3ReplyDataProcessor extends CTermX3ReplyTraverser {

		/**
		 * Cursors for the current parent at each level, so a child entity is routed to the last
		 * window, screen or block visited; this relies on each parent arriving before its
		 * children.
		 */
		private CTermWinBlock pCurBlock = null;
		private CTermWinGrid.CTermWinGridRow pCurRow = null;
		private CTermWinScreen pCurScreen = null;
		private CTermWindowX3 pCurWindow = null;

		//----------------------------------------------------------------------

		@Override
		public boolean process(Object aValue) throws Exception {
			assertNotNull(aValue);
			CAdapiEntity wEnt = (CAdapiEntity) aValue;
			CAdapiEntityTyp wType = wEnt.getEntityTyp();

			// Any entity type other than these five throws CTermLogicalException, which the
			// traverser records as the logical kind.
			if (wType == CAdapiEntityTyp.WINDOW) {
				// setCurrentWindow ends data for the previous block, screen and window before the
				// new window takes over.
				setCurrentWindow(getWindowMgr().x3WindowPeek(wEnt,true));
				pCurWindow.x3ReplyProcessData((CAdapiStackedWindow) aValue);
			} else if (wType == CAdapiEntityTyp.SCREEN) {
				// A null screen leaves both pCurScreen and pCurBlock null, because
				// setCurrentScreen clears the block first, so the blocks, rows and fields under it
				// are skipped.
				setCurrentScreen(pCurWindow.getScreen(wEnt));
				if (pCurScreen == null) {
					if (traceOn()) traceWrite("Screen not processed - ID="+wEnt.getId());
				}
				else pCurScreen.x3ReplyProcessData((CAdapiScreen) aValue);
			} else if (wType == CAdapiEntityTyp.BLOC) {
				if (pCurScreen != null) {
					setCurrentBlock(pCurScreen.getBlock(wEnt, true));
					pCurBlock.x3ReplyProcessData((CAdapiDataSrc) aValue);
				}
			} else if (wType == CAdapiEntityTyp.ROW) {
				// Rows only matter in table blocks; the returned row is kept so the FIELD entities
				// that follow land in it.
				if ( (pCurBlock != null) && (pCurBlock.isBlockTable()) )
					pCurRow = ((CTermWinBlockX3Tab) pCurBlock).x3ReplyProcessRow((CAdapiDataSrcLine) aValue);
			} else if (wType == CAdapiEntityTyp.FIELD) {
				// Table fields go into pCurRow, which is null until a row is seen in this block;
				// list blocks take the field directly; fields of other block kinds are ignored.
				if (pCurBlock != null) {
					if (pCurBlock.isBlockTable())
						((CTermWinBlockX3Tab) pCurBlock).x3ReplyProcessField(pCurRow, (CAdapiVariable) aValue);
					else if (pCurBlock.isBlockList())
						((CTermWinBlockX3List) pCurBlock).x3ReplyProcessField((CAdapiVariable) aValue);
				}
			} else throw new CTermLogicalException(null, "unknow Adapi entity type");

			return false;
		}

		//----------------------------------------------------------------------

		public void setCurrentBlock(CTermWinBlock aBlock) throws Exception {
			// Ends the previous block's data before switching, and clears the row so later fields
			// can't land in a row of a different block.
			if (pCurBlock != null) pCurBlock.x3ReplyProcessDataEnd();
			pCurBlock = aBlock;
			pCurRow = null;
		}

		//----------------------------------------------------------------------

		public void setCurrentScreen(CTermWinScreen aScreen) throws Exception {
			// Ends the levels innermost first, block then screen; passing null ends the current
			// block and screen and leaves none selected.
			setCurrentBlock(null);
			if (pCurScreen != null) pCurScreen.x3ReplyProcessDataEnd();
			pCurScreen = aScreen;
		}

		//----------------------------------------------------------------------

		public void setCurrentWindow(CTermWindowX3 aWin) throws Exception {
			// Calling this with null ends the block, screen and window in that order, which
			// doWindowData does after the walk.
			setCurrentScreen(null);
			if (pCurWindow != null) pCurWindow.x3ReplyProcessDataEnd();
			pCurWindow = aWin;
		}

	}

	//--------------------------------------------------------------------------
	//--------------------------------------------------------------------------

	/**
	 * @param aFather
	 * @param aCli
	 * @param aTracer
	 * @param aOrderId
	 */
	public CTermX3ReplySupervisor(CTermX3Manager aFather, CAdapiClient aCli, ITracer aTracer, int aOrderId) {
		this(aFather, new CX3Reply(aTracer, aCli, aOrderId,1));
	}

	//--------------------------------------------------------------------------

	/**
	 * @param aFather
	 * @param aReply
	 */
	public CTermX3ReplySupervisor(CTermX3Manager aFather, CX3Reply aReply) {
		super(aFather,aReply);
	}

	//--------------------------------------------------------------------------

	public void doAdapiErrorMess() throws Exception {
		// Only opens and closes a trace step; no reply data is read.
		if (traceOn()) traceBeginStep("doAdapiErrorMess");
		if (traceOn()) traceEndStep();
	}

	//--------------------------------------------------------------------------

	public void doButtonsModify() throws Exception {
		if (traceOn()) traceBeginStep("doButtonsModify");
		CX3ReplyButtonsProcessor wProcessor = new CX3ReplyButtonsProcessor();

		// Exceptions thrown while processing a group are stored by the processor rather than
		// propagated, so checkException must follow the traversal.
		getX3Reply().getModifiedButtons().traverseChilds(wProcessor);
		//Process Traverser exception
		wProcessor.checkException();

		if (traceOn()) traceEndStep();
	}

	//--------------------------------------------------------------------------

	public void doFileOpen() throws Exception {
		if (traceOn()) traceBeginStep("doOpenFile");
		if (traceOn()) traceEndStep();
	}

	//--------------------------------------------------------------------------

	public void doHelpOpen() throws Exception {
		if (traceOn()) traceBeginStep("doOpenHelp");
		if (traceOn()) traceEndStep();
	}

	//--------------------------------------------------------------------------

	public void doMenusModify() throws Exception {
		if (traceOn()) traceBeginStep("doModifyMenus");
		if (traceOn()) traceEndStep();
	}

	//--------------------------------------------------------------------------

	@Override
	public void doReplyOk() throws Exception {
		if (traceOn()) traceBeginStep("doReplyOk - Supervisor");
		// The base reply handling runs before any window work.
		super.doReplyOk();
		
		// Windows are pushed and popped before data processing, so the data walk finds the windows
		// this reply opens.
		CX3Reply wX3Reply = getX3Reply();
		// The status bar, menu and error-message flags are read from the client, not from the
		// reply.
		IAdapiClient wAdapiCli = getX3Reply().getAdapiClient();

		//Push & Pop windows
		if (	wX3Reply.hasPopedWindow() 	||
				wX3Reply.hasPushedWindow()	) doWindowPushPop();

		//Data processing
		try {
			// doWindowData throws CTermException when the reply has no stacked windows; focus is
			// set only after data has been applied.
			doWindowData();
			if (wX3Reply.hasTargetIst())
				doSetFocus();
		} catch(CTermLogicalException aEx) { throw aEx; } finally {
			// In finally, so modified buttons are still applied when data or focus processing
			// throws.
			if (wX3Reply.hasModifiedButtons()) doButtonsModify();
		}
		

		//Session open
		if (wX3Reply.hasAskOpenSession()) doSessionOpen();

		//HELP Request
		if (wX3Reply.hasAskOpenHelp()) doHelpOpen();

		//Report AND Jobs
		if (wX3Reply.hasReport()) doReportJobs();

		//FILE
		if (wX3Reply.hasAskOpenFile()) doFileOpen();

		//UI Action
		if (wX3Reply.hasAskUiAction()) doUiAction();

		//Status bar
		if (wAdapiCli.hasModifiedStatusBar()) doStatusBarModify();

		//Menus Bar
		if (wAdapiCli.hasModifiedMenus()) doMenusModify();

		//Adapi client error message
		if (wAdapiCli.hasLogicalErrorMess()) doAdapiErrorMess();
		
		if (traceOn()) traceEndStep();
	}

	//--------------------------------------------------------------------------

	public void doReportJobs() throws Exception {
		if (traceOn()) traceBeginStep("doOpenHelp");
		if (traceOn()) traceEndStep();
	}

	//--------------------------------------------------------------------------

	public void doSessionOpen() throws Exception {
		if (traceOn()) traceBeginStep("doOpenSession");
		if (traceOn()) traceEndStep();
	}

	//--------------------------------------------------------------------------

	public void doSetFocus() throws Exception {
		if (traceOn()) traceBeginStep("doSetFocus");
		CStructIst wStruct = getX3Reply().getTargetIst();

		assertNotNull(wStruct);
		traceWrite("Object Id="+wStruct.getAlphanumCodage());
		getWindowMgr().x3ReplyProcessFocus(wStruct, getX3Reply().getTargetEntity());
		if (traceOn()) traceEndStep();		
	}
	
	//--------------------------------------------------------------------------

	public void doStatusBarModify() throws Exception {
		if (traceOn()) traceBeginStep("doModifyStatusBar");
		if (traceOn()) traceEndStep();
	}

	//--------------------------------------------------------------------------

	public void doUiAction() throws Exception {
		if (traceOn()) traceBeginStep("doUiAction");
		if (traceOn()) traceEndStep();
	}

	//--------------------------------------------------------------------------

	/**
	 * aListId Map<String, CTermWinPushPosCpt>
	 */
	public HashMap<String, CTermWinPushPosCpt> doWindowCount(CAdapiStackedWindows aWinLst, boolean aOpen, HashMap<String, CTermWinPushPosCpt> aListId) {
		// Adds one open or close per occurrence of each window id in aWinLst to aListId, or to a
		// new map when aListId is null; a null list leaves the map unchanged. Example: popped [A]
		// then pushed [A, B] gives A close 1 open 1 and B close 0 open 1.
		CAdapiStackedWindow wWin = null;
		String wId = null;
		CTermWinPushPosCpt wCpt = null;

		/** @brief Result list of window ID and counters - HashMap<String, CTermWinPushPosCpt> */
		HashMap<String, CTermWinPushPosCpt> wResult = aListId == null ? new HashMap<String, CTermWinPushPosCpt>() : aListId;

		if (aWinLst != null) {
			for (int i = 0,wMax = aWinLst.size(); i < wMax; i++) {
				wWin = aWinLst.get(i);
				wId = wWin.getId();

				wCpt = wResult.get(wId);

				if (wCpt == null) {
					wCpt = new CTermWinPushPosCpt(wWin);
					wResult.put(wId, wCpt);
				};
				if (aOpen) wCpt.addOpen();
				else wCpt.addClose();
			}
		}
		return wResult;
	}

	//--------------------------------------------------------------------------

	public void doWindowData() throws Exception {
		if (traceOn()) traceBeginStep("doWindowData");

		// A reply without stacked windows is an error here, not an empty update.
		final CAdapiStackedWindows wWinLst = getX3Reply().getStackedWindows();

		if (wWinLst != null) {
			CX3ReplyDataProcessor wDataProcessor = new CX3ReplyDataProcessor();
			// If the traversal failed, checkException throws before the final
			// setCurrentWindow(null), so no end call reaches the last window, screen or block.
			wWinLst.traverseAll(wDataProcessor);
			//Process Traverser exception
			wDataProcessor.checkException();
			//End data processing of the last window, screen and block
			wDataProcessor.setCurrentWindow(null);			
		} else throw new CTermException("no stacked windows in the reply");

		if (traceOn()) traceEndStep();
	}

	//--------------------------------------------------------------------------

	/**
	 * process the pop of the window
	 */
	public void doWindowPop(CAdapiStackedWindow aWin) throws Exception {
		String wWinId = aWin.getId();

		if (traceOn()) traceBeginStep("doWindowPop - Id="+wWinId);
		// Windows are closed by id only.
		getWindowMgr().x3ReplyProcessClose(aWin.getId());					
		if (traceOn()) traceEndStep();
	}
	
	//--------------------------------------------------------------------------

	/**
	 * process the push of the window
	 */
	public void doWindowPush(CAdapiStackedWindow aWin) throws Exception {
		String wTermWinId = aWin.getId();
		long wTimeStampMilliSec = aWin.getTimeStampMilliSec();
		String wX3Lang = getX3CliContext().getX3Language();
		
		if (traceOn()) traceBeginStep(	"doWindowPush - Id="+wTermWinId+
										" TimeStampMilliSec="+wTimeStampMilliSec+
										" Lang="+wX3Lang);

		CTermWinDom wDom = null;
		
		// The two ids _CHOOSE and _SELBOX are built from a local description; every other id is
		// fetched from the manager by id and timestamp.
		if (wTermWinId.equals("_CHOOSE") || wTermWinId.equals("_SELBOX")) wDom = CTermWinDom.getTermWinLocalDom(getCtx(),wTermWinId,wX3Lang);  
		else {
			wDom = CTermWinDom.getWinX3Dom(getX3Manager().getTermWinDom(wTermWinId, wTimeStampMilliSec).getDom(),wTermWinId,wX3Lang);
		}

		getWindowMgr().x3ReplyProcessOpen(wDom);

		if (traceOn()) traceEndStep();
	}

	//--------------------------------------------------------------------------

	/**
	 * process the pop & push of the windows
	 */
	public void doWindowPushPop() throws Exception {
		if (traceOn()) traceBeginStep("doWindowPushPop");

		// Merge Pop and Push win list

		// Count Pop
		HashMap<String,CTermWinPushPosCpt> wListCpt = doWindowCount(getX3Reply().getPopedWindows(),false,null);
		// Count Push
		doWindowCount(getX3Reply().getPushedWindows(),true,wListCpt);
		
		// HashMap iteration order is unspecified, so windows with different ids are popped and
		// pushed in no fixed order.
		Iterator<Map.Entry<String,CTermWinPushPosCpt>> wIt = wListCpt.entrySet().iterator();
		for(;wIt.hasNext();) { 
			Map.Entry<String,CTermWinPushPosCpt> wEnt = wIt.next();
			CTermWinPushPosCpt wCpt = wEnt.getValue();

			if (traceOn()) traceWrite("Before - Window["+wCpt.getId()+"] - NbClose="+wCpt.nbClose+" - NbOpen="+wCpt.nbOpen);
			// More closes than opens gives one close; more opens gives one open; equal nonzero
			// counts reopen an existing _CHOOSE or _SELBOX window and otherwise do nothing.
			// Example: close 2 open 1 becomes close 1 open 0.
			if (wCpt.nbClose > wCpt.nbOpen) {
				wCpt.nbOpen = 0;
				wCpt.nbClose = 1;
			} else if (wCpt.nbClose < wCpt.nbOpen) {
				wCpt.nbOpen = 1;
				wCpt.nbClose = 0;
			} else {
				//Just reset window
				if (wCpt.nbClose != 0) {
					if ("_CHOOSE".equals(wCpt.getId()) || "_SELBOX".equals(wCpt.getId())) {
						if (getWindowMgr().windowGet(wCpt.getId(),false) != null) {
							if (traceOn()) traceWrite("NbOpen=NbClose -> Window["+wCpt.getId()+"] exists -> Close existing and open a new one"); 
							wCpt.nbOpen = 1;
							wCpt.nbClose = 1;
						} else { 
							if (traceOn()) traceWrite("NbOpen=NbClose -> Window["+wCpt.getId()+"] not exists -> Ignore open and close"); 
							wCpt.nbOpen = 0;
							wCpt.nbClose = 0;
						}
					} else {
						wCpt.nbOpen = 0;
						wCpt.nbClose = 0;
						if (traceOn()) traceWrite("NbOpen=NbClose -> Ignore open and close");						
					}			
				}
			}
			if (traceOn()) traceWrite("After - Window["+wCpt.getId()+"] - Close="+(wCpt.nbClose != 0)+" - Open="+(wCpt.nbOpen != 0));
			// The pop runs before the push, so a window that is both closed and reopened is closed
			// first.
			if (wCpt.nbClose != 0) doWindowPop(wCpt.window);
			if (wCpt.nbOpen != 0) doWindowPush(wCpt.window);
		}

		if (traceOn()) traceEndStep();		
	}

	//--------------------------------------------------------------------------

	public CX3Reply getX3Reply() { return (CX3Reply) getIxvodexReply(); }	
}
