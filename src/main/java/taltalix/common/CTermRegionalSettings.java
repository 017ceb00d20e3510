/*
 * Reads one language's date and number formats once, at construction, from properties whose
 * defaults may chain to another language's file, and gives them back unchanged.
 */
package taltalix.common;

import java.util.Properties;

/**
 * Regional settings of a language: date order, separator and pivot year, decimal and thousand
 * separators, month names. Read from a properties file with the keys date.order (e.g. DMY),
 * date.sep, date.pivot (4-digit year: two-digit years from its last two digits up belong to its
 * century, the others to the next), decimal.sep, thousand.sep and months (the twelve names,
 * separated by commas).
 */
public class CTermRegionalSettings {

	private final String pLang;
	private final String pDateOrder;
	private final String pDateSep;
	private final int pDatePivot;
	private final String pDecimalSep;
	private final String pThousandSep;
	private final String[] pMonths;

	/**
	 * @param aLang the language
	 * @param aProp the settings (their defaults stand behind the missing keys)
	 */
	CTermRegionalSettings(String aLang, Properties aProp) {
		pLang = aLang;
		// Each value comes from the file, then from the properties' defaults, and only then from
		// the literal given here: date.sep falls to "/" only when neither the language file nor
		// its default file sets it.
		pDateOrder = aProp.getProperty("date.order", "DMY");
		pDateSep = aProp.getProperty("date.sep", "/");
		// The date.pivot text goes through CTermObject.strToInt, with 1970 given as the fallback
		// value.
		pDatePivot = CTermObject.strToInt(aProp.getProperty("date.pivot"), 1970);
		pDecimalSep = aProp.getProperty("decimal.sep", ".");
		pThousandSep = aProp.getProperty("thousand.sep", "");
		String wMonths = aProp.getProperty("months");
		// Spaces around the commas are dropped, so "Jan , Feb,Mar" gives Jan, Feb and Mar; the
		// count is not checked against twelve.
		pMonths = (wMonths == null || wMonths.length() == 0) ? null : wMonths.split("\\s*,\\s*");
	}

	public String getLang() {
		return pLang;
	}

	public String getDateOrder() {
		return pDateOrder;
	}

	public String getDateSepStr() {
		return pDateSep;
	}

	public int getDatePivot() {
		return pDatePivot;
	}

	public String getDecimalSepStr() {
		return pDecimalSep;
	}

	public String getThousandSepStr() {
		return pThousandSep;
	}

	/** @return the month names, January first; null if the file gives none */
	public String[] getMonthList() {
		return pMonths;
	}
}
