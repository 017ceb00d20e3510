// Replacement of an outside library that cannot be had here: the X3 client library (its configuration).
package com.ixvodex.x3.comm.client.ixvodex.adapi;

import com.ixvodex.tracecli.ITracer;
import com.ixvodex.x3.formater.IFormater;

import java.util.Arrays;
import java.util.Properties;

/**
 * Configuration of an X3 client, from properties: "session.lang" the session's language (ENG when
 * missing), "formater.kind" the kind of its formatter (the standard one when missing),
 * "trace.on" and "trace.canal.adapi.level" its trace chanel. The regional settings of its
 * formatter are set apart.
 */
public class CAdapiClientConfig {

	private final Properties pProps;
	private int pSessionWeight = 0;
	private boolean pTraceChanelOn;
	private int pTraceChanelLevel;
	private String[] pMonths = null;
	private String pDateOrder = "DMY";
	private String pDateSep = "/";
	private int pDatePivot = 1970;
	private String pDecimalSep = ".";
	private String pThousandSep = "";

	/**
	 * @param aTracer taken for the callers' sake; the configuration traces nothing.
	 */
	public CAdapiClientConfig(ITracer aTracer, Properties aProps) {
		pProps = aProps;
		pTraceChanelOn = Boolean.parseBoolean(aProps.getProperty("trace.on", "false").trim());
		try {
			pTraceChanelLevel = Integer.parseInt(aProps.getProperty("trace.canal.adapi.level", "0").trim());
		} catch (NumberFormatException e) {
			pTraceChanelLevel = 0;
		}
	}

	public String getSessionLang() {
		return pProps.getProperty("session.lang", "ENG").trim();
	}

	/**
	 * @param aWeight weight of a session of this client on the X3 server.
	 */
	public void setSessionWeight(int aWeight) {
		pSessionWeight = aWeight;
	}

	public String getFormaterKind() {
		return pProps.getProperty("formater.kind", "").trim();
	}

	public boolean getClientTraceChanelOn() {
		return pTraceChanelOn;
	}

	public void setClientTraceChanelOn(boolean aOn) {
		pTraceChanelOn = aOn;
	}

	public int getClientTraceChanelLevel() {
		return pTraceChanelLevel;
	}

	public void setClientTraceChanelLevel(int aLevel) {
		pTraceChanelLevel = aLevel;
	}

	/**
	 * Sets the regional settings the client's formatter follows (see {@link IFormater}).
	 */
	public void setRegional(String[] aMonths, String aDateOrder, String aDateSep, int aDatePivot, String aDecimalSep,
			String aThousandSep) {
		pMonths = aMonths;
		pDateOrder = aDateOrder;
		pDateSep = aDateSep;
		pDatePivot = aDatePivot;
		pDecimalSep = aDecimalSep;
		pThousandSep = aThousandSep;
	}

	/**
	 * Gives the regional settings to a formatter.
	 */
	public void applyRegional(IFormater aFormater) {
		aFormater.setMonthList(pMonths);
		aFormater.setUserDateFormat(pDateOrder, pDateSep, pDatePivot);
		aFormater.setUserDecimalSep(pDecimalSep);
		aFormater.setUserThousandSep(pThousandSep);
	}

	/**
	 * @return every setting, one per line, the lines separated by aSep.
	 */
	public String toStringDescrFull(String aSep) {
		StringBuilder wSB = new StringBuilder();
		wSB.append("Properties=").append(pProps).append(aSep);
		wSB.append("SessionLang=").append(getSessionLang()).append(aSep);
		wSB.append("SessionWeight=").append(pSessionWeight).append(aSep);
		wSB.append("FormaterKind=").append(getFormaterKind()).append(aSep);
		wSB.append("TraceChanel On=").append(pTraceChanelOn).append(" Level=").append(pTraceChanelLevel).append(aSep);
		wSB.append("Regional DateOrder=").append(pDateOrder).append(" DateSep=").append(pDateSep).append(" DatePivot=")
				.append(pDatePivot).append(" DecimalSep=").append(pDecimalSep).append(" ThousandSep=").append(pThousandSep)
				.append(" Months=").append(Arrays.toString(pMonths));
		return wSB.toString();
	}
}
