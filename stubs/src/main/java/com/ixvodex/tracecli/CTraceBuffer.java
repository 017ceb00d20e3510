// Replacement of an outside library that cannot be had here: a trace line built piece by piece.
package com.ixvodex.tracecli;

import com.ixvodex.util.CObjectBase;
import com.ixvodex.util.CStringFacilities;

/**
 * Builds one trace line (text and "label=[value]" descriptions) and pushes it to a tracer.
 */
public class CTraceBuffer {

	private final StringBuilder pSB = new StringBuilder();
	private final ITracer pTracer;

	/**
	 * @param aTracer the tracer that receives the line on {@link #push()}; null: none.
	 */
	public CTraceBuffer(ITracer aTracer) {
		pTracer = aTracer;
	}

	public CTraceBuffer append(String aText) {
		pSB.append(aText);
		return this;
	}

	/**
	 * Appends " aLabel=[aValue]".
	 */
	public CTraceBuffer appendDescr(String aLabel, Object aValue) {
		CStringFacilities.addInStringDescr(pSB, aLabel, aValue);
		return this;
	}

	/**
	 * Appends the description the object gives of itself.
	 */
	public CTraceBuffer addDescrInTB(CObjectBase aObj) {
		return aObj.addDescrInTB(this);
	}

	/**
	 * Sends the line to the tracer and empties the buffer.
	 */
	public void push() {
		if (pTracer != null) pTracer.trace(pSB.toString());
		pSB.setLength(0);
	}

	@Override
	public String toString() {
		return pSB.toString();
	}
}
