// Replacement of an outside library that cannot be had here: a block of bytes to write on a connection.
package com.ixvodex.x3.comm.protocol;

import com.ixvodex.tracecli.ITracer;

/**
 * Bytes to send as they are, see {@link CConnServer#writeSegment(CSegmentFlow)}.
 */
public class CSegmentFlow extends CSegment {

	public CSegmentFlow(ITracer aTracer, byte[] aBytes) {
		super(aTracer, aBytes);
	}
}
