/*
 * Gives server-wide objects the session manager's tracer and logger through the base class, plus a
 * reference to the manager used for resources, console mode and reconnection refusals.
 * clearReferences drops that reference; after that, getTermResources throws, while toConsole still
 * writes but passes false as the local flag.
 */
package taltalix.server;

import com.ixvodex.util.CObjectBase;

import taltalix.common.CTermObject;
import taltalix.common.CTermResources;

/**
 * Base of the server-wide objects, the server side's counterpart of CTermObject: it shares the
 * session manager's tracer and log.
 */
public class CTermSrvObject extends CObjectBase {

	private CTermSrvManager pSessMgr;

	/**
	 * @param aMgr the session manager
	 * @param aId id of the object
	 */
	public CTermSrvObject(CTermSrvManager aMgr, String aId) {
		// The manager's tracer and logger are both read here, so the manager must already be able
		// to return them.
		super(aMgr.getTracer(), aMgr.getLogger(), aId);
		pSessMgr = aMgr;
	}

	/** Drops the reference to the session manager. */
	public void clearReferences() {
		pSessMgr = null;
	}

	public CTermSrvManager getSessMgr() {
		return pSessMgr;
	}

	/** @return the session manager's resources (default language) */
	public CTermResources getTermResources() {
		return pSessMgr.getTermResources();
	}

	/**
	 * Refuses a reconnection.
	 * @param aMsg text for the client
	 * @throws CTermSrvExcepRecnx always
	 */
	public void errPostReconnect(String aMsg) throws CTermSrvExcepRecnx {
		throw new CTermSrvExcepRecnx(aMsg);
	}

	/** Writes on the console in local mode only, as {@link CTermObject#toConsole(String)} does. */
	@Override
	public void toConsole(String aText) {
		CTermObject.toConsole(getId() + ' ' + aText, pSessMgr != null && pSessMgr.isModeLocal());
	}
}
