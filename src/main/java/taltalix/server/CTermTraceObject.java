/*
 * Wraps a tracer and a level for one owner. Callers test open() before building a line, then take
 * a new CTraceBuffer from init and chain their text on it; each line starts with the owner's id
 * and the method name.
 */
package taltalix.server;

import com.ixvodex.tracecli.CTraceBuffer;
import com.ixvodex.tracecli.CTraceCli;
import com.ixvodex.tracecli.ITracer;

/**
 * Trace line builder of the server: {@link #open()} tells whether to trace, {@link #init(String)}
 * starts a new line, on which append, appendDescr and addDescrInTB chain, and push writes it.
 */
public class CTermTraceObject {

	private final CTermSrvManager pOwner;
	private final ITracer pTracer;
	private final int pLevel;

	/**
	 * @param aOwner the object traced, whose id starts each line
	 * @param aTracer the tracer
	 * @param aLevel level of the lines: a trace client writes them from that level up
	 */
	public CTermTraceObject(CTermSrvManager aOwner, ITracer aTracer, int aLevel) {
		pOwner = aOwner;
		pTracer = aTracer;
		pLevel = aLevel;
	}

	/** @return true when the tracer writes the lines of this level */
	public boolean open() {
		if (pTracer == null || !pTracer.isTraceCallsOn()) return false;
		// Only a CTraceCli is filtered by level; any other tracer with trace calls on writes every
		// level. For example, a client at level 3 writes lines of levels 1 to 3 and refuses level
		// 4.
		return !(pTracer instanceof CTraceCli) || ((CTraceCli) pTracer).getLevel() >= pLevel;
	}

	/**
	 * @param aMethod the method traced
	 * @return a new line "id.method ", each call its own so that threads do not mix their lines
	 */
	public CTraceBuffer init(String aMethod) {
		// Reads the owner's id on each call rather than storing it.
		return new CTraceBuffer(pTracer).append(pOwner.getId()).append(".").append(aMethod).append(" ");
	}
}
