/*
 * Adapts the X3 client configuration of the terminal server, and copies one language's regional
 * settings into the client's formatter.
 */
package taltalix.common;

import com.ixvodex.tracecli.ITracer;
import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiClientConfig;

import java.util.Properties;

/**
 * Configuration of the X3 clients of the terminal server: the install parameters
 * termserver.ctermconfig.adxclient.* (given without this prefix), and the regional settings of
 * the session's language for their formatter.
 */
public class CTermAdapiConfig extends CAdapiClientConfig {

	public CTermAdapiConfig(ITracer aTracer, Properties aProps) {
		super(aTracer, aProps);
	}

	public void setRegionalSettings(CTermRegionalSettings aSettings) {
		// The month list may be null when the regional file gives none; it is passed on as is,
		// with the other five values in this order.
		setRegional(aSettings.getMonthList(), aSettings.getDateOrder(), aSettings.getDateSepStr(), aSettings.getDatePivot(),
				aSettings.getDecimalSepStr(), aSettings.getThousandSepStr());
	}
}
