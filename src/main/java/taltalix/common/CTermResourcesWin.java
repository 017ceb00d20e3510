/*
 * Reads window captions per language the same way as the messages, from the captions files, and
 * gives null for a caption that neither file holds.
 */
package taltalix.common;

/**
 * Window captions of a language, read from the classpath file
 * taltalix/resources/captions_&lt;LANG&gt;.properties (UTF-8), the default language's file behind.
 */
public class CTermResourcesWin extends CTermResources {

	/**
	 * @param aLang language of the captions
	 * @param aDefLang default language, whose captions stand behind the missing ones
	 */
	public CTermResourcesWin(String aLang, String aDefLang) {
		super("captions", aLang, aDefLang);
	}

	/** @return the caption of the key, null if missing */
	public String getCaption(String aKey) {
		return getText(aKey);
	}
}
