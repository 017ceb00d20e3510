/*
 * Serves window (FENT), profile (PROF) and style (STY) descriptions to the X3 client. Each public
 * getter passes its cache and a reading lambda to getDom. getDom builds a key from the X3
 * manager's client context and looks it up in the cache for the time stamp. Only on a miss does it
 * read through a reader of published data and store the result. That reader is kept for one
 * application: it is rebuilt when the application changes and only has its language reset when
 * just the language changes.
 */
package taltalix.x3;

import com.ixvodex.util.CXDomUtils;
import com.ixvodex.x3.comm.client.ixvodex.adapi.client.CAdapiClient;
import com.ixvodex.x3.comm.client.ixvodex.adapi.client.IAdapiResourcesMgr;

import java.io.File;

import taltalix.common.CTermDomMgr;
import taltalix.common.CTermObject;

/**
 * The X3 descriptions of a session's X3 application: windows (FENT), user profiles (PROF) and
 * style sheets (STY). They come from the server's caches, keyed by solution, folder, language (not
 * for styles) and id, for their X3 time stamp; a description not in the cache is read from the X3
 * published data by CTermX3ResourcesLocal.
 */
public class CTermX3ResourcesMgr extends CTermObject implements IAdapiResourcesMgr {

	/** Reads a description from the X3 published data */
	private interface IDomReader {
		CXDomUtils read(CTermX3ResourcesLocal aLocal) throws Exception;
	}

	private CTermX3Manager pX3Mgr = null;
	private CTermX3ResourcesLocal pLocal = null;
	private CTermX3Application pLocalApp = null;
	private String pLocalLang = null;

	public CTermX3ResourcesMgr(CTermX3Manager aX3Mgr) throws Exception {
		super(aX3Mgr);
		pX3Mgr = aX3Mgr;
	}

	/**
	 * The data dir, where the X3 published data is.
	 */
	@Override
	public File getX3DataDir() {
		return getCtx().getFiles().getX3WebDataDir();
	}

	public CXDomUtils getTermWinDom(CAdapiClient aCli, String aWindowId, long aTimeStampMilliSec) throws Exception {
		return getDom(getCtx().getDomMgrFENT(), true, aWindowId, aTimeStampMilliSec, wLocal -> wLocal.getFENT(aWindowId));
	}

	public CXDomUtils getUserProfile(CAdapiClient aCli, String aProfileId, long aTimeStampMilliSec) throws Exception {
		return getDom(getCtx().getDomMgrPROF(), true, aProfileId, aTimeStampMilliSec, wLocal -> wLocal.getPROF(aProfileId));
	}

	public CXDomUtils getStyleSheet(CAdapiClient aCli, String aStyleSheetId, long aTimeStampMilliSec) throws Exception {
		return getDom(getCtx().getDomMgrSTY(), false, aStyleSheetId, aTimeStampMilliSec, wLocal -> wLocal.getSTYLE(aStyleSheetId));
	}

	/**
	 * @param aByLang true when the description depends on the language
	 */
	private CXDomUtils getDom(CTermDomMgr aCache, boolean aByLang, String aId, long aTimeStamp, IDomReader aReader) throws Exception {
		CTermX3ClientCtx wCtx = pX3Mgr.getIxvodexContext();
		// Solution SOL1, folder DEMO, language eng and id abc give SOL1/DEMO/ENG/ABC; style sheets
		// put ALL in place of the language, so one cached copy serves every language.
		String wKey = wCtx.getX3Solution() + '/' + wCtx.getX3Folder() + '/' + (aByLang ? wCtx.getX3Language().toUpperCase() : "ALL") + '/'
				+ aId.toUpperCase();
		CXDomUtils wDom = aCache.get(wKey, aTimeStamp);
		if (wDom == null) {
			if (traceOn()) traceWrite("Read description " + wKey + " - TimeStamp=" + aTimeStamp);
			// The reader is fetched only on a miss, so a cache hit never builds or retargets it.
			wDom = aReader.read(getLocal(wCtx));
			// Stored under the same key and time stamp that the lookup above is given.
			aCache.put(wKey, aTimeStamp, wDom);
		}
		return wDom;
	}

	/**
	 * The reader of the published data of the context's application and language.
	 */
	private CTermX3ResourcesLocal getLocal(CTermX3ClientCtx aCtx) throws Exception {
		// The context must hold an application here, since equals is called on it; a new reader is
		// built on first use or when the application differs by address, ignoring case.
		if (pLocal == null || !aCtx.getX3Application().equals(pLocalApp)) {
			pLocal = new CTermX3ResourcesLocal(this, aCtx.getX3Application(), aCtx.getX3Language());
			pLocalApp = aCtx.getX3Application();
		} else if (!aCtx.getX3Language().equals(pLocalLang)) {
			pLocal.setLang(aCtx.getX3Language());
		}
		// Recorded on both paths, so the next check compares against the language the reader now
		// has.
		pLocalLang = aCtx.getX3Language();
		return pLocal;
	}
}
