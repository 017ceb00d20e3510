// Replacement of an outside library that cannot be had here: the base of the services' servlets.
package com.ixvodex.x3web.servlet.templates;

import com.ixvodex.tracecli.ITracer;

import javax.servlet.http.HttpServlet;

/**
 * Base of the services' servlets: a title, and the servlet log of HttpServlet.
 */
public class CServletSvc extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private final String pTitle;

	/**
	 * @param aTitle the title of the service.
	 * @param aTracer taken for the callers' sake (they all give null); the errors go to the servlet log.
	 */
	protected CServletSvc(String aTitle, ITracer aTracer) {
		pTitle = aTitle;
	}

	public String getTitle() {
		return pTitle;
	}

	/**
	 * Logs an error raised while the service was destroyed.
	 */
	protected void logErrOnDestroy(Exception e) {
		log(pTitle + " : error on destroy", e);
	}
}
