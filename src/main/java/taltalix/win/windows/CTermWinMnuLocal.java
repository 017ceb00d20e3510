/*
 * Holds a local menu as an ordered list of value/label items. Items are built from the V elements
 * of a menu description or from a properties file, and the longest label length is tracked.
 * Construction turns a name such as M945 into the numeric id "945". Items can later be filtered by
 * values the server disables, and found by index or by value.
 */
package taltalix.win.windows;

import com.ixvodex.util.CXDomUtils;
import com.ixvodex.util.CXFileUtf8;
import com.ixvodex.util.CXListUtils;
import com.ixvodex.util.CXSortListProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import taltalix.common.CTermLogicalException;
import taltalix.common.CTermObject;

public class CTermWinMnuLocal extends CTermObject implements Cloneable {
	/**
	 * An item pairs the value returned on selection with the label shown; both are fixed at
	 * construction.
	 */
	public class CTermWinMenuLocalItem {
		private String pValue;
		private String pLabel;
		
		public CTermWinMenuLocalItem(String aValue, String aLabel) { 
			pValue = aValue;
			pLabel = aLabel;
		}
		
		public String getLabel() {
			return pLabel;
		}
		
		public String getValue() {
			return pValue;
		}
		
		@Override
		public String toString() {
			return "[" + getValue() + "]" + getLabel();
		}
	}
	
	private static final String TAG_MENU_ITM = "V";
	private static final String ATR_MENL_NAME = "NAM"; //menu name
	private static final String ATR_MENL_VAL = "VAL"; //item value
	
	private ArrayList<CTermWinMenuLocalItem> pItems = null;
	private String pId = null;
	private CTermWindow pWindow = null;
	/**
	 * This value only grows in addItem and is reset by clear; filtering items does not lower it.
	 */
	private int pLabelMaxLength = 0;

	public CTermWinMnuLocal(CTermWindow aWindow, Element aElmt) throws Exception {
		super(aWindow);
		init(aElmt, aWindow);
	}
	
	@Override
	public CTermWinMnuLocal clone() {
		// The copy gets its own list holding the same item objects. Its id and window are cleared,
		// so its errors report a NULL menu.
		CTermWinMnuLocal clone = (CTermWinMnuLocal)super.clone();
		clone.pId = null;
		clone.pWindow = null;
		clone.pLabelMaxLength = pLabelMaxLength;
		clone.pItems = new ArrayList<CTermWinMenuLocalItem>();
		clone.pItems.addAll(pItems);
		return clone;
	}
	
	/**
	 * An item is removed when its value equals the decimal text of any entry. For example, [3]
	 * removes the item whose value is "3", not the item at position 3. A null entry removes every
	 * item, and a null or empty list changes nothing.
	 */
	public void x3ReplyDesabledChoices(ArrayList<Integer> aListIdx) {
		if (aListIdx != null && !aListIdx.isEmpty()) {
			ArrayList<CTermWinMenuLocalItem> wItems = new ArrayList<CTermWinMenuLocalItem>();
			for (CTermWinMenuLocalItem itm : pItems) {
				boolean wRemove = false;
				for (Integer idx : aListIdx) {
					if (idx == null || itm.getValue().equals(idx.toString())) {
						wRemove = true;
						break;
					}
				}
				if (!wRemove)
					wItems.add(itm);
			}
			pItems = wItems;
		}
	}

	public void init(Element aElmt, CTermWindow aWindow) throws Exception {
		pItems = new ArrayList<CTermWinMenuLocalItem>();
		pWindow = aWindow;
		// Both checks below throw through errPostMsg, so parsing never runs on an empty name or
		// one not starting with 'M'.
		pId = aElmt.getAttribute(ATR_MENL_NAME);
		if (traceOn())
			traceBeginStep("Load local menu [" + (pId == null ? "NULL" : pId ) + "]");
		if (pId == null || pId.length() == 0) {
			errPostMsg("Menu NAME is empty");
		}
		if (pId.charAt(0) != 'M') {
			errPostMsg("Bad menu NAME - First char must be equal to 'M'");
		}
		//Internal id is a string that start at index 1 : M945 -> "945"
		int wId = Integer.parseInt(pId.substring(1));
		// Parsing drops leading zeros: "M0945" gives 945, stored as "945". A name whose rest is
		// not an integer throws NumberFormatException.
		pId = String.valueOf(wId);
		// V elements are collected at any depth, in document order.
		NodeList wLst = aElmt.getElementsByTagName(TAG_MENU_ITM);
		if (wLst.getLength() == 0 && traceOn())
			traceWrite("Menu local is empty");
		for (int i = 0; i < wLst.getLength(); i++)
			addItem(newItem(i, (Element)wLst.item(i)));
		if (traceOn())
			traceEndStep();
	}
	
	public void clear() {
		pItems.clear();
		pLabelMaxLength = 0;
	}
	
	public CTermWinMenuLocalItem addItem(CTermWinMenuLocalItem aItm) throws Exception {
		assertNotNull(aItm);
		pLabelMaxLength = max(pLabelMaxLength, aItm.getLabel().length());
		if (traceOn())
			traceWrite("Add Menu Item=" + aItm.toString());
		pItems.add(aItm);
		return aItm;
	}
	
	public CTermWinMenuLocalItem addItem(String aValue, String aLabel) throws Exception {
		return addItem(newItem(aValue, aLabel));
	}
	
	protected CTermWinMenuLocalItem newItem(int aIndex, Element aElmt) {
		// The value comes from the VAL attribute, which is empty when absent; the label comes from
		// the element's text.
		return newItem(aElmt.getAttribute(ATR_MENL_VAL), CXDomUtils.getValueStr(aElmt));
	}

	protected CTermWinMenuLocalItem newItem(String aValue, String aLabel) {
		return new CTermWinMenuLocalItem(aValue, aLabel);
	}
	
	@Override
	public void errPostMsg(String aMsg) throws Exception {
		throw new CTermLogicalException(this, "Local menu '" + (pId == null ? "NULL" : pId) + 
				(pWindow == null ? "" : "' - WindowId=" + pWindow.getWindowId()) +
				" - Msg=" + aMsg);
	}
	
	public String getId() {
		return pId;
	}
	
	public String getItemValue(int aIndex) throws Exception {
		return getItem(aIndex).getValue();
	}
	
	/**
	 * Returns null instead of throwing when the index is out of range.
	 */
	public String getItemValueSafe(int aIndex) {
		try {
			return getItem(aIndex).getValue();
		} catch (Exception e) {
			return null;
		}
	}
	
	public String getItemLabel(int aIndex) throws Exception {
		return getItem(aIndex).getLabel();
	}
	
	public CTermWinMenuLocalItem getItem(int aIndex) throws Exception {
		if (aIndex < 0 || aIndex >= pItems.size()) {
			getCtx().getSessTerminal().logActErr("getItem", getContextError() + "; Index out of range - Item idx=" + aIndex + "- Size=" + pItems.size(), null);
		}
		return pItems.get(aIndex); //Throws when the index is out of range, after logging it
	}
	
	/**
	 * Returns the position of the first item whose value equals aKey, or -1 for a null or empty
	 * key or no match.
	 */
	public int getIndex(String aKey) {
		int wResult = -1;
		try {
			if (aKey != null && aKey.length() != 0) {
				int wSize = getNbItems();
				for (int wI = 0; wI < wSize && wResult == -1; wI++) {
					if (getItemValue(wI).equals(aKey))
						wResult = wI;
				}
			}
		} catch (Exception e) {
			wResult = -1;
		}
		return wResult;
	}
	
	public int getNbItems() {
		return pItems.size();
	}
	
	public int getLabelMaxLength() {
		return pLabelMaxLength;
	}
	
	//Loads items from the custom VT term list file, or from the standard one when the custom one gives none
	public void loadFromProperties() throws Exception {
		if (traceOn())
			traceBeginStep("Load menu [" + pId + "] from file");
		clear();
		CXFileUtf8 wVTFile = getCtx().getFiles().getFileVTTermListCustom();
		if (wVTFile.exists()) {
			if (traceOn())
				traceWrite("Custom file found - Path=" + wVTFile.getAbsolutePath());
			loadFromProperties(CXListUtils.getPropertiesFromFile(wVTFile));
			// An existing custom file that yields no items is treated like a missing one, so the
			// standard file is read.
			if (getNbItems() == 0) {
				if (traceOn())
					traceWrite("No item found in custom file - Tries to read standard file");
				clear();
				wVTFile = null; //Do it for standard term file
			}
		} else {
			wVTFile = null;
		}
		if (wVTFile == null) {
			wVTFile = getCtx().getFiles().getFileVTTermList();
			if (traceOn())
				traceWrite("Tries to read standard file - Path=" + wVTFile.getAbsolutePath());
			if (wVTFile.exists()) {
				loadFromProperties(CXListUtils.getPropertiesFromFile(wVTFile));
			} else {
				if (traceOn())
					traceWrite("Standard file not found");
			}
		}
		if (traceOn())
			traceEndStep();
	}
	
	public void loadFromProperties(Properties aProp) throws Exception {
		if (traceOn())
			traceBeginStep("Load menu " + pId + " from properties");
		// Earlier items are dropped even when the new properties turn out to be empty.
		clear();
		if (aProp == null || aProp.isEmpty()) {
			if (traceOn())
				traceWrite("Empty properties");
		} else {
			// Each property key becomes an item value and its property value the label, added in
			// the order given by the sorted list's iterator. Keys and values must be strings for
			// the casts to succeed.
			CXSortListProperties wList = new CXSortListProperties(aProp, true, false);
			Iterator<Map.Entry<Object, Object>> wIt = wList.iterator();
			while (wIt.hasNext()) {
				Map.Entry<Object, Object> wEnt = wIt.next();
				addItem((String) wEnt.getKey(), (String) wEnt.getValue());
			}
		}
		if (traceOn())
			traceEndStep();
	}
}
