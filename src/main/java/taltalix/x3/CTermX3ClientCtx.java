/*
 * Holds a session's logon state and hands it to the X3 client through IAdapiClientCtx. The
 * application supplies host, port, solution and folder; while no application is set these are
 * empty strings or 0. The user, password and language are set together by setLogon or one by one.
 * Profile and style sheet are set with their time stamps. getStyle builds the style map lazily
 * from the sheet fetched through the X3 manager, and clearReferences drops the manager so that no
 * further sheet is read.
 */
package taltalix.x3;

import com.ixvodex.util.CXDomUtils;
import com.ixvodex.x3.comm.client.ixvodex.adapi.IAdapiClientCtx;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Context of the X3 connection of a session: the X3 application, the user, his password and
 * language, and what X3 gave at logon (profile and its time stamp, profile title, style sheet).
 */
public class CTermX3ClientCtx implements IAdapiClientCtx {

	private CTermX3Manager pX3Mgr = null;
	private CTermX3Application pX3App = null;
	private String pUserId = "";
	private String pPassword = "";
	private String pLanguage;
	private String pProfile = null;
	private long pProfTimeStampMilliSec = 0;
	private String pProfileTitle = "";
	private String pStyleSheet = null;
	private long pStyleSheetTimeStamp = 0;
	/** The styles of the style sheet by name, read on first use; null while not read */
	private HashMap<String, CTermX3Style> pStyles = null;

	public CTermX3ClientCtx(CTermX3Manager aX3Mgr, String aLang) {
		pX3Mgr = aX3Mgr;
		pLanguage = aLang;
	}

	/**
	 * After this call getStyle returns null for every name, because only the constructor sets the
	 * manager.
	 */
	void clearReferences() {
		pX3Mgr = null;
		pStyles = null;
	}

	public CTermX3Application getX3Application() {
		return pX3App;
	}

	public void setX3Application(CTermX3Application aApp) {
		pX3App = aApp;
	}

	@Override
	public String getServerHostname() {
		return pX3App == null ? "" : pX3App.getHostName();
	}

	@Override
	public int getServerPort() {
		return pX3App == null ? 0 : pX3App.getPortNum();
	}

	public int getX3ServerPort() {
		return getServerPort();
	}

	@Override
	public String getX3Solution() {
		return pX3App == null ? "" : pX3App.getX3SolutionId();
	}

	@Override
	public String getX3Folder() {
		return pX3App == null ? "" : pX3App.getX3FolderId();
	}

	/**
	 * Sets the user, his password and language of the next logon.
	 */
	public void setLogon(String aUser, String aPwd, String aLang) {
		pUserId = aUser;
		pPassword = aPwd;
		pLanguage = aLang;
	}

	@Override
	public String getUserId() {
		return pUserId;
	}

	public void setUserId(String aUserId) {
		pUserId = aUserId;
	}

	public String getX3UserId() {
		return pUserId;
	}

	@Override
	public String getX3Password(boolean aHidden) {
		// Hidden mode gives one star per character, so a 5-character password shows as five stars;
		// toString uses this mode.
		return aHidden ? "*".repeat(pPassword.length()) : pPassword;
	}

	@Override
	public String getLanguage() {
		return pLanguage;
	}

	public void setLanguage(String aLang) {
		pLanguage = aLang;
	}

	public String getX3Language() {
		return pLanguage;
	}

	public String getX3Profil() {
		return pProfile;
	}

	public long getX3ProfTimeStampMilliSec() {
		return pProfTimeStampMilliSec;
	}

	public void setX3Profil(String aProfile, long aTimeStampMilliSec) {
		pProfile = aProfile;
		pProfTimeStampMilliSec = aTimeStampMilliSec;
	}

	public String getX3ProfileTitle() {
		return pProfileTitle;
	}

	public void setX3ProfileTitle(String aTitle) {
		pProfileTitle = aTitle;
	}

	/**
	 * Sets the style sheet; its styles are read on first use.
	 */
	public void setX3StyleSheet(String aStyleSheet, long aTimeStampMilliSec) {
		pStyleSheet = aStyleSheet;
		pStyleSheetTimeStamp = aTimeStampMilliSec;
		// Dropping the built map makes the next getStyle read the new sheet.
		pStyles = null;
	}

	/**
	 * @return the style of the style sheet, null if none (or while the X3 client is closed)
	 */
	public CTermX3Style getStyle(String aStyleName) {
		// The sheet is read only while no map is built, a sheet is named and the manager is still
		// held.
		if (pStyles == null && pStyleSheet != null && pX3Mgr != null) {
			try {
				CXDomUtils wDom = pX3Mgr.getStyleSheet(pStyleSheet, pStyleSheetTimeStamp);
				if (wDom != null) {
					pStyles = new HashMap<String, CTermX3Style>();
					// Only element children of the root become styles, keyed by their NAM
					// attribute; a later element with the same NAM replaces an earlier one.
					for (Node wNode = wDom.getRootElmt().getFirstChild(); wNode != null; wNode = wNode.getNextSibling()) {
						if (wNode.getNodeType() == Node.ELEMENT_NODE)
							pStyles.put(((Element) wNode).getAttribute("NAM"), new CTermX3Style((Element) wNode));
					}
				}
			} catch (Exception e) {
				// A style sheet that can't be read gives no style
				pStyles = new HashMap<String, CTermX3Style>();
				// The empty map also stops further reads of the failing sheet until
				// setX3StyleSheet is called again.
				if (pX3Mgr.traceOn()) pX3Mgr.traceWrite("Can't read style sheet " + pStyleSheet, e);
			}
		}
		// A null DOM from the manager leaves the map null, so the read is tried again on the next
		// call.
		return pStyles == null ? null : pStyles.get(aStyleName);
	}

	@Override
	public String toString() {
		return "X3Application=" + pX3App + " User=" + pUserId + " Password=" + getX3Password(true) + " Lang=" + pLanguage + " Profile="
				+ pProfile + " (" + pProfTimeStampMilliSec + ") ProfileTitle=" + pProfileTitle + " StyleSheet=" + pStyleSheet + " ("
				+ pStyleSheetTimeStamp + ")";
	}
}
