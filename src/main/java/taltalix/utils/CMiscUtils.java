/*
 * Formats text for activity log lines, whose fields are joined by LOG_SEP and whose entries must
 * stay on one line, and parses ampersand-separated key=value strings into Properties.
 */
package taltalix.utils;

import java.util.Properties;

/**
 * Small helpers: activity log lines and query strings.
 */
public class CMiscUtils {

	/** Separator of the fields of an activity log line */
	public static final char LOG_SEP = ';';

	/**
	 * Appends a text to an activity log line, after a separator unless the line is empty or
	 * already ends with one; line breaks become spaces so that the entry stays on one line.
	 * @param aLine text to append (null appends nothing)
	 * @param aSB beginning of the log line
	 * @return the whole log line
	 */
	public static String str2Log(String aLine, StringBuilder aSB) {
		// The separator is added even when aLine is null, so a null still adds one empty field:
		// "a" becomes "a;".
		if (aSB.length() != 0 && aSB.charAt(aSB.length() - 1) != LOG_SEP) aSB.append(LOG_SEP);
		if (aLine != null) {
			for (int i = 0; i < aLine.length(); i++) {
				char wChar = aLine.charAt(i);
				// Unlike str2LogMsg, this keeps a separator inside aLine, so the text may add
				// fields of its own.
				aSB.append((wChar == '\r' || wChar == '\n') ? ' ' : wChar);
			}
		}
		return aSB.toString();
	}

	/**
	 * Turns a user message into one field of an activity log line: control characters (line
	 * breaks, VT sequences' ESC) become spaces and the field separator becomes a comma.
	 * @param aMsg user message (null gives "")
	 * @return the message, fit for one field
	 */
	public static String str2LogMsg(String aMsg) {
		if (aMsg == null) return "";
		StringBuilder wSB = new StringBuilder(aMsg.length());
		for (int i = 0; i < aMsg.length(); i++) {
			char wChar = aMsg.charAt(i);
			// ISO controls, tabs included, become spaces before the trim, so a trailing CR LF
			// disappears: "Bye;now\r\n" gives "Bye,now".
			if (Character.isISOControl(wChar)) wChar = ' ';
			else if (wChar == LOG_SEP) wChar = ',';
			wSB.append(wChar);
		}
		return wSB.toString().trim();
	}

	/**
	 * Reads a query string "key1=value1&key2=value2" into properties: a pair without '=' gets an
	 * empty value, keys and values are trimmed.
	 * @param aQueryString query string (null or empty gives empty properties)
	 * @return the properties
	 */
	public static Properties propLoadFromQueryString(String aQueryString) {
		Properties wProp = new Properties();
		if (aQueryString == null) return wProp;
		// split drops trailing empty strings, and an empty pair gives a blank key that is skipped;
		// "a=1&&b" gives a=1 and b with an empty value, and an empty string gives no property.
		for (String wPair : aQueryString.split("&")) {
			// Only the first '=' splits, so "k=a=b" gives the value "a=b"; a repeated key keeps
			// its last value.
			int wIdx = wPair.indexOf('=');
			String wKey = (wIdx < 0 ? wPair : wPair.substring(0, wIdx)).trim();
			if (wKey.length() != 0) wProp.setProperty(wKey, wIdx < 0 ? "" : wPair.substring(wIdx + 1).trim());
		}
		return wProp;
	}
}
