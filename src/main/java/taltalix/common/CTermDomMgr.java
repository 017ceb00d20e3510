/*
 * Each instance caches one kind of X3 description by id, without locks, through a concurrent map;
 * the four factories differ only in the kind shown in the traces. A caller asks get with the id
 * and the time stamp X3 gives now, and on null reads the description and calls put, which replaces
 * any older entry of that id.
 */
package taltalix.common;

import com.ixvodex.tracecli.ITracer;
import com.ixvodex.util.CXDomUtils;
import com.ixvodex.util.IFormatedLog;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Server-wide cache of one kind of X3 description (FENS and FENT windows, PROF user profiles,
 * STY style sheets), shared by the sessions: a description is kept by id with the X3 time stamp
 * it was read with, and is given back only for that same time stamp.<br>
 * The cached DOM is shared: users read it or copy it, never change it.
 */
public class CTermDomMgr {

	private static final String KIND_FENS = "FENS";
	private static final String KIND_FENT = "FENT";
	private static final String KIND_PROF = "PROF";
	private static final String KIND_STY = "STY";

	/** A description and its time stamp */
	private static final class CEntry {
		final long pTimeStamp;
		final CXDomUtils pDom;

		CEntry(long aTimeStamp, CXDomUtils aDom) {
			pTimeStamp = aTimeStamp;
			pDom = aDom;
		}
	}

	private final String pKind;
	private final ITracer pTracer;
	/**
	 * Keyed by the caller's id alone, so the caller must fold into it the folder, language or
	 * anything else that makes descriptions differ.
	 */
	private final ConcurrentHashMap<String, CEntry> pCache = new ConcurrentHashMap<String, CEntry>();

	private CTermDomMgr(String aKind, ITracer aTracer) {
		pKind = aKind;
		pTracer = aTracer;
	}

	public static CTermDomMgr createDomMgrFENS(ITracer aTracer, CTermConfig aConfig, IFormatedLog aLogger, boolean aModeLocal) {
		return new CTermDomMgr(KIND_FENS, aTracer);
	}

	public static CTermDomMgr createDomMgrFENT(ITracer aTracer, CTermConfig aConfig, IFormatedLog aLogger, boolean aModeLocal) {
		return new CTermDomMgr(KIND_FENT, aTracer);
	}

	public static CTermDomMgr createDomMgrPROF(ITracer aTracer, CTermConfig aConfig, IFormatedLog aLogger, boolean aModeLocal) {
		return new CTermDomMgr(KIND_PROF, aTracer);
	}

	public static CTermDomMgr createDomMgrSTY(ITracer aTracer, CTermConfig aConfig, IFormatedLog aLogger, boolean aModeLocal) {
		return new CTermDomMgr(KIND_STY, aTracer);
	}

	/**
	 * @param aId id of the description (the caller adds what else tells descriptions apart, e.g.
	 *            the X3 folder and language)
	 * @param aTimeStamp X3 time stamp of the description wanted
	 * @return the cached description of that id and time stamp, null if none
	 */
	public CXDomUtils get(String aId, long aTimeStamp) {
		CEntry wEntry = pCache.get(aId);
		// A stale entry counts as absent but stays in the map until put replaces it: after
		// put("W1", 100, d), get("W1", 100) gives d and get("W1", 101) gives null.
		boolean wFound = wEntry != null && wEntry.pTimeStamp == aTimeStamp;
		// The trace text is built only when calls are traced, so a lookup costs no string work
		// otherwise.
		if (pTracer != null && pTracer.isTraceCallsOn())
			pTracer.trace(this, pKind + " cache get Id[" + aId + "] TimeStamp[" + aTimeStamp + "] Found[" + wFound + "]");
		return wFound ? wEntry.pDom : null;
	}

	/**
	 * Keeps a description, in place of the one of the same id.
	 * @param aId id of the description, as given to {@link #get(String, long)}
	 * @param aTimeStamp X3 time stamp of the description
	 * @param aDom the description
	 */
	public void put(String aId, long aTimeStamp, CXDomUtils aDom) {
		// When two callers put the same id, the last put wins, so an older time stamp can replace
		// a newer one.
		pCache.put(aId, new CEntry(aTimeStamp, aDom));
		if (pTracer != null && pTracer.isTraceCallsOn())
			pTracer.trace(this, pKind + " cache put Id[" + aId + "] TimeStamp[" + aTimeStamp + "]");
	}
}
