/*
 * Wraps a window description DOM whose root must be a WIND element and checks it on construction.
 * Descriptions from the server are cloned and then reshaped. Folder and folder-group wrappers are
 * replaced by their SCRN children, and sizes and positions are defaulted from one chosen screen.
 * Grid columns are lifted into their frame, one menu is removed and a fixed set of attributes is
 * stripped. Local descriptions are read from a file found through the context, and their captions
 * are replaced from the window resources. loadNewWindow then picks the window class by identifier
 * and loads it.
 */
package taltalix.win.windows;

import com.ixvodex.util.CXDomUtils;
import com.ixvodex.util.CXFileText;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import taltalix.common.CTermContext;
import taltalix.common.CTermLogicalException;
import taltalix.common.CTermResourcesWin;
import taltalix.win.CTermWinManager;

/**
 * This Class manages LOCAL windows and X3 windows.
 * Windows definitions are stored in a XML files.
 * <p>
 * For LOCAL windows, files are loaded by this class and used as "it". Their syntax must be correct<p>
 * For X3 windows, descriptions are received from server.<br>
 * They are slightly modified by this class before beeing used as "it" by other classes
 */
public class CTermWinDom extends CXDomUtils { 
	
	public static final String TAG_GRP_FOLDER = "GFO";
	public static final String TAG_FOLDER = "FOL";
	public static final String TAG_GRID = "GRD";
	public static final String MENU_WEB = "M9804";
	
	/**
	 * Stored in upper case, so the identifier checks in loadNewWindow also match lower-case input;
	 * for example, "logon" gives the logon window.
	 */
	private String pWindowId = null;
	private String pLang = null;
	
	private CTermWinDom(Document aDom, String aWindowID, boolean aIsX3Win, String aLang) throws Exception {
		super(aDom);
		// A null identifier makes toUpperCase throw NullPointerException before the DOM is
		// checked.
		pWindowId = aWindowID.toUpperCase();
		pLang = aLang;
		initDom(aIsX3Win);
	}
	
	/**
	 * The X3 reshaping runs only after the root is known to be a WIND element, so processX3Dom can
	 * rely on a valid root.
	 */
	private void initDom(boolean aIsX3Win) throws Exception {
		String wErr = null;
		Element wWinElmt = getRootElmt();
		if (wWinElmt == null)
			wErr = "Null document";
		else if (!wWinElmt.getNodeName().equals("WIND"))
			wErr = "No tag 'WIND' found";
		else if (aIsX3Win)
			wErr = processX3Dom();
		// processX3Dom returns an empty string on success, so only a non-empty message counts as
		// an error.
		if (wErr != null && wErr.length() != 0)
			throw new Exception("Error checking window description [" + getWindowId() + "]\r\n" + wErr);
	}
	
	public String getWindowId() {
		return pWindowId;
	}
	
	public String getLang() {
		return pLang;
	}
	
	/**
	 * @return the file holding the local window description.
	 * @throws Exception if the file doesn't exist
	 */
	public static CXFileText getLocalWinFile(CTermContext aCtx, String aWindowID) throws Exception {
		CXFileText wFile = aCtx.getFiles().getFileWindow(aWindowID);
		// The path is traced only when the file exists; a missing file is reported in the
		// exception instead.
		if (!wFile.exists()) {
			throw new CTermLogicalException(null, "Can't load local window from file [" + wFile.getAbsolutePath() + "]");
		} else if (aCtx.getTrace().traceOn())
			aCtx.getTrace().traceWrite("Load local window from file [" + wFile.getAbsolutePath() + "]");
		return wFile;
	}

	/**
	 * The listed identifiers map to their own window classes whatever aLocal says. For any other
	 * identifier, aLocal chooses between the generic local window and the server window. load()
	 * runs here, so the caller gets a loaded window.
	 */
	public CTermWindow loadNewWindow(CTermWinManager aParent, boolean aLocal) throws Exception {
		CTermWindow wWin = null; 
		if (pWindowId.equals("SOLUTIONS")) {
			wWin = new CTermWindowLocalSolutions(aParent, this);
		} else if (pWindowId.equals("LOGON")) {
			wWin = new CTermWindowLocalLogon(aParent, this);
		} else if (pWindowId.equals("EXPTRACE")) {
			wWin = new CTermWindowLocExpTrace(aParent, this);
		} else if (pWindowId.equals("PROFILE")) {
			wWin = new CTermWindowLocalProfile(aParent, this);
		} else if (pWindowId.equals("_CHOOSE")) {
			wWin = new CTermWindowX3Choose(aParent, this);
		} else if (pWindowId.equals("_SELBOX")) {
			wWin = new CTermWindowX3SelBox(aParent, this);
		} else if (pWindowId.equals("EXPVTCONFIG")) {
			wWin = new CTermWindowLocExpVTConfig(aParent, this);
		} else if (pWindowId.equals("EXPFORMAT1")) {
			wWin = new CTermWindowLocExpFormat(aParent, this);
		} else if (pWindowId.equals("EXPPWD")) {
			wWin = new CTermWindowLocExpPwd(aParent, this);
		} else if (pWindowId.equals("EXPHOME")) {
			wWin = new CTermWindowLocExpHome(aParent, this);
		} else if (pWindowId.equals("EXPSESSINFO")) {
			wWin = new CTermWindowLocExpSessInfo(aParent, this);
		} else if (pWindowId.equals("EXPSESSLIST")) {
			wWin = new CTermWindowLocExpSessList(aParent, this);
		} else if (pWindowId.equals("VTSELECT")) {
			wWin = new CTermWindowLocVTSelect(aParent, this);
		} else if (aLocal) {
			wWin = new CTermWindowLocal(aParent, this);
		} else {
			wWin = new CTermWindowX3(aParent, this);
		}
		
		wWin.load();
		return wWin;
	}

	/**
	 * Rewrites the root in place and returns "" on success or a message naming the first
	 * structural problem.
	 */
	private String processX3Dom() throws Exception {
		//X3 window nodes are :
		// 1) "FOL"  or  2) ("GFO" + several "FOL"),
		// and in each "FOL" :  1) one "SCRN"
		// In fact, many "SCRN" may contain a not null NCOT : we choose only one arbitrarily

		NodeList wLst = null;
		Element wFolder = null;
		Element wScreen = null;

		//1) FOL + SCRN                                                                                                                  
		Element wWinRootElmt = getRootElmt();
		String wErr = "";
		// The screen replaces its folder at the same position. XD1, CAP and NAM are taken from the
		// folder when the folder has them, overriding the screen's own values.
		wFolder = getFirstChildElmtByTag(wWinRootElmt, TAG_FOLDER);
		if (wFolder != null) {
			wScreen = getFirstChildElmtByTag(wFolder, "SCRN");
			copyAttrib(wFolder, wScreen, "XD1");
			copyAttrib(wFolder, wScreen, "CAP");
			copyAttrib(wFolder, wScreen, "NAM");
			wWinRootElmt.insertBefore(wScreen, wFolder);
			wWinRootElmt.removeChild(wFolder);
		}

		//2) GFO   + several FOL
		Element wGrpFolder = getFirstChildElmtByTag(wWinRootElmt, TAG_GRP_FOLDER);
		if (wGrpFolder != null) {
			wLst = wGrpFolder.getElementsByTagName(TAG_FOLDER);
			// getElementsByTagName gives a live list, so each removed folder drops out of it.
			// Taking item 0 until the list is empty handles every folder.
			while (wLst.getLength() != 0) {
				wFolder = (Element) wLst.item(0);
				wScreen = getFirstChildElmtByTag(wFolder, "SCRN");
				copyAttrib(wFolder, wScreen, "XD1");
				copyAttrib(wFolder, wScreen, "CAP");
				copyAttrib(wFolder, wScreen, "NAM");
				// A screen shows its title only when its caption, after the copy from the folder,
				// is non-empty.
				boolean wDisplayTitle = (wScreen.getAttribute("CAP").length() != 0);
				setTitleAttrib(wScreen, wDisplayTitle, 1);
				// Screens are inserted before the group one by one, so they keep the original
				// folder order.
				wWinRootElmt.insertBefore(wScreen, wGrpFolder);
				wGrpFolder.removeChild(wFolder);
			}
			wWinRootElmt.removeChild(wGrpFolder);
		}

		//Arbitrarily choose a screen and analyse its NCOT and NLIT
		// ATTENTION  : a window may have no NCOT & no NLIT !!!
		wLst = wWinRootElmt.getElementsByTagName("SCRN");
		// The lookup runs after flattening, so it sees the screens from both layouts.
		if (wLst.getLength() == 0) {
			return "No screen found";
		} else {
			Element wGoodScreen = null;
			// The first screen in document order that has both NCOT and NLIT is chosen; the root
			// and every screen or frame missing these values take them from it.
			for (int i = 0; i < wLst.getLength() && wGoodScreen == null; i++) {
				wScreen = (Element) wLst.item(i);
				if (wScreen.hasAttribute("NCOT") &&
						wScreen.hasAttribute("NLIT")) {
					wGoodScreen = (Element) wLst.item(i);
				}
			}
			if (wGoodScreen == null) {
				return "No screen found with NCOT and NLIT attributes\r\n";
			}
			wWinRootElmt.setAttribute("NCOT", wGoodScreen.getAttribute("NCOT"));
			wWinRootElmt.setAttribute("NLIT", wGoodScreen.getAttribute("NLIT"));

			//Set PCOT PLIT NCOT AFLT on all screen and frames if necessary
			for (int i = 0; i < wLst.getLength(); i++) {
				//for all screen
				wScreen = (Element) wLst.item(i);
				// Missing positions default to "0". Missing sizes are copied from the chosen
				// screen, which always has both.
				if (!wScreen.hasAttribute("PCOT"))
					wScreen.setAttribute("PCOT", "0");
				if (!wScreen.hasAttribute("PLIT"))
					wScreen.setAttribute("PLIT", "0");
				if (!wScreen.hasAttribute("NCOT"))
					copyAttrib(wGoodScreen, wScreen, "NCOT");
				if (!wScreen.hasAttribute("NLIT"))
					copyAttrib(wGoodScreen, wScreen, "NLIT");

				// The frame list covers the whole window and is rebuilt for each screen, so frames
				// are visited once per screen. Later passes change nothing, because defaults are
				// set only when missing and each GRD is already gone.
				NodeList wLstFrm = wWinRootElmt.getElementsByTagName("FRM");
				for (int j = 0; j < wLstFrm.getLength(); j++) {
					//for all frames
					Element wFRM = (Element) wLstFrm.item(j);
					if (!wFRM.hasAttribute("PCOT"))
						wFRM.setAttribute("PCOT", "0");
					if (!wFRM.hasAttribute("PLIT"))
						wFRM.setAttribute("PLIT", "0");
					if (!wFRM.hasAttribute("NCOT"))
						copyAttrib(wGoodScreen, wFRM, "NCOT");
					if (!wFRM.hasAttribute("NLIT"))
						copyAttrib(wGoodScreen, wFRM, "NLIT");

					//Grid description is included in a Frame with a dom replacement
					// GRD  ------>  FRM : this have to be done before DOM cleaning 
					Element wGrid = getFirstChildElmtByTag(wFRM, TAG_GRID);
					if (wGrid != null) {
						copyAttrib(wGrid, wFRM, "COL");
						NodeList wLstCol = wGrid.getElementsByTagName("GCO");
						boolean wDispTitle = false;
						Element wColRef = null ;
						//Reverse order
						int wLen = wLstCol.getLength() - 1 ;
						// Walking backwards keeps the live list's indices valid as columns leave
						// the grid. Each column goes before the previously moved one, with null
						// meaning "append". For columns a, b, c: c is appended, b goes before c, a
						// goes before b, so the order stays a, b, c.
						for (int k = wLen; k >= 0; k--) {
							//for all grid columns
							Element wCol = (Element) wLstCol.item(k);
							// One captioned column is enough to show the frame's title, with
							// alignment 2.
							if (wCol.getAttribute("CAP").length() != 0) {
								wDispTitle = true;
							}
							if (!wCol.hasAttribute("NCOT")) {
								wCol.setAttribute("NCOT", "0");
							}
							
							// NCOT is always present at this point, so AFLT defaults to the
							// column's width, or "0" when that was missing.
							if (!wCol.hasAttribute("AFLT")) {
								wCol.setAttribute("AFLT", wCol.getAttribute("NCOT"));
							}
							wFRM.insertBefore(wCol, wColRef);							
							wColRef = wCol;
						}
						setTitleAttrib(wFRM, wDispTitle, 2);
						// Only the emptied GRD wrapper is removed; the frame keeps the grid's COL
						// value and its moved columns.
						wFRM.removeChild(wGrid);
					}                               
				}
			}
			
			// The web menu entry is dropped from the window's MENLOC menus when present.
			Element wMenus = getFirstChildElmtByTag(wWinRootElmt, "MENLOC");
			Element wMenu = getFirstChildElmtByTag(wMenus, MENU_WEB);
			if (wMenu != null)
				wMenus.removeChild(wMenu);
		}

		//Remove unused attribute
		removeUnusedAttribute(wWinRootElmt);
		return wErr;
	}

	/**
	 * Recursing on the first child and then the next sibling walks the subtree of aNode and of all
	 * its following siblings. The stack depth grows with the number of siblings. Removing an
	 * attribute that is absent has no effect.
	 */
	static void removeUnusedAttribute(Node aNode) {
		if (aNode != null) {
			if (aNode.getNodeType() == Node.ELEMENT_NODE) {
				Element wElmt = (Element) aNode;
				wElmt.removeAttribute("XID");
				wElmt.removeAttribute("GPO");
				wElmt.removeAttribute("WTY");
				wElmt.removeAttribute("LIG");
				wElmt.removeAttribute("NCO");
				wElmt.removeAttribute("NCO1");
				wElmt.removeAttribute("NCO2");
				wElmt.removeAttribute("NLI");
				wElmt.removeAttribute("NLI1");
				wElmt.removeAttribute("PCO");
				wElmt.removeAttribute("PCO1");
				wElmt.removeAttribute("PCO2");
				wElmt.removeAttribute("PLI");
				wElmt.removeAttribute("PLI1");

				wElmt.removeAttribute("OPT");
				wElmt.removeAttribute("HLP");
				wElmt.removeAttribute("TIM");
				wElmt.removeAttribute("VER");
				wElmt.removeAttribute("W");
				wElmt.removeAttribute("X");
				wElmt.removeAttribute("H");
				wElmt.removeAttribute("Y");
				wElmt.removeAttribute("BOR");
				wElmt.removeAttribute("COS");
				wElmt.removeAttribute("SHO");
				wElmt.removeAttribute("IDF");
			}
			removeUnusedAttribute(aNode.getFirstChild());
			removeUnusedAttribute(aNode.getNextSibling());
		}
	}

	/**
	 * When the source lacks the attribute, the target keeps its own value or stays without one.
	 */
	static void copyAttrib(Element aFromElmt, Element aToElmt, String aAttrib) {
		if (aFromElmt.hasAttribute(aAttrib)) {
			aToElmt.setAttribute(aAttrib, aFromElmt.getAttribute(aAttrib));
		}
	}
	
	/**
	 * aPos is 1 for screens and 2 for grid frames. Turning the title off removes only TIT and
	 * leaves any TIAL in place.
	 */
	static void setTitleAttrib(Element aElmt, boolean aDisplay, int aPos) {
		if (aDisplay) {
			aElmt.setAttribute("TIT", String.valueOf(1));
			aElmt.setAttribute("TIAL", String.valueOf(aPos));
		} else {
			aElmt.removeAttribute("TIT");
		}
	}
	
	/**
	 * The assert only fires with assertions enabled. The window is built on a copy of the received
	 * document.
	 */
	public static CTermWinDom getWinX3Dom(Document aDom, String aWindowID, String aX3Lang) throws Exception {
		assert aDom != null : "Null X3 window DOM";
		return new CTermWinDom(cloneDocument(aDom).getDom(), aWindowID, true, aX3Lang);
	}
	
	public static CTermWinDom getTermWinLocalDom(CTermContext aCtx, String aWindowID, String aLang) throws Exception {
		// Only this loader replaces captions from the resources; the overload taking a CXDomUtils
		// uses its DOM without caption lookup.
		CTermWinDom wDom = new CTermWinDom(new CXDomUtils(getLocalWinFile(aCtx, aWindowID)).getDom(), aWindowID, false, aLang);
		return setCaptions(wDom, aCtx.getWinResources());
	}
	
	public static CXDomUtils cloneDocument(Document aDom) throws Exception {
		CXDomUtils wNewDom = new CXDomUtils();
		// A document without a root element gives an empty copy.
		if (aDom.getDocumentElement() != null) {
			Element wNewElmt = CXDomUtils.cloneElement(wNewDom, aDom.getDocumentElement(), true);
			wNewDom.getDom().appendChild(wNewElmt);
		}
		return wNewDom;
	}
	
	public static CTermWinDom getTermWinLocalDom(CXDomUtils aDom, CTermContext aCtx, String aWindowID, String aLang) throws Exception {
		return new CTermWinDom(aDom.getDom(), aWindowID, false, aLang);
	}
	
	private static CTermWinDom setCaptions(CTermWinDom aDom, CTermResourcesWin aRsrc) {
		setCaptions(aDom.getRootElmt(), aRsrc);
		return aDom;
	}
		
	/**
	 * Inside a MENL element, the text of each V descendant is used as a caption key. On other
	 * elements the CAP attribute is the key, and the walk goes on into the first child element.
	 * Both cases then go on to the next sibling element. A key with no caption keeps its text.
	 */
	private static void setCaptions(Element aRoot, CTermResourcesWin aRsrc) {
		if (aRoot.getNodeName().equals("MENL")) {
			NodeList wList = aRoot.getElementsByTagName("V");
			for (int i = 0; i < wList.getLength(); i++) {
				Element wElmt = (Element) wList.item(i);
				Node wNode = findTextNode(wElmt);
				if (wNode != null) {
					String wKey = wNode.getNodeValue();
					String wValue = aRsrc.getCaption(wKey);
					if (wValue != null)
						wNode.setNodeValue(wValue);
				}
			}
		} else {
			if (aRoot.hasAttribute("CAP")) {
				String wKey = aRoot.getAttribute("CAP");
				String wValue = aRsrc.getCaption(wKey);
				if (wValue != null)
					aRoot.setAttribute("CAP", wValue);
			}
			Element wElmt = CXDomUtils.getFirstChildElmt(aRoot);
			if (wElmt != null)
				setCaptions(wElmt, aRsrc);
		}
		Element wElmt = CXDomUtils.getFirstSiblingElmt(aRoot);
		if (wElmt != null)
			setCaptions(wElmt, aRsrc);
	}
}
