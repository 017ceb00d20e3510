/*
 * Shows one level of the X3 user profile as the rows of a one-column table. load reads the child
 * elements of the level element that the subclass gives and adds one row for each. It keeps the
 * items in row order, so a line number maps back to its item. Subclasses decide where a level's
 * items are found; newInstanceLevel0 picks one from the root's VER attribute. A deeper level
 * shares its father's block and root element, and the grid context is only held here through its
 * getter and setter.
 */
package taltalix.win.fields;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import taltalix.win.windows.CTermWinBlockTab;

/*
 * User profile (PROF) data, as CTermX3Manager.getUserProfile(aKey) gives it (the file
 * PROF/<profile>.xml, or PROF/<profile>-<aKey>.xml for a key):
 *
 *   <PROF VER="4">                                 V4: the whole menu tree in the profile's file
 *     <MNU COD="SALES" CAP="Sales">                a menu: its items are its children
 *       <FCT COD="GESSOH" CAP="Sales orders"/>     a function: COD is the X3 function code
 *     </MNU>
 *     <FCT COD="GESBPC" CAP="Customers"/>
 *   </PROF>
 *
 *   <PROF VER="5">                                 V5: one level per file; the items of a menu
 *     <MNU COD="SALES" CAP="Sales"/>               are the children of the root PROF of the
 *     <FCT COD="GESBPC" CAP="Customers"/>          file PROF/<profile>-<menu COD>.xml
 *   </PROF>
 *
 * newInstanceLevel0 reads the profile's file: VER="5" is V5, anything else V4.
 */

/**
 * One level of the user's X3 profile as table rows: a menu or a function per line (a menu's
 * caption starts with '+'). The block's grid context is kept here while a deeper level is shown.
 */
public abstract class CTermWinGridProfile extends CTermWinGrid {

	/**
	 * An item of the profile: a menu, or a function that X3 runs.
	 */
	public static class CTermProfileMenu {
		private final Element pElmt;

		public CTermProfileMenu(Element aElmt) {
			pElmt = aElmt;
		}

		public boolean isFunction() {
			// Only FCT elements are functions; any other element, MNU or not, is taken as a menu.
			return pElmt.getNodeName().equals(TAG_FUNCTION);
		}

		public String getCode() {
			return pElmt.getAttribute(ATR_CODE);
		}

		public String getFunctionCode() {
			return getCode();
		}

		public String getCaption() {
			return pElmt.getAttribute(ATR_CAPTION);
		}

		public Element getElmt() {
			return pElmt;
		}
	}

	private static final String TAG_FUNCTION = "FCT";
	private static final String ATR_CODE = "COD";
	private static final String ATR_CAPTION = "CAP";
	private static final String ATR_VERSION = "VER";

	private final Element pRoot;
	private CTermProfileMenu pMenuFather = null;
	private ArrayList<CTermProfileMenu> pMenus = new ArrayList<>();
	private CTermWinBlockTab.CTermWinGridCtx pGridCtx = null;

	/**
	 * @param aRoot root element of the profile's file
	 */
	protected CTermWinGridProfile(CTermWinBlockTab aBlock, Element aRoot) throws Exception {
		super(aBlock);
		pRoot = aRoot;
	}

	/**
	 * A deeper level of the same profile.
	 */
	protected CTermWinGridProfile(CTermWinGridProfile aFather) throws Exception {
		// Reuses the father's root instead of reading the file again, so all levels of a profile
		// share one root.
		this(aFather.getBlock(), aFather.pRoot);
	}

	/**
	 * The top level of the user's profile, V4 or V5 as its file says.
	 */
	public static CTermWinGridProfile newInstanceLevel0(CTermWinBlockTab aBlock) throws Exception {
		// getUserProfile(null) gives the profile's own file, which is the top level in both
		// versions.
		Element wRoot = aBlock.getCtx().getX3Manager().getUserProfile(null).getDom().getDocumentElement();
		// Only exactly "5" picks V5; getAttribute gives "" for a missing VER, which means V4.
		if (wRoot.getAttribute(ATR_VERSION).equals("5")) return new CTermWinGridProfileV5(aBlock, wRoot);
		return new CTermWinGridProfileV4(aBlock, wRoot);
	}

	public abstract boolean isV4();

	/**
	 * @return the element whose children are the items of the menu (null: the top level)
	 */
	protected abstract Element getLevelElmt(CTermProfileMenu aMenu) throws Exception;

	protected Element getRoot() {
		return pRoot;
	}

	/**
	 * Fills the rows with the items of the menu (null: the top level).
	 * @return null, or the error message when the level can't be read
	 */
	public String load(CTermProfileMenu aMenu) {
		if (traceOn()) traceBeginStep("Load profile level - Menu=" + (aMenu == null ? "" : aMenu.getCode()));
		String wErr = null;
		// Rows and items are cleared first, so a failed read leaves an empty table while
		// pMenuFather is already aMenu.
		clearData();
		pMenus.clear();
		pMenuFather = aMenu;
		try {
			NodeList wLst = getLevelElmt(aMenu).getChildNodes();
			for (int i = 0; i < wLst.getLength(); i++) {
				// Text and comment nodes between the elements are skipped, so rows count elements
				// only.
				if (wLst.item(i).getNodeType() == Node.ELEMENT_NODE) {
					CTermProfileMenu wMenu = new CTermProfileMenu((Element) wLst.item(i));
					// The row index is pMenus.size() before the add, so row i holds item i.
					// Example: the first item goes to row 0, shown as "+Sales" for a menu and "
					// Customers" for a function.
					appendRow().createLocalField(pMenus.size(), 0, (wMenu.isFunction() ? " " : "+") + wMenu.getCaption());
					pMenus.add(wMenu);
				}
			}
		} catch (Exception e) {
			// Any exception, including one from a null level element, becomes the returned message
			// instead of being thrown; rows added before it stay.
			wErr = "Can't load profile menu [" + (aMenu == null ? "" : aMenu.getCode()) + "] - " + e.getMessage();
			if (traceOn()) traceWrite(wErr);
		}
		if (traceOn()) traceEndStep();
		return wErr;
	}

	/**
	 * @return the item of the line (from 1), null when the line has none
	 */
	public CTermProfileMenu getProfileMenu(int aLine) {
		return (aLine >= 1 && aLine <= pMenus.size()) ? pMenus.get(aLine - 1) : null;
	}

	/**
	 * @return the menu whose items are shown, null for the top level
	 */
	public CTermProfileMenu getMenuFather() {
		return pMenuFather;
	}

	public CTermWinBlockTab.CTermWinGridCtx getGridCtx() {
		return pGridCtx;
	}

	public void setGridCtx(CTermWinBlockTab.CTermWinGridCtx aCtx) {
		pGridCtx = aCtx;
	}
}
