/*
 * Resolves every file path of the terminal server from two roots, the tools dir and the data dir.
 * Instances come from newLocalFiles, which takes the local program root and the data root from its
 * install parameters, or from newWebAppFiles, which takes both roots from the configuration. Each
 * getter builds a new file object on every call; only the log dirs are created along the way.
 */
package taltalix.common;

import com.ixvodex.util.CXFile;
import com.ixvodex.util.CXFileDir;
import com.ixvodex.util.CXFileText;
import com.ixvodex.util.CXFileUtf8;
import com.ixvodex.x3web.installparams.CInstallParams;

import java.io.File;

/**
 * Files of the terminal server. The tools dir (program root) holds TERMSERVER/WIND (local
 * windows), TERMSERVER/VT (video terminals) and TERMSERVER/REGIONAL (regional settings); the data
 * dir (data root) holds the X3 published data and SERVERSLOGS/TALTALIX (trace and log files).
 */
public class CTermFiles {

	/** System property of the program root in local mode */
	public static final String PROP_ROOT = "x3web.root";
	/** Program root in local mode when the system property is not set */
	public static final String DEF_ROOT = "src/main/x3web";

	private static final String DIR_TERMSERVER = "TERMSERVER";
	private static final String FILE_VT_TERMLIST = "vtlist.properties";
	private static final String FILE_VT_TERMLIST_CUSTOM = "vtlist_custom.properties";

	private final CXFileDir pToolsDir;
	private final CXFileDir pDataDir;

	/** Both paths are absolute, as the install parameters give them. */
	private CTermFiles(String aToolsPath, String aDataPath) {
		// No check is made that the dirs exist, so a wrong root shows only when a file is read or
		// written.
		pToolsDir = new CXFileDir(aToolsPath);
		pDataDir = new CXFileDir(aDataPath);
	}

	/** @return the absolute program root of the local mode: system property x3web.root, default src/main/x3web */
	public static String getLocalRoot() {
		// A relative value, the default included, is resolved against the working directory of the
		// process, so the result depends on where the JVM was started.
		return new File(System.getProperty(PROP_ROOT, DEF_ROOT)).getAbsolutePath();
	}

	/** @return the files of the local mode: the local program root, the data root of its install parameters */
	public static CTermFiles newLocalFiles() throws Exception {
		String wRoot = getLocalRoot();
		// Reading the install parameters may throw, for example when the root holds none; the
		// exception goes to the caller.
		return new CTermFiles(wRoot, CInstallParams.getInstallParams(wRoot).getDataRoot());
	}

	/** @return the files of the web application, as the configuration's install parameters give them */
	public static CTermFiles newWebAppFiles(CTermConfig aConfig) {
		return new CTermFiles(aConfig.getInstallToolPath(), aConfig.getInstallDataPath());
	}

	public CXFileDir getX3WebToolsDir() {
		return pToolsDir;
	}

	public CXFileDir getX3WebDataDir() {
		return pDataDir;
	}

	/** @return the directory TERMSERVER/aSubDir of the tools dir */
	private CXFileDir getDirTermServer(String aSubDir) {
		return new CXFileDir(new CXFileDir(pToolsDir, DIR_TERMSERVER), aSubDir);
	}

	/** @return the directory SERVERSLOGS/TALTALIX/aSubDir of the data dir, created if missing */
	private CXFileDir getDirLogs(String aSubDir) {
		// The dir is created on each call, so a log dir removed while the server runs is made
		// again the next time a trace or log file is asked for.
		CXFileDir wDir = new CXFileDir(new CXFileDir(new CXFileDir(pDataDir, "SERVERSLOGS"), "TALTALIX"), aSubDir);
		wDir.createHierarchy();
		return wDir;
	}

	/** @return the description of a local window: TERMSERVER/WIND/&lt;id&gt;.xml */
	public CXFileText getFileWindow(String aWindowId) {
		// The window id is used as given, case included.
		return new CXFileText(getDirTermServer("WIND"), aWindowId + ".xml");
	}

	/** @return the list of the video terminals: TERMSERVER/VT/vtlist.properties */
	public CXFileUtf8 getFileVTTermList() {
		return new CXFileUtf8(getDirTermServer("VT"), FILE_VT_TERMLIST);
	}

	/** @return the site's own list of the video terminals (may not exist): TERMSERVER/VT/vtlist_custom.properties */
	public CXFileUtf8 getFileVTTermListCustom() {
		return new CXFileUtf8(getDirTermServer("VT"), FILE_VT_TERMLIST_CUSTOM);
	}

	/** @return the regional settings of a language: TERMSERVER/REGIONAL/&lt;LANG&gt;.properties */
	public CXFileUtf8 getFileRegional(String aLang) {
		// The language is upper-cased, so "eng" and "ENG" both name ENG.properties; a null
		// language throws.
		return new CXFileUtf8(getDirTermServer("REGIONAL"), aLang.toUpperCase() + ".properties");
	}

	/** @return the local trace file: SERVERSLOGS/TALTALIX/TRACE/TermServer.trc of the data dir */
	public CXFile getFileTrace() {
		return new CXFile(getDirLogs("TRACE"), "TermServer.trc");
	}

	/** @return the local log file: SERVERSLOGS/TALTALIX/LOG/TermServer.log of the data dir */
	public CXFile getFileLog() {
		return new CXFile(getDirLogs("LOG"), "TermServer.log");
	}
}
