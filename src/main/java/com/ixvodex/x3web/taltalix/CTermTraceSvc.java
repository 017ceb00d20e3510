/*
 * Holds the web application's tracer in a servlet service, and keeps the last instance built in a
 * static field so that other code reaches the tracer through getTermTraceSvc.
 */
package com.ixvodex.x3web.taltalix;

import com.ixvodex.tracecli.CTraceCli;
import com.ixvodex.tracecli.ITracer;
import com.ixvodex.x3web.servlet.templates.CServletSvc;

/**
 * Service de traces de l'application web.
 */
public class CTermTraceSvc extends CServletSvc {
	private static final long serialVersionUID = 1L;

	private static CTermTraceSvc sTermTraceSvc;

	private final transient ITracer pTracer = new CTraceCli("TermServer", false, null, 0);

	public CTermTraceSvc() {
		super("TermTraceSvc", null);
		CTermTraceSvc.sTermTraceSvc = this;
	}

	/**
	 * @return l'instance du service, déclarée par la servlet Java.
	 */
	public static CTermTraceSvc getTermTraceSvc() {
		// Null until an instance has been built.
		return sTermTraceSvc;
	}

	/**
	 * @return le tracer de l'application web.
	 */
	public ITracer getTracer() {
		return pTracer;
	}
}
