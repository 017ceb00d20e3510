/*
 * Walks a window description recursively and turns each element into window objects. At every step
 * it asks the window to accept the element and to supply the object, then notifies the window of
 * each new object. Button groups and local menus are registered with the window rather than nested
 * under a parent, and load guarantees a button group exists after the walk.
 */
package taltalix.win.windows;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import taltalix.common.CTermObject;
import taltalix.screens.CTermScrnMatrix;
import taltalix.win.CTermWinObject;
import taltalix.win.fields.CTermWinField;
import taltalix.win.fields.CTermWinFieldGridTitle;
import taltalix.win.fields.CTermWinFieldMNU;

/**
 * Builds the object tree of a window from its description, in document order. Each element is
 * first offered to the window (loadAcceptObject: false skips it and what it holds); then:
 * <ul>
 * <li>GBOU: the group from loadNewButtonGroup, with its accepted BOU buttons, given to
 * loadAddButtonGroup;
 * <li>MENL: the menu from loadNewMenuLocal, given to loadAddLocalMenu;
 * <li>any other: the object from loadNewWinObject, or the one of its tag (SCRN screen, FRM table or
 * list block, GCO column title, FLD field or menu field, CAP label), appended to its parent's object
 * and given to loadNewWinObject, then its children.
 * </ul>
 * A window with no GBOU gets an empty group. Init and positions are the window's work.
 */
public class CTermWindowLoader extends CTermObject {

	/**
	 * A label: its caption drawn from its position, left aligned.
	 */
	private static class CTermWinCaption extends CTermWinObject {

		CTermWinCaption(CTermWindow aCreator, Element aElmt) throws Exception {
			super(aCreator, aElmt);
		}

		@Override
		public void draw(CTermScrnMatrix aScreen) throws Exception {
			// The label's width is its AFL when it has one, otherwise the number of cells of its
			// caption.
			if (isVisible()) titleDraw(aScreen, ALIGN_LEFT, (short) 0, hasAFL() ? getAFL() : getCAP().getNbCells());
			super.draw(aScreen);
		}
	}

	private CTermWindow pWindow = null;
	private CTermWinDom pDom = null;

	public CTermWindowLoader(CTermWindow aWindow, CTermWinDom aDom) throws Exception {
		super(aWindow);
		pWindow = aWindow;
		pDom = aDom;
	}

	public void load() throws Exception {
		if (traceOn()) traceBeginStep("Load objects");
		loadChildren(pDom.getRootElmt(), pWindow);
		// This runs after the whole walk, so a GBOU found anywhere in the tree prevents the
		// default empty group.
		if (pWindow.getButtonGroup() == null) loadAddButtonGroup(CTermWinBtnGroup.newButtonGroup(pWindow, pDom.getDom()));
		if (traceOn()) traceEndStep();
	}

	private void loadChildren(Element aElmt, CTermWinObject aParent) throws Exception {
		NodeList wLst = aElmt.getChildNodes();
		for (int i = 0; i < wLst.getLength(); i++) {
			// Text and comment nodes are skipped; only elements become objects.
			if (wLst.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
			Element wElmt = (Element) wLst.item(i);
			String wName = wElmt.getNodeName();
			if (!pWindow.loadAcceptObject(wElmt, wName)) {
				if (traceOn()) traceWrite("Object not accepted - Node=" + wName);
			} else if (wName.equals(CTermWinObject.TAG_GBUTTON)) {
				loadButtonGroup(wElmt);
			} else if (wName.equals(CTermWinObject.TAG_MENU)) {
				pWindow.loadAddLocalMenu(pWindow.loadNewMenuLocal(wElmt));
			} else {
				// Order matters: the window's own factory is tried first, and the object is
				// appended before the window is notified. Children are loaded last, so each
				// child's parent is already in the tree.
				CTermWinObject wObj = pWindow.loadNewWinObject(wElmt, wName);
				if (wObj == null) wObj = newWinObject(wElmt, wName);
				aParent.appendChild(wObj);
				pWindow.loadNewWinObject(wObj);
				loadChildren(wElmt, wObj);
			}
		}
	}

	private void loadButtonGroup(Element aElmt) throws Exception {
		CTermWinBtnGroup wGroup = pWindow.loadNewButtonGroup(aElmt);
		loadAddButtonGroup(wGroup);
		// getElementsByTagName searches all descendants, not just direct children, so BOU elements
		// nested deeper in the group are found as well.
		NodeList wLst = aElmt.getElementsByTagName(CTermWinObject.TAG_BTN_WIN);
		for (int i = 0; i < wLst.getLength(); i++) {
			Element wElmt = (Element) wLst.item(i);
			if (pWindow.loadAcceptObject(wElmt, CTermWinObject.TAG_BTN_WIN)) {
				// Buttons are added to the group through loadAddButton rather than appendChild,
				// and always as the plain button class.
				CTermWinButton wBtn = new CTermWinButton(pWindow, wElmt);
				wGroup.loadAddButton(wBtn);
				pWindow.loadNewWinObject(wBtn);
			}
		}
	}

	private void loadAddButtonGroup(CTermWinBtnGroup aGroup) throws Exception {
		// The group becomes a child of the window, then the window is notified of the new object,
		// and then it is registered as the window's group.
		pWindow.appendChild(aGroup);
		pWindow.loadNewWinObject(aGroup);
		pWindow.loadAddButtonGroup(aGroup);
	}

	private CTermWinObject newWinObject(Element aElmt, String aName) throws Exception {
		if (aName.equals(CTermWinObject.TAG_SCREEN)) return new CTermWinScreen(pWindow, aElmt);
		if (aName.equals(CTermWinObject.TAG_BLOCK)) {
			// An FRM becomes a table block or a list block according to its description. Table
			// blocks built here have no line-number column.
			if (CTermWinObject.isBlockTable(aElmt)) return new CTermWinBlockTab(pWindow, aElmt, false);
			return new CTermWinBlockList(pWindow, aElmt);
		}
		if (aName.equals(CTermWinObject.TAG_GCOL)) return new CTermWinFieldGridTitle(pWindow, aElmt);
		if (aName.equals(CTermWinObject.TAG_FIELD)) {
			// A field carrying a local-menu attribute becomes a menu field.
			if (aElmt.hasAttribute(CTermWinObject.ATR_MENLOC)) return new CTermWinFieldMNU(pWindow, aElmt);
			return new CTermWinField(pWindow, aElmt, true);
		}
		if (aName.equals(CTermWinObject.TAG_CAPTION)) return new CTermWinCaption(pWindow, aElmt);
		// Unknown tags still get a generic object, so their children are loaded too.
		return new CTermWinObject(pWindow, aElmt);
	}
}
