// Replacement of an outside library that cannot be had here: the X3 client library (the states of the fields).
package com.ixvodex.x3.comm.client.ixvodex.adapi;

/**
 * Reads the state of a field from its description.
 */
public final class CAdapiVariableFactory {

	/** Display modes (MAF) of the window descriptions. */
	public static final short MAF_INPUT = 1;
	public static final short MAF_DISPLAY = 2;
	public static final short MAF_INVISIBLE = 3;
	public static final short MAF_GREYED = 4;
	public static final short MAF_DISZO = 5;

	private CAdapiVariableFactory() {
	}

	/**
	 * @param aMode display mode (MAF): 1 input, 2 display only, 3 invisible, 4 greyed, 5 shown and
	 * taking the focus without input.
	 * @return the entity state of {@link CAdapiEntity}; an unknown mode gives an input field.
	 */
	public static int modeAffichageToEntityState(short aMode) {
		switch (aMode) {
		case MAF_DISPLAY:
			return CAdapiEntity.STATE_VISIBLE;
		case MAF_INVISIBLE:
			return 0;
		case MAF_GREYED:
			return CAdapiEntity.STATE_VISIBLE | CAdapiEntity.STATE_GRIZO;
		case MAF_DISZO:
			return CAdapiEntity.STATE_VISIBLE | CAdapiEntity.STATE_DISZO;
		default:
			return CAdapiEntity.STATE_VISIBLE | CAdapiEntity.STATE_EDITABLE;
		}
	}
}
