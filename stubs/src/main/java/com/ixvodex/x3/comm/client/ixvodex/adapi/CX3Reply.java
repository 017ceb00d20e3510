// Replacement of an outside library that cannot be had here: the X3 client library (the reply of the X3 server about its windows).
package com.ixvodex.x3.comm.client.ixvodex.adapi;

import com.ixvodex.tracecli.ITracer;
import com.ixvodex.x3.comm.client.ixvodex.CIxvodexReply;
import com.ixvodex.x3.comm.client.ixvodex.adapi.client.CAdapiClient;
import com.ixvodex.x3.comm.protocol.CStructIst;

/**
 * Reply of the X3 server about its windows: the windows popped and pushed, the entities of the
 * stacked windows that changed, the modified buttons and the entity that gets the focus (target).
 * The X3 stand-in never asks to open a file, a help, a session or a report, nor any other UI
 * action.
 */
public class CX3Reply extends CIxvodexReply {

	private final CAdapiClient pAdapiClient;
	private final CAdapiStackedWindows pPopedWindows = new CAdapiStackedWindows();
	private final CAdapiStackedWindows pPushedWindows = new CAdapiStackedWindows();
	private final CAdapiStackedWindows pStackedWindows = new CAdapiStackedWindows();
	private final CAdapiEntity pModifiedButtons = new CAdapiEntity(null, "BUTTONS", null);
	private CStructIst pTargetIst = null;
	private CAdapiEntity pTargetEntity = null;

	public CX3Reply(ITracer aTracer, CAdapiClient aCli, int aOrderId, int aStep) {
		super(aTracer, aOrderId, aStep);
		pAdapiClient = aCli;
	}

	public CAdapiClient getAdapiClient() {
		return pAdapiClient;
	}

	public CAdapiStackedWindows getPopedWindows() {
		return pPopedWindows;
	}

	public boolean hasPopedWindow() {
		return !pPopedWindows.isEmpty();
	}

	public CAdapiStackedWindows getPushedWindows() {
		return pPushedWindows;
	}

	public boolean hasPushedWindow() {
		return !pPushedWindows.isEmpty();
	}

	/** @return the stacked windows whose entities the reply gives, never null. */
	public CAdapiStackedWindows getStackedWindows() {
		return pStackedWindows;
	}

	/** @return an entity whose children are the modified {@link CAdapiButtonsGroup}s. */
	public CAdapiEntity getModifiedButtons() {
		return pModifiedButtons;
	}

	public boolean hasModifiedButtons() {
		return !pModifiedButtons.getChilds().isEmpty();
	}

	/**
	 * @param aIst address of the object that gets the focus.
	 * @param aEntity its entity, null when the reply has none.
	 */
	public void setTarget(CStructIst aIst, CAdapiEntity aEntity) {
		pTargetIst = aIst;
		pTargetEntity = aEntity;
	}

	public boolean hasTargetIst() {
		return pTargetIst != null;
	}

	public CStructIst getTargetIst() {
		return pTargetIst;
	}

	public CAdapiEntity getTargetEntity() {
		return pTargetEntity;
	}

	public boolean hasAskOpenFile() {
		return false;
	}

	public boolean hasAskOpenHelp() {
		return false;
	}

	public boolean hasAskOpenSession() {
		return false;
	}

	public boolean hasAskUiAction() {
		return false;
	}

	public boolean hasReport() {
		return false;
	}

	@Override
	public String toString() {
		return super.toString() + " Poped" + pPopedWindows + " Pushed" + pPushedWindows + " Target[" + pTargetIst + ']';
	}
}
