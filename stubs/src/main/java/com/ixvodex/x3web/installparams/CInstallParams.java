// Replacement of an outside library that cannot be had here: the install parameters of the web applications.
package com.ixvodex.x3web.installparams;

import com.ixvodex.util.CXFileDir;
import com.ixvodex.util.CXFileUtf8;
import com.ixvodex.util.CXListUtils;
import com.ixvodex.util.CXStringUtils;
import com.ixvodex.x3web.bus.EWebAppId;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * The install parameters: the file {@value #FILE_NAME} (UTF-8) of the program root. Key
 * {@value #KEY_DATAROOT} is the data root; an application's keys start with its prefix, e.g.
 * "termserver.ctermconfig.deamon.port".
 */
public class CInstallParams extends Properties {

	private static final long serialVersionUID = 1L;

	public static final String FILE_NAME = "installparams.properties";
	public static final String KEY_DATAROOT = "dataroot";
	public static final String PREFIX_TERMSERVER = "termserver";

	private final String pProgramRoot;

	private CInstallParams(String aProgramRoot) {
		pProgramRoot = new File(aProgramRoot).getAbsolutePath();
	}

	/**
	 * @return aPrefix + "." + aName in lower case + ".", e.g. "termserver.ctermconfig.".
	 */
	public static String buildFullPrefixParam(String aPrefix, String aName) {
		return aPrefix + '.' + aName.toLowerCase() + '.';
	}

	/**
	 * @return the parameters read from the program root aRootDirPath.
	 */
	public static CInstallParams getInstallParams(String aRootDirPath) throws IOException {
		CInstallParams wParams = new CInstallParams(aRootDirPath);
		wParams.putAll(CXListUtils.getPropertiesFromFile(new CXFileUtf8(new File(aRootDirPath), FILE_NAME)));
		return wParams;
	}

	/**
	 * @return the directory of the custom data of the application: data root/CUSTOM/id/sub path...
	 */
	public CXFileDir getDataCustom(EWebAppId aAppId, Object[] aSubPath) {
		CXFileDir wDir = new CXFileDir(new CXFileDir(getDataRoot(), "CUSTOM"), aAppId.name());
		for (Object wName : aSubPath) wDir = new CXFileDir(wDir, String.valueOf(wName));
		return wDir;
	}

	/**
	 * @return the absolute path of the data root; a relative one resolves against the working directory.
	 */
	public String getDataRoot() {
		return new File(getProperty(KEY_DATAROOT)).getAbsolutePath();
	}

	/**
	 * @return the value as an int; 0 when absent or not an int.
	 */
	public int getIntProperty(String aKey) {
		return CXStringUtils.strToInt(getProperty(aKey), 0);
	}

	/**
	 * @return the absolute path of the program root.
	 */
	public String getProgramRoot() {
		return pProgramRoot;
	}

	/**
	 * Puts (never by setProperty) in aDest the parameters whose key starts with aPrefix.
	 * @param aKeepPrefix false: the keys are put without the prefix.
	 */
	public void putPrefixedParamsInProperties(String aPrefix, Properties aDest, boolean aKeepPrefix) {
		for (String wKey : stringPropertyNames()) {
			if (wKey.startsWith(aPrefix)) {
				aDest.put(aKeepPrefix ? wKey : wKey.substring(aPrefix.length()), getProperty(wKey));
			}
		}
	}
}
