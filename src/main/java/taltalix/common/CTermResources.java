/*
 * Loads the texts of one language over those of a default language, both from classpath property
 * files read as UTF-8, and answers lookups with optional %s substitution. The default file is
 * required and the language file optional. A failure in either is recorded, not thrown, so lookups
 * still run on whatever was loaded. Titles and labels fall back to their key, messages to null.
 */
package taltalix.common;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * User messages, error messages, titles and labels of a language, read from the classpath file
 * taltalix/resources/messages_&lt;LANG&gt;.properties (UTF-8), the default language's file behind.<br>
 * A message's parameters are written %s in the text and replaced in order. A load failure is
 * kept for {@link #getLoadException()}, never thrown.
 */
public class CTermResources {

	public static final String RSRC_BTN_QUICKSELECT = "btn.quickselect";
	public static final String RSRC_BTN_SELECTION = "btn.selection";
	public static final String RSRC_TITLE_SPLASH_RECONNECT = "title.splash.reconnect";
	public static final String RSRC_TITLE_SPLASH_X3CONNECT = "title.splash.x3connect";

	private static final String RSRC_DIR = "taltalix/resources/";
	private static final String PARAM_MARK = "%s";

	private final Properties pTexts;
	private Exception pLoadException = null;

	/**
	 * @param aLang language of the texts
	 * @param aDefLang default language, whose texts stand behind the missing ones
	 */
	public CTermResources(String aLang, String aDefLang) {
		this("messages", aLang, aDefLang);
	}

	/**
	 * @param aBaseName name of the files, before "_&lt;LANG&gt;.properties"
	 */
	protected CTermResources(String aBaseName, String aLang, String aDefLang) {
		// The default texts are loaded first and become the defaults of pTexts, so a key missing
		// from the language file resolves to the default text.
		Properties wDefault = load(aBaseName, aDefLang, true);
		pTexts = new Properties(wDefault);
		// A null language, or the default one itself, adds nothing over the default texts.
		if (aLang != null && !aLang.equals(aDefLang)) {
			Properties wLang = load(aBaseName, aLang, false);
			if (wLang != null) pTexts.putAll(wLang);
		}
	}

	/**
	 * @param aMustExist true: a missing file is a load failure
	 * @return the file's texts, null if missing or unreadable
	 */
	private Properties load(String aBaseName, String aLang, boolean aMustExist) {
		// For example, base name messages and language FRA give
		// taltalix/resources/messages_FRA.properties.
		String wPath = RSRC_DIR + aBaseName + "_" + aLang + ".properties";
		try (InputStream wIn = CTermResources.class.getClassLoader().getResourceAsStream(wPath)) {
			if (wIn == null) {
				if (aMustExist) pLoadException = new CTermException("Resource file not found [" + wPath + "]");
				return null;
			}
			Properties wProp = new Properties();
			wProp.load(new InputStreamReader(wIn, StandardCharsets.UTF_8));
			return wProp;
		} catch (Exception e) {
			// A later failure replaces an earlier one, so only the last is kept.
			pLoadException = new CTermException("Can't load resource file [" + wPath + "]", e);
			return null;
		}
	}

	public Exception getLoadException() {
		return pLoadException;
	}

	public boolean hasLoadException() {
		return pLoadException != null;
	}

	/** @return the text of the key, null if missing */
	protected String getText(String aKey) {
		return aKey == null ? null : pTexts.getProperty(aKey);
	}

	/**
	 * @return the text with each %s replaced in order by a parameter (null gives ""), null if the
	 *         key is missing
	 */
	protected String getText(String aKey, String... aParams) {
		String wText = getText(aKey);
		if (wText == null) return null;
		StringBuilder wSB = new StringBuilder();
		int wFrom = 0;
		for (String wParam : aParams) {
			int wIdx = wText.indexOf(PARAM_MARK, wFrom);
			if (wIdx < 0) break;
			wSB.append(wText, wFrom, wIdx).append(wParam == null ? "" : wParam);
			wFrom = wIdx + PARAM_MARK.length();
		}
		// The tail after the last filled mark is copied as is, which also gives back the whole
		// text when there are no parameters.
		return wSB.append(wText.substring(wFrom)).toString();
	}

	/** @return the user message, its %s replaced by the parameters, null if the key is missing */
	public String getUserMsg(String aKey, String... aParams) {
		return getText(aKey, aParams);
	}

	/** @return the error message of the code, its %s replaced by the parameters, null if the code is missing */
	public String getMsgErr(String aCode, String... aParams) {
		return getText(aCode, aParams);
	}

	/** @return the title, the key itself if missing */
	public String getTitle(String aKey) {
		String wText = getText(aKey);
		return wText == null ? aKey : wText;
	}

	/** @return the label, the key itself if missing */
	public String getLabel(String aKey) {
		return getTitle(aKey);
	}
}
