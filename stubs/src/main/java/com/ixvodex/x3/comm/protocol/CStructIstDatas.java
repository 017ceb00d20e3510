// Replacement of an outside library that cannot be had here: the value that goes with an X3 action.
package com.ixvodex.x3.comm.protocol;

import com.ixvodex.tracecli.ITracer;

/**
 * Value sent to X3 with an action: none, an edited string (e.g. a field's answer
 * "codage,0^TDO^value") or a number of a given type (e.g. the answer of a message box). The
 * version is the protocol level of the sender.
 */
public class CStructIstDatas {

	public static final int TYPE_NULL = 0;
	public static final int TYPE_EDITED = 1;

	private final int pType;
	private final String pValue;
	private final EFormatKind pFormatKind;
	private final int pVersion;

	public CStructIstDatas(ITracer aTracer, int aType, int aValue, int aVersion) {
		this(aType, String.valueOf(aValue), null, aVersion);
	}

	private CStructIstDatas(int aType, String aValue, EFormatKind aFormatKind, int aVersion) {
		pType = aType;
		pValue = aValue;
		pFormatKind = aFormatKind;
		pVersion = aVersion;
	}

	public static CStructIstDatas buildEditedIstDatas(ITracer aTracer, String aValue, EFormatKind aFormatKind, int aVersion) {
		return new CStructIstDatas(TYPE_EDITED, aValue, aFormatKind, aVersion);
	}

	public static CStructIstDatas getIstDatasNull(int aVersion) {
		return new CStructIstDatas(TYPE_NULL, null, null, aVersion);
	}

	public int getType() {
		return pType;
	}

	/** @return the value as a string, null for none. */
	public String getValue() {
		return pValue;
	}

	@Override
	public String toString() {
		return "Type[" + pType + "] Value[" + pValue + "] Kind[" + pFormatKind + "] Version[" + pVersion + "]";
	}
}
