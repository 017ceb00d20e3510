/*
 * Takes a snapshot of the configured X3 application when built, so later changes to the
 * configuration are not seen. isValid tells whether all four values are present to open that
 * application at once.
 */
package taltalix.common;

import com.ixvodex.util.CStringFacilities;

/**
 * The X3 application that the configuration names (session.solution, session.folder,
 * session.hostname, session.port): sessions open it straight away when all four are set.
 */
public class CTermConfigSelectX3App {

	private final String pSolution;
	private final String pFolder;
	private final String pHostname;
	private final int pPort;

	public CTermConfigSelectX3App(CTermConfig aConfig) {
		pSolution = aConfig.getSessionSelectSolution();
		pFolder = aConfig.getSessionSelectFolder();
		pHostname = aConfig.getSessionSelectHost();
		pPort = aConfig.getSessionSelectPort();
	}

	public String getSolution() {
		return pSolution;
	}

	public String getFolder() {
		return pFolder;
	}

	public String getHostname() {
		return pHostname;
	}

	public int getPort() {
		return pPort;
	}

	/** @return true when the solution, folder, host name and port are all set */
	public boolean isValid() {
		// Empty strings count as unset, like null, and a port of zero or below is invalid:
		// solution, folder and host set with port 0 gives false.
		return isSet(pSolution) && isSet(pFolder) && isSet(pHostname) && pPort > 0;
	}

	private static boolean isSet(String aValue) {
		return aValue != null && aValue.length() != 0;
	}

	/**
	 * Gives the four values in one description line for traces, whether or not they are valid,
	 * appended in the same order as the fields.
	 */
	public String toStringDescr() {
		StringBuilder wSB = new StringBuilder();
		CStringFacilities.addInStringDescr(wSB, "Solution", pSolution);
		CStringFacilities.addInStringDescr(wSB, "Folder", pFolder);
		CStringFacilities.addInStringDescr(wSB, "Hostname", pHostname);
		CStringFacilities.addInStringDescr(wSB, "Port", pPort);
		return wSB.toString();
	}
}
