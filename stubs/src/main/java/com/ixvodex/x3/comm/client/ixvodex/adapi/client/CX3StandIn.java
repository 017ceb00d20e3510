// Replacement of an outside host that cannot be had here: the X3 server, played in process by this stand-in for one connection.
package com.ixvodex.x3.comm.client.ixvodex.adapi.client;

import com.ixvodex.util.CXDomUtils;
import com.ixvodex.util.CXFileUtf8;
import com.ixvodex.util.CXListUtils;
import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiDataSrc;
import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiDataSrcLine;
import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiEntity;
import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiMessage;
import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiScreen;
import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiStackedWindow;
import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiVariable;
import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiVariableFactory;
import com.ixvodex.x3.comm.client.ixvodex.adapi.CX3Reply;
import com.ixvodex.x3.comm.client.ixvodex.adapi.IAdapiClientCtx;
import com.ixvodex.x3.comm.client.ixvodex.adapi.IAdapiLeftListControler;
import com.ixvodex.x3.comm.protocol.CStructIst;
import com.ixvodex.x3.comm.protocol.CStructIstDatas;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The X3 server of one connection, played in process. It answers from what the user typed and
 * from the X3 published data of the connection's solution and folder, under
 * SOURCE/&lt;SOL&gt;/X3_PUB/&lt;FOLDER&gt;/GEN of the data directory: the window descriptions
 * &lt;LANG&gt;/FENT/&lt;WINDOW&gt;.xml, the profiles &lt;LANG&gt;/PROF/&lt;PROFILE&gt;.xml (their CAP is the
 * profile's title) and the style sheets ALL/STY/&lt;STYLE&gt;.xml, each with the time stamp of its
 * file. Its own data, SOURCE/&lt;SOL&gt;/STANDIN/&lt;FOLDER&gt;.properties, gives:
 * <pre>
 * user.&lt;USER&gt;=&lt;password&gt;,&lt;profile&gt;,&lt;style sheet&gt;
 * function.&lt;FUNCTION&gt;=&lt;window its function opens&gt;
 * question.&lt;WINDOW&gt;=&lt;question (yes/no) asked before the window is validated&gt;
 * autoreply.&lt;WINDOW&gt;=&lt;seconds after which the message of its validation closes by itself&gt;
 * end.&lt;FUNCTION&gt;=&lt;message of the function that ends the X3 session&gt;
 * table.&lt;WINDOW&gt;.&lt;BLOCK&gt;=&lt;data set&gt;,&lt;rows a page&gt;
 * leftlist.&lt;WINDOW&gt;=&lt;data set&gt;,&lt;entries a page&gt;,&lt;milliseconds an entry takes&gt;
 * selection.&lt;WINDOW&gt;.&lt;FIELD&gt;=&lt;data set&gt;
 * voice.&lt;WINDOW&gt;=&lt;voice message sent on validation, {&lt;FIELD&gt;} the field's value&gt;
 * </pre>
 * and its data sets, STANDIN/&lt;FOLDER&gt;/&lt;SET&gt;.txt, the rows of the tables, left lists and
 * selections. Windows are numbered 1 for level 0 (the profile), 2 and up for those of the
 * functions; the fields of a window are those of the list blocks (FRM) of its screens (SCRN), in
 * order, and its table blocks (FRM with COL or a grid GRD). The focus moves among the fields that
 * take it; before the first and after the last of its screen it goes to the buttons group.
 */
class CX3StandIn {

	private static final String STAMP_FORMAT = "yyyyMMddHHmmss";
	/** Zero-based screen index of the buttons group */
	private static final int IDX_GROUP_BTN = 32;
	/** Type of the value of an action that answers a message box, and the answer yes */
	private static final int DATAS_MSGBOX_REPLY = 46;
	private static final int REPLY_YES = 4;
	private static final int ACT_FIELD_NEXT = 1025;
	private static final int ACT_FIELD_PREV = 1055;
	private static final int ACT_SCREEN_VALIDATE = 1028;
	private static final int ACT_CLOSE_WINDOW = 1031;
	private static final int ACT_SETFOCUSFIELD = 1044;
	private static final int ACT_CANCEL_ACTION = 1058;
	private static final int ACT_SELECT = 1026;
	private static final int ACT_SETFOCUSGRID = 1045;
	private static final int ACT_SELECT_LINE = 1052;
	private static final int ACT_SELECT_QUICK = 1069;
	private static final int ACT_PAGE_UP = 1072;
	private static final int ACT_PAGE_DOWN = 1073;
	/** Type of the synchronous message that is a voice message */
	private static final int TYP_VOICE = 25;

	/**
	 * A field of a window, its place and its value.
	 */
	private static class CFld {
		final Element pElmt;
		final int pScreen;
		final int pBloc;
		final int pField;
		final int pState;
		String pValue = "";

		CFld(Element aElmt, int aScreen, int aBloc, int aField) {
			pElmt = aElmt;
			pScreen = aScreen;
			pBloc = aBloc;
			pField = aField;
			pState = aElmt.hasAttribute("MAF") ? CAdapiVariableFactory.modeAffichageToEntityState(Short.parseShort(aElmt.getAttribute("MAF")))
					: CAdapiEntity.STATE_VISIBLE | CAdapiEntity.STATE_EDITABLE;
		}

		boolean takesFocus() {
			return CAdapiEntity.isStateVisible(pState) && (CAdapiEntity.isStateEditable(pState) || CAdapiEntity.isStateDiszo(pState));
		}

		boolean isAt(CStructIst aIst) {
			return aIst.getScreenZeroBase() == pScreen && aIst.getBlocZeroBase() == pBloc && aIst.getFieldZeroBase() == pField;
		}

		/** @return its label: the CAP just before it, else its name. */
		String getLabel() {
			Node wPrev = pElmt.getPreviousSibling();
			while (wPrev != null && wPrev.getNodeType() != Node.ELEMENT_NODE) wPrev = wPrev.getPreviousSibling();
			return (wPrev != null && wPrev.getNodeName().equals("CAP")) ? ((Element) wPrev).getAttribute("CAP") : pElmt.getAttribute("NAM");
		}
	}

	/**
	 * A table block, a focus stop of its window: the rows of a data set, sent a page at a time.
	 */
	private class CTab extends CFld {
		final List<String[]> pRows;
		final int pCols;
		final boolean pNumbered;
		/** Rows of a page, 0 for all */
		final int pPage;
		/** Milliseconds each entry of a left list takes (loaded through the left-list controller), -1 for a table */
		final int pDelay;
		/** Index of the first row of the page sent, and its number of rows */
		int pFirst = 0;
		int pCount = 0;

		/**
		 * @param aSpec "&lt;data set&gt;,&lt;rows of a page&gt;[,&lt;milliseconds per entry of a left list&gt;]", null for no rows
		 * @param aNumbered true when each row starts with its line number
		 */
		CTab(Element aElmt, int aScreen, int aBloc, String aSpec, int aCols, boolean aNumbered) throws Exception {
			super(aElmt, aScreen, aBloc, 0);
			String[] wSpec = (aSpec == null ? "" : aSpec).split(",");
			pRows = wSpec[0].isBlank() ? new ArrayList<String[]>() : dataSet(wSpec[0].trim());
			pPage = wSpec.length > 1 ? Integer.parseInt(wSpec[1].trim()) : 0;
			pDelay = wSpec.length > 2 ? Integer.parseInt(wSpec[2].trim()) : -1;
			pCols = aCols;
			pNumbered = aNumbered;
		}

		/**
		 * Adds to aBloc the rows of the page from row aFirst; a left list's entries go through the
		 * left-list controller, which may stop the loading. A row's line is its rank in the data set;
		 * its number, as the block sizes its number column from the rows it holds, counts from 1 in the page.
		 */
		void page(CAdapiDataSrc aBloc, int aFirst) throws Exception {
			CStructIst wIst = aBloc.getAdxIst();
			IAdapiLeftListControler wCtl = pDelay < 0 ? null : pCli.getLeftListControler();
			pFirst = aFirst;
			pCount = 0;
			if (wCtl != null) wCtl.startLoading(wIst);
			while (pFirst + pCount < pRows.size() && (pPage == 0 || pCount < pPage) && (wCtl == null || wCtl.mustLoadingContinue(wIst))) {
				// The pause of pDelay milliseconds before each left-list entry only imitates
				// loading time, since every row comes from a local data-set file. Between pauses
				// the controller's mustLoadingContinue can stop the loop.
				if (wCtl != null) Thread.sleep(pDelay);
				int wLine = pFirst + pCount + 1;
				String[] wValues = pRows.get(wLine - 1);
				CAdapiDataSrcLine wRow = aBloc.addChild(new CAdapiDataSrcLine(rowIst(wIst, 1, wLine), aBloc, pCount++, 'A'));
				if (pNumbered) wRow.addChild(new CAdapiVariable("", rowIst(wIst, 1, wLine), String.valueOf(pCount), false));
				for (int i = 0; i < pCols; i++) {
					wRow.addChild(new CAdapiVariable("", rowIst(wIst, wRow.getNbVar() + 1, wLine), i < wValues.length ? wValues[i] : "", false));
				}
			}
			if (wCtl != null) wCtl.stopLoading(wIst);
		}

		/**
		 * The next page (aStep 1) or the previous one (-1) in aBloc: the first after the last,
		 * the last before the first.
		 */
		void turn(CAdapiDataSrc aBloc, int aStep) throws Exception {
			int wFirst = aStep > 0 ? pFirst + pCount : pFirst - pPage;
			if (pPage == 0 || wFirst >= pRows.size()) wFirst = 0;
			else if (wFirst < 0) wFirst = pFirst == 0 ? Math.max(pRows.size() - 1, 0) / pPage * pPage : 0;
			page(aBloc, wFirst);
		}

		/**
		 * @return the index of the first row whose columns start with the values typed (case
		 *         ignored, an empty value matches all), -1 for none
		 */
		int find(List<Object> aValues) {
			for (int r = 0; r < pRows.size(); r++) {
				boolean wMatch = true;
				for (int i = 0; i < aValues.size() && wMatch; i++) {
					wMatch = i < pRows.get(r).length && pRows.get(r)[i].toUpperCase().startsWith(((String) aValues.get(i)).toUpperCase());
				}
				if (wMatch) return r;
			}
			return -1;
		}
	}

	/**
	 * A window opened by a function: its description, its fields and the focus.
	 */
	private class CWin {
		final String pId;
		final int pNum;
		final Element pRoot;
		final CAdapiStackedWindow pEntity;
		final ArrayList<CFld> pFields = new ArrayList<CFld>();
		/** Index of the field with the focus, -1 for the buttons group of the screen */
		int pFocus = -1;
		int pScreen = 0;
		boolean pAsking = false;

		/**
		 * Reads the description and builds the window's entities, the fields with their values.
		 */
		CWin(String aId, int aNum) throws Exception {
			CXFileUtf8 wFile = descrFile(pLang + "/FENT", aId);
			pId = aId;
			pNum = aNum;
			pRoot = new CXDomUtils(wFile).getRootElmt();
			pEntity = new CAdapiStackedWindow(aId, ist(0, 0, 0), wFile.lastModified());
			NodeList wScreens = pRoot.getElementsByTagName("SCRN");
			for (int s = 0; s < wScreens.getLength(); s++) {
				Element wScreen = (Element) wScreens.item(s);
				CAdapiScreen wScreenEnt = pEntity.addChild(new CAdapiScreen(wScreen.getAttribute("XD1"), ist(s + 1, 0, 0)));
				List<Element> wBlocs = childs(wScreen, "FRM");
				for (int b = 0; b < wBlocs.size(); b++) {
					Element wBloc = wBlocs.get(b);
					CAdapiDataSrc wBlocEnt = wScreenEnt.addChild(new CAdapiDataSrc(wBloc.getAttribute("XD1"), ist(s + 1, b + 1, 0)));
					if (wBloc.hasAttribute("COL") || CXDomUtils.getFirstChildElmtByTag(wBloc, "GRD") != null) {
						table(wBloc, s, b, wBlocEnt);
						continue;
					}
					List<Element> wFlds = childs(wBloc, "FLD");
					for (int f = 0; f < wFlds.size(); f++) {
						CFld wFld = new CFld(wFlds.get(f), s, b, f);
						pFields.add(wFld);
						wBlocEnt.addChild(variable(wFld));
					}
				}
			}
			focusFirst(-1, 1);
		}

		/**
		 * A window of the stand-in's own, with no description: one screen aScreenId and its block.
		 */
		CWin(String aId, int aNum, String aScreenId) {
			pId = aId;
			pNum = aNum;
			pRoot = null;
			pEntity = new CAdapiStackedWindow(aId, ist(0, 0, 0), 0);
			pEntity.addChild(new CAdapiScreen(aScreenId, ist(1, 0, 0))).addChild(new CAdapiDataSrc(aId, ist(1, 1, 0)));
		}

		/**
		 * A table block: its rows those of its data set (table.&lt;WINDOW&gt;.&lt;BLOCK&gt;), the first page in aBlocEnt.
		 */
		void table(Element aBloc, int aScreen, int aBlocIdx, CAdapiDataSrc aBlocEnt) throws Exception {
			Element wGrid = CXDomUtils.getFirstChildElmtByTag(aBloc, "GRD");
			CTab wTab = new CTab(aBloc, aScreen, aBlocIdx, pData.getProperty("table." + pId + "." + aBloc.getAttribute("XD1")),
					Integer.parseInt((wGrid == null ? aBloc : wGrid).getAttribute("COL")), true);
			pFields.add(wTab);
			wTab.page(aBlocEnt, 0);
		}

		/**
		 * The actions on tables (page up and down), on a field with a selection (its values in
		 * _SELBOX, selection.&lt;WINDOW&gt;.&lt;FIELD&gt;) and the validation of a window that sends a
		 * voice message (voice.&lt;WINDOW&gt;, {&lt;FIELD&gt;} replaced by the field's value).
		 * @return false when the action is none of them
		 */
		boolean act(CX3Reply aReply, int aId, List<Object> aAction) throws Exception {
			CFld wFocus = pFocus == -1 ? null : pFields.get(pFocus);
			String wSelection = wFocus == null ? null : pData.getProperty("selection." + pId + "." + wFocus.pElmt.getAttribute("XD1"));
			String wVoice = pData.getProperty("voice." + pId);
			if ((aId == ACT_PAGE_UP || aId == ACT_PAGE_DOWN) && wFocus instanceof CTab) {
				((CTab) wFocus).turn(show(aReply, wFocus).setImageCopy(), aId == ACT_PAGE_DOWN ? 1 : -1);
			} else if (aId == ACT_SELECT && wSelection != null) {
				open(aReply, new CListWin(this, wFocus, wSelection));
			} else if (aId == ACT_SCREEN_VALIDATE && wVoice != null) {
				for (CFld wFld : pFields) wVoice = wVoice.replace("{" + wFld.pElmt.getAttribute("XD1") + "}", wFld.pValue);
				pCli.getSynchronousMessListner().showSynchronousMess(new CAdapiMessage(TYP_VOICE, getTitle(), wVoice, 1, true, 0, false));
			} else {
				return false;
			}
			return true;
		}

		/**
		 * Sends the block of aFld again in a new entity of this window: with its value, or for a
		 * table the rows added to the block returned.
		 */
		CAdapiDataSrc show(CX3Reply aReply, CFld aFld) {
			CAdapiStackedWindow wWin = new CAdapiStackedWindow(pId, ist(0, 0, 0), 0);
			CAdapiEntity wScreen = pEntity.getChilds().get(aFld.pScreen);
			CAdapiDataSrc wBloc = wWin.addChild(new CAdapiScreen(wScreen.getId(), ist(aFld.pScreen + 1, 0, 0)))
					.addChild(new CAdapiDataSrc(wScreen.getChilds().get(aFld.pBloc).getId(), ist(aFld.pScreen + 1, aFld.pBloc + 1, 0)));
			if (!(aFld instanceof CTab)) wBloc.addChild(variable(aFld));
			aReply.getStackedWindows().add(wWin);
			return wBloc;
		}

		CStructIst ist(int aScreen, int aBloc, int aField) {
			return new CStructIst(pCli.getTracer(), false, pNum, aScreen, aBloc, aField, 0);
		}

		CAdapiVariable variable(CFld aFld) {
			return new CAdapiVariable(aFld.pElmt.getAttribute("XD1"), ist(aFld.pScreen + 1, aFld.pBloc + 1, aFld.pField + 1), aFld.pValue,
					aFld.pElmt.hasAttribute("MNU"));
		}

		/**
		 * Gives the focus to the first field that takes it from aFrom on (by aStep), in the screen
		 * of the focus (any screen when aFrom is -1); to the buttons group when there is none.
		 */
		void focusFirst(int aFrom, int aStep) {
			int wScreen = aFrom == -1 ? -1 : pScreen;
			pFocus = -1;
			for (int i = aFrom == -1 ? 0 : aFrom; i >= 0 && i < pFields.size() && pFocus == -1; i += aStep) {
				CFld wFld = pFields.get(i);
				if (wFld.takesFocus() && (wScreen == -1 || wFld.pScreen == wScreen)) {
					pFocus = i;
					pScreen = wFld.pScreen;
				}
			}
		}

		/**
		 * Next (aStep 1) or previous (-1) field: from the buttons group, the first or last field of
		 * the screen.
		 */
		void move(int aStep) {
			if (pFocus != -1) focusFirst(pFocus + aStep, aStep);
			else {
				int wFrom = aStep > 0 ? 0 : pFields.size() - 1;
				while (wFrom >= 0 && wFrom < pFields.size() && pFields.get(wFrom).pScreen != pScreen) wFrom += aStep;
				focusFirst(wFrom, aStep);
			}
		}

		CFld getField(CStructIst aIst) {
			for (CFld wFld : pFields) {
				if (wFld.isAt(aIst)) return wFld;
			}
			return null;
		}

		void click(CStructIst aIst) {
			CFld wFld = getField(aIst);
			if (wFld != null && wFld.takesFocus()) {
				pFocus = pFields.indexOf(wFld);
				pScreen = wFld.pScreen;
			}
		}

		/**
		 * Keeps the value of a field's answer "codage,0^TDO^value".
		 */
		void keep(String aResu) {
			int wSep = aResu.indexOf(",0^");
			if (wSep != -1) {
				CFld wFld = getField(new CStructIst(pCli.getTracer(), aResu.substring(0, wSep)));
				String wRest = aResu.substring(wSep + 3);
				if (wFld != null) wFld.pValue = wRest.substring(wRest.indexOf('^') + 1);
			}
		}

		/**
		 * Asks the window's question, or answers with the values.
		 */
		void validate(CX3Reply aReply) {
			String wQuestion = pData.getProperty("question." + pId);
			if (wQuestion != null && !pAsking) {
				pAsking = true;
				aReply.getMessages().add(new CAdapiMessage(CAdapiMessage.TYP_YESNO, getTitle(), wQuestion, 1, false, 0, false));
			} else {
				pAsking = false;
				StringBuilder wSB = new StringBuilder();
				for (CFld wFld : pFields) {
					if (!CAdapiEntity.isStateVisible(wFld.pState) || wFld instanceof CTab) continue;
					boolean wPwd = wFld.pElmt.getAttribute("TYP").equals("30");
					wSB.append(wSB.length() == 0 ? "" : "\n").append(wFld.getLabel()).append(": ")
							.append(wPwd ? "*".repeat(wFld.pValue.length()) : wFld.pValue);
				}
				int wSleep = Integer.parseInt(pData.getProperty("autoreply." + pId, "0").trim());
				aReply.getMessages().add(new CAdapiMessage(CAdapiMessage.TYP_INFO, getTitle(), wSB.toString(), 1, true, wSleep, false));
			}
		}

		/**
		 * The answer to the question: yes validates the window.
		 */
		void answer(CX3Reply aReply, int aAnswer) {
			if (pAsking && aAnswer == REPLY_YES) validate(aReply);
			pAsking = false;
		}

		String getTitle() {
			return pRoot.hasAttribute("CAP") ? pRoot.getAttribute("CAP") : pId;
		}

		void setTarget(CX3Reply aReply) {
			if (pFocus == -1) aReply.setTarget(new CStructIst(pCli.getTracer(), true, pNum, IDX_GROUP_BTN, 0, 0, 0), null);
			else {
				CAdapiVariable wVar = variable(pFields.get(pFocus));
				aReply.setTarget(wVar.getAdxIst(), wVar);
			}
		}
	}

	/**
	 * A window of the stand-in's own, its list the focus: _CHOOSE, the left list of a window that
	 * its function opens first (leftlist.&lt;WINDOW&gt;: the entry chosen fills the window's first
	 * fields), and _SELBOX, the values of a field with a selection (the value chosen sets it).
	 */
	private class CListWin extends CWin {
		final CTab pList;
		final String pTitle;
		/** _CHOOSE: the window the entry chosen opens */
		final String pTarget;
		/** _SELBOX: the window and the field the value chosen goes to */
		final CWin pParent;
		final CFld pField;

		/** _CHOOSE: entries of 2 columns (code, description), titled as window aTarget. */
		CListWin(String aTarget) throws Exception {
			this("_CHOOSE", "_SCRNLEFT", pData.getProperty("leftlist." + aTarget), 2, false,
					new CXDomUtils(descrFile(pLang + "/FENT", aTarget)).getRootElmt().getAttribute("CAP"), aTarget, null, null);
			pEntity.setNdOWinComplementDescr(pTitle);
		}

		/** _SELBOX: numbered values, titled with the field's label. */
		CListWin(CWin aParent, CFld aField, String aSpec) throws Exception {
			this("_SELBOX", "_SELBOX", aSpec, 1, true, aField.getLabel(), null, aParent, aField);
			pEntity.getChilds().get(0).setTitle(pTitle);
		}

		private CListWin(String aId, String aScreenId, String aSpec, int aCols, boolean aNumbered, String aTitle, String aTarget, CWin aParent,
				CFld aField) throws Exception {
			super(aId, pWindows.size() + 2, aScreenId);
			pList = new CTab(new CXDomUtils().getDom().createElement("FRM"), 0, 0, aSpec, aCols, aNumbered);
			pTitle = aTitle;
			pTarget = aTarget;
			pParent = aParent;
			pField = aField;
			pFields.add(pList);
			focusFirst(-1, 1);
			pList.page((CAdapiDataSrc) pEntity.getChilds().get(0).getChilds().get(0), 0);
		}

		/**
		 * Select line (the row's line) and quick selection (the first entry that starts with the
		 * values typed) close the window with the entry chosen.
		 */
		@Override
		boolean act(CX3Reply aReply, int aId, List<Object> aAction) throws Exception {
			int wRow;
			if (aId == ACT_SELECT_LINE) wRow = ((CStructIst) aAction.get(2)).getLineZeroBase();
			else if (aId == ACT_SELECT_QUICK) wRow = pList.find(aAction.subList(3, aAction.size()));
			else return super.act(aReply, aId, aAction);
			if (wRow < 0 || wRow >= pList.pRows.size()) {
				aReply.getMessages().add(new CAdapiMessage(CAdapiMessage.TYP_ERROR, pTitle, "No entry matches", 1, true, 0, false));
				return true;
			}
			String[] wValues = pList.pRows.get(wRow);
			pWindows.remove(this);
			aReply.getPopedWindows().add(pEntity);
			if (pParent != null) {
				pField.pValue = wValues[0];
				pParent.show(aReply, pField);
			} else {
				CWin wWin = new CWin(pTarget, pWindows.size() + 2);
				open(aReply, wWin);
				for (int i = 0; i < wValues.length && i < wWin.pFields.size(); i++) {
					wWin.pFields.get(i).pValue = wValues[i];
					wWin.show(aReply, wWin.pFields.get(i));
				}
			}
			return true;
		}

		@Override
		String getTitle() {
			return pTitle;
		}
	}

	private final CAdapiClient pCli;
	private final IAdapiClientCtx pCtx;
	private final File pGenDir;
	/** Data sets of the tables, lists and selections: STANDIN/&lt;FOLDER&gt;/&lt;SET&gt;.txt */
	private final File pDataDir;
	private final Properties pData;
	/** The windows of the functions, level 0 excluded, from the lowest */
	private final ArrayList<CWin> pWindows = new ArrayList<CWin>();
	private String pLang = null;

	CX3StandIn(CAdapiClient aCli, IAdapiClientCtx aCtx) throws Exception {
		pCli = aCli;
		pCtx = aCtx;
		File wSolDir = new File(new File(aCli.getResourcesMgr().getX3DataDir(), "SOURCE"), aCtx.getX3Solution().toUpperCase());
		pGenDir = new File(wSolDir, "X3_PUB/" + aCtx.getX3Folder().toUpperCase() + "/GEN");
		pDataDir = new File(wSolDir, "STANDIN/" + aCtx.getX3Folder().toUpperCase());
		pData = CXListUtils.getPropertiesFromFile(new CXFileUtf8(new File(wSolDir, "STANDIN"), aCtx.getX3Folder().toUpperCase() + ".properties"));
	}

	/**
	 * Checks the user, his password and language; the reply gives the session settings and the
	 * profile, and puts the focus on level 0.
	 */
	void open(CX3Reply aReply) throws Exception {
		String wUser = pCtx.getUserId().toUpperCase();
		String[] wUserData = pData.getProperty("user." + wUser, "").split(",");
		pLang = pCtx.getLanguage().toUpperCase();
		// Only a host name that resolves to this machine passes; any other host fails as
		// unreachable, whereas a real X3 server is reached over the network at the context's host
		// and port. The port is never used to connect and only appears in the failure text.
		if (!isLocalHost(pCtx.getServerHostname())) {
			fail(aReply, "X3 server " + pCtx.getServerHostname() + ":" + pCtx.getServerPort() + " can't be reached");
		} else if (wUserData.length != 3 || !wUserData[0].equals(pCtx.getX3Password(false))) {
			fail(aReply, "User " + wUser + ": wrong user or password");
		} else if (!new File(pGenDir, pLang).isDirectory()) {
			fail(aReply, "Language " + pLang + " is not available");
		} else {
			CXFileUtf8 wProf = descrFile(pLang + "/PROF", wUserData[1]);
			aReply.addSessionSetting("user", wUser);
			aReply.addSessionSetting("lang", pLang);
			aReply.addSessionSetting("ProfileTitle", new CXDomUtils(wProf).getRootElmt().getAttribute("CAP"));
			aReply.addSessionSetting("styles", wUserData[2] + '^' + stamp(descrFile("ALL/STY", wUserData[2])));
			aReply.setChangedIxvodexProfile(wUserData[1], stamp(wProf));
			setTarget(aReply);
		}
	}

	/**
	 * Opens the window of a function, the focus on its first field, or ends the session.
	 * @return false when the function ended the session
	 */
	boolean openFunction(CX3Reply aReply, String aFunction) throws Exception {
		String wWinId = pData.getProperty("function." + aFunction.toUpperCase());
		String wEnd = pData.getProperty("end." + aFunction.toUpperCase());
		if (wEnd != null) {
			aReply.getMessages().add(new CAdapiMessage(CAdapiMessage.TYP_INFO, aFunction, wEnd, 1, true, 0, true));
			return false;
		} else if (wWinId == null) {
			aReply.getMessages().add(new CAdapiMessage(CAdapiMessage.TYP_ERROR, aFunction, "Function " + aFunction + " doesn't exist", 1, true, 0, false));
		} else if (pData.getProperty("leftlist." + wWinId.trim()) != null) {
			open(aReply, new CListWin(wWinId.trim()));
		} else {
			open(aReply, new CWin(wWinId.trim(), pWindows.size() + 2));
		}
		setTarget(aReply);
		return true;
	}

	/**
	 * Runs an action of the user on the top window.
	 */
	void action(CX3Reply aReply, List<Object> aAction) throws Exception {
		int wId = (Integer) aAction.get(0);
		CStructIstDatas wDatas = (CStructIstDatas) aAction.get(1);
		CWin wWin = pWindows.isEmpty() ? null : pWindows.get(pWindows.size() - 1);
		if (wWin == null) {
			// Level 0 has no action
		} else if (wDatas.getType() == DATAS_MSGBOX_REPLY) {
			wWin.answer(aReply, Integer.parseInt(wDatas.getValue()));
		} else {
			if (wDatas.getType() == CStructIstDatas.TYPE_EDITED) wWin.keep(wDatas.getValue());
			// Only the actions handled here or in act get an answer. Every other action id falls
			// to the default case and gets a warning that it is not available, with no effect on
			// the window.
			if (!wWin.act(aReply, wId, aAction)) switch (wId) {
			case ACT_FIELD_NEXT:
				wWin.move(1);
				break;
			case ACT_FIELD_PREV:
				wWin.move(-1);
				break;
			case ACT_SETFOCUSFIELD:
			case ACT_SETFOCUSGRID:
				wWin.click((CStructIst) aAction.get(2));
				break;
			case ACT_SCREEN_VALIDATE:
				wWin.validate(aReply);
				break;
			case ACT_CLOSE_WINDOW:
				pWindows.remove(wWin);
				aReply.getPopedWindows().add(wWin.pEntity);
				break;
			case ACT_CANCEL_ACTION:
				break;
			default:
				aReply.getMessages().add(new CAdapiMessage(CAdapiMessage.TYP_WARNING, wWin.getTitle(), "Action " + wId + " is not available", 1, true, 0, false));
			}
		}
		setTarget(aReply);
	}

	/**
	 * Pushes aWin over the other windows, its entities in the reply.
	 */
	private void open(CX3Reply aReply, CWin aWin) {
		pWindows.add(aWin);
		aReply.getPushedWindows().add(aWin.pEntity);
		aReply.getStackedWindows().add(aWin.pEntity);
	}

	/**
	 * @return the rows of data set aName (file &lt;NAME&gt;.txt of the data sets): a row a line, its
	 *         values separated by ';'; empty lines and lines starting with '#' left out
	 */
	private List<String[]> dataSet(String aName) throws Exception {
		ArrayList<String[]> wRows = new ArrayList<String[]>();
		for (String wLine : Files.readAllLines(new File(pDataDir, aName + ".txt").toPath(), StandardCharsets.UTF_8)) {
			if (!wLine.isEmpty() && !wLine.startsWith("#")) wRows.add(wLine.split(";", -1));
		}
		return wRows;
	}

	/**
	 * @return the address of field aField (one-based) of line aLine in the block of aBlocIst
	 */
	private CStructIst rowIst(CStructIst aBlocIst, int aField, int aLine) {
		return new CStructIst(pCli.getTracer(), false, aBlocIst.getWin(), aBlocIst.getScreenZeroBase() + 1, aBlocIst.getBlocZeroBase() + 1, aField, aLine);
	}

	/**
	 * Focus on the object with the focus in the top window, or on level 0.
	 */
	private void setTarget(CX3Reply aReply) {
		if (pWindows.isEmpty()) aReply.setTarget(new CStructIst(pCli.getTracer(), false, 1, 0, 0, 0, 0), null);
		else pWindows.get(pWindows.size() - 1).setTarget(aReply);
	}

	private void fail(CX3Reply aReply, String aMsg) {
		aReply.setStatusNOTOK(aMsg);
		aReply.getMessages().add(new CAdapiMessage(CAdapiMessage.TYP_ERROR, "", aMsg, 1, true, 0, false));
	}

	private CXFileUtf8 descrFile(String aDir, String aId) {
		return new CXFileUtf8(new File(pGenDir, aDir), aId.toUpperCase() + ".xml");
	}

	private static String stamp(File aFile) {
		return new SimpleDateFormat(STAMP_FORMAT).format(new Date(aFile.lastModified()));
	}

	private static List<Element> childs(Element aElmt, String aTag) {
		ArrayList<Element> wLst = new ArrayList<Element>();
		for (Node wNode = aElmt.getFirstChild(); wNode != null; wNode = wNode.getNextSibling()) {
			if (wNode.getNodeName().equals(aTag)) wLst.add((Element) wNode);
		}
		return wLst;
	}

	private static boolean isLocalHost(String aHost) {
		try {
			InetAddress wAddr = InetAddress.getByName(aHost);
			return wAddr.isLoopbackAddress() || wAddr.isAnyLocalAddress() || NetworkInterface.getByInetAddress(wAddr) != null;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public String toString() {
		StringBuilder wSB = new StringBuilder("X3StandIn Dir[").append(pGenDir).append("] User[").append(pCtx.getUserId()).append("] Lang[")
				.append(pLang).append("] Windows[");
		for (CWin wWin : pWindows) wSB.append(' ').append(wWin.pId);
		return wSB.append(" ]").toString();
	}
}
