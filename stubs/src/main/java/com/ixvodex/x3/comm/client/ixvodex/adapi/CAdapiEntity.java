// Replacement of an outside library that cannot be had here: the X3 client library (an entity of an X3 window).
package com.ixvodex.x3.comm.client.ixvodex.adapi;

import com.ixvodex.util.ITraverser;
import com.ixvodex.x3.comm.protocol.CStructIst;
import com.ixvodex.x3.formater.IFormat;

import java.util.ArrayList;

/**
 * An entity of an X3 window (window, screen, block, row, field, button...): its id, its address,
 * its state and its child entities, as the last X3 reply gave them.
 * <p>
 * The state is a set of bits: {@link #STATE_VISIBLE}, {@link #STATE_EDITABLE}, {@link #STATE_GRIZO}
 * (greyed), {@link #STATE_DISZO} (shown, takes the focus but not input), {@link #STATE_SELECTED}.
 * The X3 stand-in keeps the state, colour, style, format and choices of the window descriptions:
 * it never modifies them; it titles the screens of the windows it builds itself.
 */
public class CAdapiEntity {

	public static final int STATE_VISIBLE = 1;
	public static final int STATE_EDITABLE = 2;
	public static final int STATE_GRIZO = 4;
	public static final int STATE_DISZO = 8;
	public static final int STATE_SELECTED = 16;

	private final CAdapiEntityTyp pTyp;
	private final String pId;
	private final CStructIst pIst;
	private final ArrayList<CAdapiEntity> pChilds = new ArrayList<CAdapiEntity>();
	private String pTitle = null;

	public CAdapiEntity(CAdapiEntityTyp aTyp, String aId, CStructIst aIst) {
		pTyp = aTyp;
		pId = aId;
		pIst = aIst;
	}

	public CAdapiEntityTyp getEntityTyp() {
		return pTyp;
	}

	public String getId() {
		return pId;
	}

	public CStructIst getAdxIst() {
		return pIst;
	}

	public <T extends CAdapiEntity> T addChild(T aChild) {
		pChilds.add(aChild);
		return aChild;
	}

	public ArrayList<CAdapiEntity> getChilds() {
		return pChilds;
	}

	/**
	 * Gives each child to the traverser until it asks to stop.
	 */
	public void traverseChilds(ITraverser aTraverser) {
		for (int i = 0; i < pChilds.size(); i++) {
			if (aTraverser.doWhenTraverse(pChilds.get(i), i, ITraverser.When.START)) return;
		}
	}

	/**
	 * Gives this entity, then each of its children with theirs, to the traverser until it asks to
	 * stop.
	 * @return true when the traverser asked to stop.
	 */
	public boolean traverseAll(ITraverser aTraverser, int aIdx) {
		if (aTraverser.doWhenTraverse(this, aIdx, ITraverser.When.START)) return true;
		for (int i = 0; i < pChilds.size(); i++) {
			if (pChilds.get(i).traverseAll(aTraverser, i)) return true;
		}
		return false;
	}

	public boolean isModifiedState() {
		return false;
	}

	public int getState() {
		return STATE_VISIBLE | STATE_EDITABLE;
	}

	public boolean isModifiedTitle() {
		return pTitle != null;
	}

	public String getTitle() {
		return pTitle;
	}

	public void setTitle(String aTitle) {
		pTitle = aTitle;
	}

	public boolean isModifiedColor() {
		return false;
	}

	public String getColorInString() {
		return null;
	}

	public boolean isStyleModified() {
		return false;
	}

	public String getStyle() {
		return null;
	}

	public boolean isChoicesModified() {
		return false;
	}

	public ArrayList<Integer> getDesabledChoices() {
		return null;
	}

	public boolean hasValidFormat() {
		return false;
	}

	public IFormat getFormat() {
		return null;
	}

	public boolean hasGuiModModifications() {
		return isModifiedState() || isModifiedTitle();
	}

	/**
	 * @return true when this entity or one below it got a new value from the server.
	 */
	public boolean hasServerValueModification() {
		for (CAdapiEntity wChild : pChilds) {
			if (wChild.hasServerValueModification()) return true;
		}
		return false;
	}

	/**
	 * @return true when this entity or one below it is modified.
	 */
	public boolean hasModifications() {
		if (hasGuiModModifications() || hasServerValueModification()) return true;
		for (CAdapiEntity wChild : pChilds) {
			if (wChild.hasModifications()) return true;
		}
		return false;
	}

	public static boolean isStateVisible(int aState) {
		return (aState & STATE_VISIBLE) != 0;
	}

	public static boolean isStateEditable(int aState) {
		return (aState & STATE_EDITABLE) != 0;
	}

	public static boolean isStateGrizo(int aState) {
		return (aState & STATE_GRIZO) != 0;
	}

	public static boolean isStateDiszo(int aState) {
		return (aState & STATE_DISZO) != 0;
	}

	public static boolean isStateSelected(int aState) {
		return (aState & STATE_SELECTED) != 0;
	}

	public static int setStateEditable(int aState) {
		return aState | STATE_EDITABLE;
	}

	@Override
	public String toString() {
		return pId;
	}

	public String toStringDescr() {
		return pTyp + " Id[" + pId + "] Ist[" + pIst + "] Modified[" + hasModifications() + "] Childs["
				+ pChilds.size() + ']';
	}
}
