// Replacement of an outside library that cannot be had here: a block of bytes read from a connection.
package com.ixvodex.x3.comm.protocol;

import com.ixvodex.tracecli.ITracer;

/**
 * Bytes received in one read of a connection, given to the {@link ISegmentListner}s.
 */
public class CSegment {

	private final byte[] pBytes;

	/** The tracer is taken for the callers' sake; a segment traces nothing. */
	public CSegment(ITracer aTracer, byte[] aBytes) {
		pBytes = aBytes;
	}

	public byte[] getBytes() {
		return pBytes;
	}

	public int getSize() {
		return pBytes.length;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " Size[" + getSize() + "]";
	}
}
