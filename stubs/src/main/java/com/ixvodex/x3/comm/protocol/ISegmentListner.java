// Replacement of an outside library that cannot be had here: listener of the bytes read on a connection.
package com.ixvodex.x3.comm.protocol;

import com.ixvodex.x3.comm.util.CCommException;

/**
 * Receives the segments read by a connection, in its reading thread.
 */
public interface ISegmentListner {

	/**
	 * @return true when the segment is taken; it is then given to no listener pushed before.
	 * @throws CCommException ends the reading: the connection is closed and the exception goes to
	 * the {@link IExceptionListner}s.
	 */
	public boolean listenSegment(CSegment aSegment) throws CCommException;
}
