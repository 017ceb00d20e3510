// Replacement of an outside library that cannot be had here: the formatter of X3 field values.
package com.ixvodex.x3.formater;

/**
 * Checks and formats field values after an X3 format and the user's regional settings.
 * <p>
 * Formats: [kind[:]][options][length][.decimals]. Kinds: K (or none) alphanumeric, # digits
 * only, N numeric, D date. Option A: upper case. Examples: "" free, "10" or "K:10" ten
 * characters, "K:A3" three upper-case characters, "#6" six digits, "N:8.2" eight integer and two
 * decimal digits, "N" any number, "D" a date with a four-digit year, "D:8" with a two-digit year.
 * <p>
 * X3 values ({@link #formatField}): numbers as "-1234.5", dates as "YYYYMMDD" ("" or zeros for
 * none). Field values (typed, shown, and sent back to X3) use the user's settings: "1234,50",
 * "31/01/2024".
 */
public interface IFormater {

	public int getKind();

	public boolean isValid();

	public String toStringDescr();

	/** Display form of numbers with the thousand separator. */
	public void setVOn(boolean aOn);

	/** Display form of a zero number or a missing date left empty. */
	public void setZOn(boolean aOn);

	/** Month names, January first, accepted in place of the month number in a typed date. */
	public void setMonthList(String[] aMonths);

	/**
	 * @param aOrder order of the date parts, e.g. "DMY", "MDY", "YMD".
	 * @param aSep separator shown between them.
	 * @param aPivot first year of the hundred years a two-digit year falls in, e.g. 1970.
	 */
	public void setUserDateFormat(String aOrder, String aSep, int aPivot);

	public void setUserDecimalSep(String aSep);

	public void setUserThousandSep(String aSep);

	/** @return true when the character may be typed in a field of this format. */
	public boolean inputCheckChar(IFormat aFormat, char aChar) throws Exception;

	/** @return the value to edit, from the field's value, when the field gets the focus. */
	public String inputGetFocusInValue(IFormat aFormat, String aValue) throws Exception;

	/**
	 * @return the checked and formatted field value, from the typed text, when the field loses
	 * the focus.
	 * @throws Exception when the text does not fit the format.
	 */
	public String inputGetFocusOutValue(IFormat aFormat, String aValue) throws Exception;

	/**
	 * @param aDisplay true for the display form (see {@link #setVOn}, {@link #setZOn}).
	 * @return the field value of an X3 value.
	 */
	public String formatField(IFormat aFormat, String aX3Value, boolean aDisplay) throws Exception;
}
