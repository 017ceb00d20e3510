/*
 * Builds and caches one regional settings object per language on its first request. The default
 * language's file is read once, in the constructor, and set as the defaults of every other
 * language's properties, so a key missing from a language's file falls back to it.
 */
package taltalix.common;

import com.ixvodex.tracecli.ITracer;
import com.ixvodex.util.CXFileUtf8;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Regional settings of every language, read once from TERMSERVER/REGIONAL/&lt;LANG&gt;.properties;
 * the default language's settings stand behind a missing file or key.
 */
public class CTermRegionalSettingsList {

	/** Language whose settings stand behind the others */
	public static final String DEF_LANG = "ENG";

	private final ITracer pTracer;
	private final CTermFiles pFiles;
	private final Properties pDefault;
	private final ConcurrentHashMap<String, CTermRegionalSettings> pList = new ConcurrentHashMap<String, CTermRegionalSettings>();

	public CTermRegionalSettingsList(ITracer aTracer, CTermFiles aFiles) {
		pTracer = aTracer;
		pFiles = aFiles;
		pDefault = load(DEF_LANG, null);
	}

	/**
	 * @param aLang the language (upper case)
	 * @return its settings, the default language's ones behind (never null)
	 */
	public CTermRegionalSettings getSettings(String aLang) {
		// computeIfAbsent builds each language only once, even when asked concurrently. The key is
		// the text as given, so "eng" and "ENG" are two entries that read the same upper-cased
		// file.
		return pList.computeIfAbsent(aLang, wLang -> new CTermRegionalSettings(wLang, load(wLang, pDefault)));
	}

	/**
	 * @return the language's file read over aDefault; aDefault alone (or empty settings) if the
	 *         file is missing or unreadable
	 */
	private Properties load(String aLang, Properties aDefault) {
		// From the constructor aDefault is null, so the default language's missing keys fall to
		// the literals in CTermRegionalSettings.
		Properties wProp = new Properties(aDefault);
		CXFileUtf8 wFile = pFiles.getFileRegional(aLang);
		if (!wFile.exists()) {
			if (pTracer != null) pTracer.trace(this, "No regional settings file [" + wFile.getAbsolutePath() + "]");
			return wProp;
		}
		try (Reader wReader = new InputStreamReader(Files.newInputStream(wFile.toPath()), StandardCharsets.UTF_8)) {
			wProp.load(wReader);
			if (pTracer != null) pTracer.trace(this, "Regional settings read [" + wFile.getAbsolutePath() + "]");
		} catch (Exception e) {
			if (pTracer != null) pTracer.trace(this, "Can't read regional settings [" + wFile.getAbsolutePath() + "]", e);
		}
		return wProp;
	}
}
