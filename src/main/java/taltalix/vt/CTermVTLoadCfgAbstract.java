package taltalix.vt;

import com.ixvodex.util.CXFileUtf8;
import com.ixvodex.util.CXListUtils;
import com.ixvodex.util.CXStringUtils;

import java.util.Properties;

import taltalix.common.CTermException;
import taltalix.common.CTermObject;

/**
 * Video Terminal base loading class<br>
 * VT config file naming depends on sub class (see {@link #getFile}).<br>
 * Config files, each one overriding the previous:<br>
 * VT100 File root<br>
 * VT220 VT specific file<br>
 * VT220_WYSETERM VT specific emulator file<br>
 */
public abstract class CTermVTLoadCfgAbstract extends CTermObject {
	// VT naming files
	private static final String VT_PROTOCOL_PREFIX = "VT";
	/**
	 * The separator splits a name like VT220_WYSETERM into the terminal type VT220 and the
	 * emulator WYSETERM.
	 */
	private static final char SEP_TERM = '_';

	public static final String VT_100 = VT_PROTOCOL_PREFIX + "100";
	public static final String VT_220 = VT_PROTOCOL_PREFIX + "220";

	/**
	 * This root file is always read first and must exist. The type file and then the emulator file
	 * override its keys.
	 */
	private static final String sTermRoot = VT_100;

	private CXFileUtf8 pFileRoot;
	private CXFileUtf8 pFileTerm;
	private CXFileUtf8 pFileEmul;
	private String pTermType;
	private String pTermEmul;

	/**
	 * Constructeur - Set Video Terminal Spec
	 *
	 * @param aCreator
	 *            Owner or null
	 * @param aVT
	 *            Video terminal
	 * @throws Exception
	 */
	public CTermVTLoadCfgAbstract(CTermObject aCreator, String aVT) throws Exception {
		super(aCreator);

		pFileRoot = null;
		pFileTerm = null;
		pFileEmul = null;

		pTermType = null;
		pTermEmul = null;
		// Check terminal type and emulator
		initFiles(aVT);
	}

	/**
	 * Virtual method : Get full path file<br>
	 *
	 * @param aFileName
	 *            File name
	 * @return Returns File
	 */
	public abstract CXFileUtf8 getFile(String aFileName);

	/**
	 * Check VT spec files Init 3 terminal config files
	 *
	 * @param aVTerm
	 *            Terminal name
	 * @throws Exception
	 */
	private void initFiles(String aVTerm) throws Exception {
		// Default root VT file
		String wVTerm = ((aVTerm == null) || (aVTerm.length() == 0)) ? sTermRoot : aVTerm;
		// A null or empty name falls back to VT100. Trimming and upper-casing mean config file
		// names are looked up in upper case.
		pTermType = CXStringUtils.strFullTrim(wVTerm).toUpperCase();
		pTermEmul = null;

		// The emulator suffix is removed before the type check, because the type file name carries
		// no suffix.
		if (pTermType.indexOf(SEP_TERM) != -1) {
			pTermEmul = CXStringUtils.strRight(pTermType, SEP_TERM);
			pTermType = CXStringUtils.strLeft(pTermType, SEP_TERM);
		}
		if (traceOn())
			traceWrite("Type=" + pTermType + " - Emul=" + ((pTermEmul == null) ? "" : pTermEmul));

		// Check that the root file is present
		pFileRoot = getFile(sTermRoot);
		// Only a missing root file is fatal. A missing type or emulator file just drops that
		// layer.
		if (!pFileRoot.exists())
			throw new CTermException("VT root config file [" + pFileRoot.getAbsolutePath() + " not found");

		pFileEmul = null;
		pFileTerm = null;

		// Check if the type file is present
		if (!sTermRoot.equals(pTermType)) {
			// If root name different as default local config
			pFileTerm = getFile(pTermType);
			if (!pFileTerm.exists()) {
				if (traceOn())
					traceWrite("VT config file [" + pFileTerm.getAbsolutePath() + " not found" + " - Use "
						+ sTermRoot);

				pFileTerm = null;
				// The type falls back to the root, so the emulator file is then looked up under
				// the root name. For example, VT220_WYSETERM with no VT220 file looks for
				// VT100_WYSETERM.
				pTermType = sTermRoot;
			}
		}
		// Check if the emulator file (type + emulator) is present
		if (pTermEmul != null) {
			pFileEmul = getFile(pTermType + SEP_TERM + pTermEmul);
			if (!pFileEmul.exists()) {
				// An emulator with no file is dropped, so getTermEmul and getTerminalVideo report
				// only what will really be loaded.
				pFileEmul = null;
				pTermEmul = null;
			}
		}
	}

	/**
	 * Get Current Video Terminal<br>
	 * <br>
	 * Terminal type without emulator e.g. VT100
	 *
	 * @return Terminal name
	 */
	public String getTermType() {
		return pTermType;
	}

	/**
	 * Get Current Video Terminal emulator<br>
	 * <br>
	 * e.g. WYSETERM
	 *
	 * @return Emulator name or null
	 */
	public String getTermEmul() {
		return pTermEmul;
	}

	/**
	 * Get Full Video Terminal Value<br>
	 * <br>
	 * If no emulator, terminal type e.g. VT100 else add _emulator e.g. VT220_WYSETERM<br>
	 *
	 * @return Terminal type with emulator
	 */
	public String getTerminalVideo() {
		StringBuilder wTmp = new StringBuilder(pTermType);
		if ((pTermEmul != null) && (pTermEmul.length() != 0))
			wTmp.append(SEP_TERM).append(pTermEmul);
		return wTmp.toString();
	}

	// **Properties management

	/**
	 * Get Full Properties
	 *
	 * @return Root+Type+Emul properties
	 * @throws Exception
	 */
	public Properties getProperties() throws Exception {
		// Order matters because putAll overwrites existing keys: root first, then type, then
		// emulator, so the most specific file wins.
		Properties wRoot = getRootProperties();
		Properties wType = getTypeProperties();
		if (wType != null)
			wRoot.putAll(wType);
		Properties wEmul = getEmulProperties();
		if (wEmul != null)
			wRoot.putAll(wEmul);
		return wRoot;
	}

	/**
	 * Get Properties - Root file<br>
	 * Root file is VT100<br>
	 *
	 * @return Root properties file
	 * @throws Exception
	 */
	protected Properties getRootProperties() throws Exception {
		if (traceOn())
			traceWrite("Read VT base config file " + pFileRoot.getAbsolutePath());
		return CXListUtils.getPropertiesFromFile(pFileRoot);
	}

	/**
	 * Get Properties - VT type file<br>
	 * If terminal type is not the root one, e.g. VT220<br>
	 * Check if exists terminal conf file<br>
	 *
	 * @return Terminal properties return null if none
	 * @throws Exception
	 */
	protected Properties getTypeProperties() throws Exception {
		if (pFileTerm != null) {
			if (traceOn())
				traceWrite("Read VT type config file " + pFileTerm.getAbsolutePath());
			return CXListUtils.getPropertiesFromFile(pFileTerm);
		}
		return null;
	}

	/**
	 * Get Terminal Propertie - Emul extension<br>
	 * If terminal emulator specified, e.g. VT100_IXVODEX or VT220_IXVODEX<br>
	 * Check if exists terminal emul config file<br>
	 *
	 * @return Emulator properties return null if none
	 * @throws Exception
	 */
	protected Properties getEmulProperties() throws Exception {
		if (pFileEmul != null) {
			if (traceOn())
				traceWrite("Read VT emulator config file " + pFileEmul.getAbsolutePath());
			return CXListUtils.getPropertiesFromFile(pFileEmul);
		}
		return null;
	}

	// **Test methods

	/**
	 * Protocol string to number<br>
	 * e.g. VT220 => 220
	 *
	 * @param aProtocolLabel
	 *            String protocol
	 * @return Integer/null if format error
	 */
	public static Integer protocolToNum(String aProtocolLabel) {
		if ((aProtocolLabel == null) || (aProtocolLabel.length() == 0))
			return null;
		// For example, "vt220_wyseterm" becomes "VT220_WYSETERM", then "VT220", then "220", which
		// returns 220. A label with no digits after the prefix returns null.
		String wNum = aProtocolLabel.toUpperCase().trim();
		// Extract VT protocol name from [VTnnn]_[emul]
		if (aProtocolLabel.indexOf(SEP_TERM) != -1)
			wNum = CXStringUtils.strLeft(wNum, SEP_TERM);
		wNum = CXStringUtils.strRight(wNum, VT_PROTOCOL_PREFIX);
		if ((wNum == null) || (wNum.length() == 0))
			return null;
		return CXStringUtils.strIsInt(wNum)
			? new Integer(wNum)
			: null;
	}

	/**
	 * Protocol number to string<br>
	 * e.g. 220 => VT220<br>
	 *
	 * @param aNum
	 *            Protocol number
	 * @return Protocol label - empty if aNum is null
	 */
	public static String numToProtocol(Integer aNum) {
		// A null number gives an empty string, never "VTnull".
		return (aNum == null)
			? ""
			: VT_PROTOCOL_PREFIX + aNum.toString();
	}

	/**
	 * <b>Check if the session protocol can be managed by the terminal</b><br>
	 * <br>
	 * Session must be <= to terminal. e.g. VT220 session can't be processed by a VT100<br>
	 *
	 * @param aProtSess
	 *            Session protocol number
	 * @param aProtTerm
	 *            Current terminal protocol
	 * @return
	 *         <ul>
	 *         <li><b>true</b>: Can be executed</li>
	 *         <li><b>false</b>: aProtSess is > aProtTerm or one arg is null</li>
	 *         </ul>
	 */
	public static boolean checkProtocol(Integer aProtSess, Integer aProtTerm) {
		// Unspecified protocols are never accepted
		if ((aProtSess == null) || (aProtTerm == null))
			return false;

		// Only terminal with no protocols cannot exec terminal specified sessions
		if (aProtTerm.intValue() < 100)
			return aProtSess.intValue() < 100;

		// Terminal protocols up to 3 digits: compare protocol groups
		if (aProtTerm.intValue() < 1000)
			return aProtSess.intValue() / 100 <= aProtTerm.intValue() / 100;

		// Error - terminal protocol exceeds 3 digits
		return false;
	}

}
