package com.ixvodex.x3web.taltalix;

import com.ixvodex.tracecli.ITracer;
import com.ixvodex.util.CException;
import com.ixvodex.util.CStringFacilities;
import com.ixvodex.util.IFormatedLog;
import com.ixvodex.x3web.installparams.CInstallParams;
import com.ixvodex.x3web.servlet.CServletFacilities;
import com.ixvodex.x3web.servlet.CServletResponse;
import com.ixvodex.x3web.servlet.templates.CServletSvc;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import taltalix.common.CTermConfig;
import taltalix.server.CTermSrvManager;

/**
 * Service de gestion de serveur de sessions web de WATERM. 
 */
public class CTermServerSvc extends CServletSvc {
	private static final long serialVersionUID = 1L;

	/**
	 * Version du service termServerSvc.
	 */
	public final static String SVC_VERSION = "16w-2008,01,01-12:00:00"; 
	public final static String SVC_BUILD_DATE = "Tuesday, 2008 january 01 at 12:00:00";
	public final static String SVC_BUILD_NUM = "Juliet-2008,01,01-12:00:00";

	/**
	 * Constante interne.
	 */
	private final static String SVC_INITFAILED = "TERMINAL SERVER INITIALIZATION FAILED";

	/**
	 * This is computed when the class is loaded, so CWebAppSvc's resources must already be
	 * readable by then.
	 */
	final static String SVC_TITLE = CWebAppSvc.getWebAppResources().getTitle("termsrv.svc");
	/**
	 * Le service de 'Traces'.
	 */
	private ITracer pTracer;

	/**
	 * Le service de 'Logs'.
	 */
	private IFormatedLog pFormatedLog;

	/**
	 * Instance du service.
	 */
	private static CTermServerSvc sTermServerSvc;

	/**
	 * Instance du manager serveur de TermServer. 
	 */
	private CTermSrvManager pTermSessManager;

	public CTermServerSvc() {
		super(SVC_TITLE, null);
		// Each construction overwrites the static reference, so getTermServerSvc returns the most
		// recently built instance, or null before any.
		CTermServerSvc.sTermServerSvc = this;
	}

	/**
	 * A la fin de la servlet, DESTRUCTION du serveur de Session.
	 */
	@Override
	public void destroy() {
		try {
			// The manager is null when init failed.
			if (pTermSessManager != null) {
				pTermSessManager.destroy();
			}
			pTermSessManager = null;
			super.destroy();

			log(CServletFacilities.buildLigneEnd(getTitle()));

		}catch (Exception e) {
			// If the manager's destroy throws, super.destroy() and the closing banner are skipped
			// and the error is only reported here.
			logErrOnDestroy(e);
		}
	}

	/**
	 * Affichage 'constructeur' des informations de TermServer.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		CServletResponse wDocument   = new CServletResponse(getTitle(), genPageInfosContent());
		wDocument.send(response);
	}

	/**
	 * @return le contenu HTML de la page d'informations : la version du service et l'état du
	 *         serveur de terminaux, ou l'échec de son initialisation.
	 */
	private String genPageInfosContent() {
		StringBuilder wSB = new StringBuilder();
		wSB.append("<p>Version ").append(SVC_VERSION).append("<br>Build ").append(SVC_BUILD_NUM)
				.append("<br>").append(SVC_BUILD_DATE).append("</p>\n");
		if (pTermSessManager == null) {
			wSB.append("<p>").append(SVC_INITFAILED).append("</p>\n");
		} else {
			wSB.append("<p>Port ").append(pTermSessManager.getTermConfig().getDeamonPort()).append("</p>\n");
			wSB.append("<h2>Sessions</h2>\n<pre>").append(htmlEscape(pTermSessManager.getDomSessions())).append("</pre>\n");
			wSB.append("<h2>Configuration</h2>\n<pre>").append(htmlEscape(pTermSessManager.getDomConfig())).append("</pre>\n");
		}
		return wSB.toString();
	}

	private static String htmlEscape(String aText) {
		return aText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * @return L'instance du service de gestion des sessions, déclaré par la servlet Java.
	 */
	public static CTermServerSvc getTermServerSvc() {
		return sTermServerSvc;
	}

	/**
	 * @return le Manager des Sessions pour Waterm. 
	 */
	public CTermSrvManager getTermServer() {
		return pTermSessManager;
	}

	/**
	 * Initialisation des composants de l'application web :
	 * <ul>
	 * <li> Les logs en local.
	 * <li> Le serveur de session.  
	 * </ul>
	 */
	@Override()
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		log(CServletFacilities.buildLigneBegin(getTitle()));

		// These two lookups are outside the try, so a failure here skips both the SVC_INITFAILED
		// report and the closing banner.
		pTracer = CTermTraceSvc.getTermTraceSvc().getTracer();
		pFormatedLog = CTermLogSvc.getFormatedLog();
		try {
			CInstallParams wInstallParams = CWebAppSvc.getInstallParams();
			CTermConfig wTermConfig = new CTermConfig(pTracer, wInstallParams);


			log(CStringFacilities.toStringDescr("Nb parameters read in CInstallParams", wTermConfig.size()));

			// Initialisation du CTermSrvManager.
			pTermSessManager = new CTermSrvManager(pTracer, pFormatedLog, wTermConfig);
			log(CStringFacilities.toStringDescr("TermServer", pTermSessManager.toStringDescr()));

			// Trace l'etat du serveur de sessions.
			log(CStringFacilities.toStringDescr("Init ok, server port", wTermConfig.getDeamonPort()));


		} catch (Exception e) {
			// Each report is guarded separately, so a failing tracer or log service does not stop
			// the others. The exception is not rethrown: init returns normally and getTermServer
			// then returns null.
			try{	pTracer.trace(this, SVC_INITFAILED, e);	} catch (Exception e2) {}

			try{ pFormatedLog.logErr(this, SVC_INITFAILED, e); } catch (Exception e2) {}
			log(SVC_INITFAILED);
			log(CException.eInString(e));

		} finally {
			// The closing banner is logged on success and on failure, matching the opening one.
			log(CServletFacilities.buildLigneEnd(getTitle()));
		}
	}
}
