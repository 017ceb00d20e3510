// Replacement of an outside library that cannot be had here: the X3 client library (a row of a table block).
package com.ixvodex.x3.comm.client.ixvodex.adapi;

import com.ixvodex.x3.comm.protocol.CStructIst;

/**
 * A row of a table block; its children are its fields, one per column.
 */
public class CAdapiDataSrcLine extends CAdapiEntity {

	private final CAdapiDataSrc pDataSrc;
	private final int pLocalIndex;
	private final char pMvt;

	/**
	 * @param aLocalIndex zero-based rank of the row in its block.
	 * @param aMvt what happens to the row: 'A' added at the end, 'I' inserted, 'M' modified, 'D'
	 * deleted, 'N' unchanged.
	 */
	public CAdapiDataSrcLine(CStructIst aIst, CAdapiDataSrc aDataSrc, int aLocalIndex, char aMvt) {
		super(CAdapiEntityTyp.ROW, aDataSrc.getId() + '.' + (aLocalIndex + 1), aIst);
		pDataSrc = aDataSrc;
		pLocalIndex = aLocalIndex;
		pMvt = aMvt;
	}

	public CAdapiDataSrc getDataSrc() {
		return pDataSrc;
	}

	public int getLocalIndex() {
		return pLocalIndex;
	}

	public String getLocalIndexBaseOneInString() {
		return String.valueOf(pLocalIndex + 1);
	}

	public char getMvt() {
		return pMvt;
	}

	public String getMvtInString() {
		return String.valueOf(pMvt);
	}

	public int getNbVar() {
		return getChilds().size();
	}

	public CAdapiVariable getVarbyIndex(int aIdx) {
		return (CAdapiVariable) getChilds().get(aIdx);
	}
}
