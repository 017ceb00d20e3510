/*
 * Builds the web application's log when the servlet starts and shares it statically, so that code
 * without a reference to the servlet can reach it.
 */
package com.ixvodex.x3web.taltalix;

import com.ixvodex.util.IFormatedLog;
import com.ixvodex.x3web.servlet.templates.CServletSvc;

import javax.servlet.ServletException;

import taltalix.common.CTermFiles;
import taltalix.common.CTermLogLocal;

/**
 * Service de logs de l'application web : le log formaté, dans un fichier sous la racine des données.
 */
public class CTermLogSvc extends CServletSvc {
	private static final long serialVersionUID = 1L;

	private static IFormatedLog sFormatedLog;

	public CTermLogSvc() {
		super("TermLogSvc", null);
	}

	/**
	 * @return le log formaté de l'application web.
	 */
	public static IFormatedLog getFormatedLog() {
		// Null until init has run.
		return sFormatedLog;
	}

	@Override
	public void init() throws ServletException {
		try {
			// A failure to build the log, such as unreadable install parameters, is rethrown, so
			// the service fails to start and the log stays null.
			sFormatedLog = new CTermLogLocal(CTermFiles.newLocalFiles());
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}
}
