/*
 * Reads the install parameters and the web application's resources on their first request and
 * keeps them in static fields. Both getters are synchronized, so concurrent first calls read only
 * once.
 */
package com.ixvodex.x3web.taltalix;

import com.ixvodex.x3web.installparams.CInstallParams;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import taltalix.common.CTermFiles;

/**
 * Service de l'application web : ses paramètres d'installation et ses ressources, lus une seule
 * fois et tenus en statique, pour le mode local aussi (sans conteneur de servlets).
 */
public class CWebAppSvc {
	private static final String RSRC_WEBAPP = "taltalix/resources/webapp.properties";

	private static CInstallParams sInstallParams = null;

	private static CWebAppResources sWebAppResources = null;

	/**
	 * Les ressources de l'application web : les titres de ses services.
	 */
	public static class CWebAppResources extends Properties {
		private static final long serialVersionUID = 1L;

		/**
		 * @return le titre du service, ou sa clé quand il n'en a pas.
		 */
		public String getTitle(String aKey) {
			// Looks up title.<key>: getTitle("stock") gives the value of title.stock, or "stock"
			// when that key is absent.
			return getProperty("title." + aKey, aKey);
		}
	}

	/**
	 * @return les paramètres d'installation, lus sous la racine programme (propriété x3web.root).
	 */
	public static synchronized CInstallParams getInstallParams() {
		if (sInstallParams == null) {
			String wRoot = CTermFiles.getLocalRoot();
			try {
				// On failure the field stays null, so each later call reads again and throws
				// again.
				sInstallParams = CInstallParams.getInstallParams(wRoot);
			} catch (Exception e) {
				throw new IllegalStateException("Can't read the install parameters under [" + wRoot + "]", e);
			}
		}
		return sInstallParams;
	}

	/**
	 * @return les ressources de l'application web.
	 */
	public static synchronized CWebAppResources getWebAppResources() {
		if (sWebAppResources == null) {
			sWebAppResources = new CWebAppResources();
			// A missing resource gives a null stream, so building the reader fails and the catch
			// leaves the resources empty. The object is kept all the same, so no later call reads
			// the file again.
			try (Reader wReader = new InputStreamReader(CWebAppSvc.class.getClassLoader().getResourceAsStream(RSRC_WEBAPP), StandardCharsets.UTF_8)) {
				sWebAppResources.load(wReader);
			} catch (Exception e) {
				System.err.println("Can't read [" + RSRC_WEBAPP + "] " + e);
			}
		}
		return sWebAppResources;
	}
}
