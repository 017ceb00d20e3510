package taltalix.common;

import com.ixvodex.tracecli.ITracer;
import com.ixvodex.util.CConfig;
import com.ixvodex.util.CStringFacilities;
import com.ixvodex.util.CXFileDir;
import com.ixvodex.x3web.bus.EWebAppId;
import com.ixvodex.x3web.installparams.CInstallParams;

import java.util.Properties;

/**
 * Configuration du serveur de terminaux, remplie à partir des paramètres d'installation
 * préfixés par le nom de la classe. Les propriétés ne peuvent pas être modifiées par setProperty.
 */
public class CTermConfig extends CConfig {
	/**
	 * UID de la classe.
	 */
	private static final long serialVersionUID = -6277794429007066329L;

	private static final String CLIENT_TRACE_CHANEL_LEVEL = "adxclient.trace.canal.adapi.level";
	private static final String CLIENT_TRACE_HOST = "adxclient.trace.server.host";
	private static final String CLIENT_TRACE_ON = "adxclient.trace.on";
	private static final String CLIENT_TRACE_PORT = "adxclient.trace.server.port";
	private static final String DEAMON_PORT = "deamon.port";
	private static final String DEF_VIDEOTERM = "VT100";
	private static final String DISP_BTN_FILLING = "disp.btn.filling";
	private static final String DISP_BTN_JUSTIF = "disp.btn.justif";
	private static final String DISP_BTN_MAX = "disp.btn.max";
	private static final String DISP_CHAR_TRONCATURE = "disp.char.tronc";
	private static final String DISP_CHOOSE_TITLE = "disp.choose.title";
	private static final String DISP_LEFTLIST_STOP = "misc.stopleftliskey";
	private static final String DISP_SCREEN_FILLING = "misc.fillingchar";
	private static final String DISP_SCREEN_SWITCH = "disp.screen.switch";
	private static final String DISP_SCREEN_TITLE = "disp.screen.title";
	private static final String DISP_SELBOX_TITLE = "disp.selbox.title";
	private static final String DISP_TAB_CIRCULAR = "disp.tab.circular";

	public static final String JUSTIF_CENTER = "center";
	public static final String JUSTIF_LEFT = "left";
	public static final String JUSTIF_RIGHT = "right";

	private static final String LANG_ENG = "ENG";

	public static final String RECONNECT_IP = "IP";
	private static final String RECONNECT_PENDING_TIMEOUT = "reconnect.pending.timeout";
	private static final String VALUE_YES = "yes";
	public static final String RECONNECT_TERMID = "TERMID";
	private static final String RECONNECT_TERMID_TIMEOUT = "reconnect.termid.timeout";

	public static final String RECONNECT_X3USER = "X3USER";

	private static final String SESS_CHECKTERMMODE = "session.checktermmode";
	private static final String SESS_EXPERT_PWD = "session.expertpwd";
	private static final String SESS_LANGUAGE = "session.language";
	private static final String SESS_MONITOR_SLEEPTIME = "session.monitor.sleeptime";
	private static final String SESS_MONITOR_WAIT_TIMEOUT = "session.monitor.waitimeout";
	private static final String SESS_NBCOLS = "session.nbcolumns";
	private static final String SESS_NBLINES = "session.nblines";
	private static final String SESS_RECONNECT_MODE = "reconnect.mode";
	private static final String SESS_RECONNECT_RESIGN = "reconnect.resign";
	private static final String SESS_SEL_FOLDER = "session.folder";
	private static final String SESS_SEL_HOSTNAME = "session.hostname";
	private static final String SESS_SEL_PORT = "session.port";
	private static final String SESS_SEL_SOLUTION = "session.solution";
	private static final String SESS_TESTDELAY = "session.testdelay";
	private static final String SESS_TIMEOUT = "session.timeout";
	private static final String SESS_VIDEO_TERMINAL = "session.videoterminal";

	private static final String ECHO_CHARACTER = "echo.character";

	private static final String LOG_LEVEL = "log.level";

	private static final String LOGICAL_WARNING = "logical.warning";

	static final String SUBSETNAME = "ctermconfig";

	private static final String TABFORM_OPTIMIZE = "tabform.optimize";
	private static final String TABFORM_TITLES = "tabform.titles";

	private Character pCharTronc = null;

	private CInstallParams pInstallParams = null;
	/**
	 * Propriété de la langue par défaut des sessions.
	 */
	private String pLang = null;
	/**
	 * Propriété lisible d'une séquence de reconnexion.
	 */
	private String pReconnectMode = null;

	private String pReconnectResign = null;

	private String pVideoTerminal = null;
	/**
	 * Le tracer de la configuration.
	 */
	private ITracer pVTServerTracer;

	/**
	 * @param aTracer
	 *            le tracer de l'application.
	 */
	public CTermConfig(ITracer aTracer, CInstallParams aParams) throws Exception {
		super(aTracer);
		init(aTracer, aParams);
	}

	/**
	 * @param aTracer
	 *            le tracer de l'application.
	 */
	public CTermConfig(ITracer aTracer,String aRootDirPath) throws Exception {
		super(aTracer);
		// The install params are loaded from the given root directory instead of being passed in.
		init(aTracer, CInstallParams.getInstallParams(aRootDirPath));
	}

	/**
	 * Obtient le host du sous serveur de cache.
	 * @return l'hote du sous serveur de cache.
	 */
	public String getCacheServerHost() {
		// The cache settings are read from the full install parameters, not from the prefixed
		// subset copied into this object, so these key names are looked up as written.
		return pInstallParams.getProperty("cache.server.cacheserverhost");
	}

	/**
	 * Obtient la port du sous serveur de cache.
	 * @return la port du sous serveur de cache.
	 */
	public int getCacheServerPort() {
		return pInstallParams.getIntProperty("cache.server.cacheserverport");
	}

	/**
	 * @return le chemin virtuel du serveur de cache. 
	 */
	public String getCacheVirtPath() {
		return pInstallParams.getProperty("cache.server.cachevirtualpath");
	}

	/**
	 * @return le niveau de trace des messages envoyés depuis le client adapi.
	 */
	public int getClientTraceChanelLevel() {
		return getIntParam(CLIENT_TRACE_CHANEL_LEVEL);
	}

	/**
	 * @return le nom de l'hote serveur sur lequel envoyer des messages de
	 *         traces, pendant la mise au point du client AdApi.
	 */
	public String getClientTraceHost() {
		return getStrParam(CLIENT_TRACE_HOST);
	}

	/**
	 * @return un flag precisant si le client AdApi doit envoyer des
	 *         messages de traces au demarrage.
	 */
	public boolean getClientTraceOn() {
		return getBoolParam(CLIENT_TRACE_ON);
	}

	/**
	 * @return le port serveur sur lequel envoyer des messages de traces, pendant
	 *         la mise au point du client AdApi.
	 */
	public int getClientTracePort() {
		return getIntParam(CLIENT_TRACE_PORT);
	}

	public boolean isLogicalCloseWindows() {
		// An absent key gives true. A present value gives true only when it is exactly "yes" after
		// trimming, so an empty value gives false.
		return  (getParam(LOGICAL_WARNING) == null
				? true :
					VALUE_YES.equals(getParam(LOGICAL_WARNING)));
	}
	/**
	 * @return le port du DEAMON utilisé pour la gestion des connexions locales.
	 */
	public int getDeamonPort() {
		return getIntParam(DEAMON_PORT);
	}

	/**
	 * @return la langue par défaut des sessions.
	 */
	public String getDefaultLanguage() {
		return pLang;
	}

	/**
	 * @return la Videoterminal par défaut des sessions.
	 */
	public String getDefaultVideoTerminal() {
		return pVideoTerminal;
	}

	/**
	 * @return le caractère de remplissage des boutons.
	 */
	public char getDispBtnFilling() {
		// Only the first character of the value is used; an absent or empty value gives a space.
		String wParam = getParam(DISP_BTN_FILLING);
		if (wParam == null || wParam.length() == 0) {
			return ' ';
		} else {
			return wParam.charAt(0);
		}
	}

	/**
	 * @return la justification des boutons.
	 */
	public String getDispBtnJustif() {
		return getParam(DISP_BTN_JUSTIF);
	}

	/**
	 * Obtient le paramètre de taille max des bouttons.
	 */
	public int getDispBtnMax() {
		// -1 is passed as the fallback value.
		return getIntParam(DISP_BTN_MAX, -1);
	}

	/**
	 * Obtient le char de troncature utilisé.
	 * @return le caractère utilisé pour indiquer la troncature d'une zone de saisie dans une emulation.
	 */
	public Character getDispCharTronc() {
		return pCharTronc;
	}

	/**
	 * @return le flag d'affichage du titre avec une SelectBox dans les pages
	 *         choose.html.
	 */
	public boolean getDispChooseTitle() {
		return getBoolParam(DISP_CHOOSE_TITLE);
	}

	/**
	 * @return le code de la touche qui arrête le chargement d'une liste de
	 *         gauche.
	 */
	public int getDispLeftListStopKey() {
		return getIntParam(DISP_LEFTLIST_STOP);
	}

	/**
	 * @return le caractere de remplissage de l'ecran.
	 */
	public char getDispScreenFillingChar() {
		// Only the first character is used; an absent or empty value gives a space.
		String wParam = getParam(DISP_SCREEN_FILLING);
		if (wParam == null || wParam.length() == 0) {
			return ' ';
		} else {
			return wParam.charAt(0);
		}
	}

	/**
	 * @return le flag d'affichage des boutons de changement d'écran.
	 */
	public boolean getDispScreenSwitch() {
		return getBoolParam(DISP_SCREEN_SWITCH);
	}

	/**
	 * @return le flag d'affichage de la barre de titre.
	 */
	public boolean getDispScreenTitle() {
		return getBoolParam(DISP_SCREEN_TITLE);
	}

	/**
	 * @return le flag d'affichage du titre de la SelectBox.
	 */
	public boolean getDispSelBoxTitle() {
		return getBoolParam(DISP_SELBOX_TITLE);

	}

	/**
	 * @return le flag de navigation circulaire dans un onglet.
	 */
	public boolean getDispTabScrollCircular() {
		return getBoolParam(DISP_TAB_CIRCULAR);
	}

	/**
	 * @return le mot de passe pour le mode Expert.
	 */
	public String getExpertModePwd() {
		// The value is read with getProperty, so it bypasses the trimming done by getParam.
		return getProperty(SESS_EXPERT_PWD);
	}

	public boolean isEchoCharacter() {
		// An absent key gives true. Otherwise only the exact value "on" enables echo.
		return (getParam(ECHO_CHARACTER) == null
				? true :
				"on".equals(getParam(ECHO_CHARACTER)));
	}

	/**
	 * @param aSubDirPath Le nom du sous repertoire de donnees de l'application.
	 * @return le repertoire des donnees personnalisees de installation de
	 *         l'application.
	 */
	public CXFileDir getInstallDataCustom(
			String aSubDirPath) throws Exception {

		return pInstallParams.getDataCustom(
				EWebAppId.TERMSERVER, new Object[] {
						aSubDirPath, });

	}

	/**
	 * @return le repertoire des donnees de installation de l'application.
	 */
	public CXFileDir getInstallDataDir() {
		return new CXFileDir(getInstallDataPath());

	}

	/**
	 * @return le chemin correspondant au repertoire des donnees de installation
	 *         de l'application.
	 */
	public String getInstallDataPath() {
		return pInstallParams.getDataRoot();
	}

	public String getLogLevel() {
		return getParam(LOG_LEVEL);
	}

	/**
	 * @return le repertoire de travail de installation de l'application.
	 */
	public CXFileDir getInstallToolDir() {
		return new CXFileDir(getInstallToolPath());
	}

	/**
	 * @return le chemin correspondant au repertoire de travail de installation
	 *         de l'application.
	 */
	public String getInstallToolPath() {
		return pInstallParams.getProgramRoot();
	}

	/**
	 * Surcharge de la recherche d'un param pour supprimer les espaces en debut et fin.
	 * @param aKey nom du param cherche
	 * @return valeur du param
	 */
	@Override
	public String getParam(String aKey) {
		String wParam = super.getParam(aKey);
		if (wParam != null) {
			int wLen = wParam.length();
			// Trimming happens only when the first or last character is a space: " 80 " becomes
			// "80", but "80\t" is returned unchanged. The length check keeps charAt(0) from
			// failing on an empty value.
			if ( wLen > 0 &&
					(wParam.charAt(0) == ' ' || wParam.charAt(wLen - 1) == ' ')) {
				wParam = wParam.trim();
			}
		}
		return wParam;
	}

	/**
	 * @return un flag indiquant si le mode terminal doit etre indiqué à la connexion X3.
	 */
	public boolean getSessCheckTermMode() {
		return getBoolParam(SESS_CHECKTERMMODE);
	}

	public int getSessionDefNbCols() {
		return getIntParam(SESS_NBCOLS, 0);
	}

	public int getSessionDefNbLines() {
		return getIntParam(SESS_NBLINES, 0);
	}

	public long getSessionPendingTimeout() {	
		// The fallback is 3600000, which is 60 × 60 × 1000.
		return getLongParam(RECONNECT_PENDING_TIMEOUT, 3600000L);
	}

	public String getSessionSelectFolder() {
		return getParam(SESS_SEL_FOLDER);
	}

	public String getSessionSelectHost() {
		return getParam(SESS_SEL_HOSTNAME);
	}

	public int getSessionSelectPort() {
		return getIntParam(SESS_SEL_PORT, 0);
	}

	/**
	 * @return la solution du site par defaut 
	 */
	public String getSessionSelectSolution() {
		return getParam(SESS_SEL_SOLUTION);
	}

	public long getSessionTermIDTimeout() {
		return getLongParam(RECONNECT_TERMID_TIMEOUT, 2000L);
	}

	/**
	 * @return la temporisation minimale entre les tests.
	 */
	public int getSessionTestDelay() {
		return getIntParam(SESS_TESTDELAY);

	}

	/**
	 * @return le temps d'attente avant expiration d'une session.
	 */
	public long getSessionTimeout() {
		// The fallback is 3600000, which is 60 × 60 × 1000.
		return getLongParam(SESS_TIMEOUT, 3600000L);
	}

	public long getSessMonitorSleepTime() {
		// The value is read as an int and widened to long, so the configured value must fit in an
		// int.
		return getIntParam(SESS_MONITOR_SLEEPTIME, 2000);
	}

	public long getSessMonitorWaitTimeout() {
		// The value is read as an int and widened, so it must fit in an int.
		return getIntParam(SESS_MONITOR_WAIT_TIMEOUT, 5000);
	}

	/**
	 * @return le mode de reconnexion (IP, TERMID ou X3USER), vide si non renseigné.
	 */
	public String getSessReconnectMode() {
		return pReconnectMode;
	}

	public boolean getTabFormOptimize() {
		return getBoolParam(TABFORM_OPTIMIZE);
	}

	public boolean getTabFormTitles() {
		return getBoolParam(TABFORM_TITLES);
	}

	/**
	 * Initialisation.<br />
	 * @param aTracer le tracer du service de Gestion des Sessions.
	 * @param aParams les paramètres d'installation de l'application.
	 */
	private void init(ITracer aTracer, CInstallParams aParams) throws Exception {
		this.pVTServerTracer = aTracer;
		pInstallParams = aParams;

		String wClasseName = CStringFacilities.getClasseName(this.getClass());
		String wFullPrefixParam = CInstallParams.buildFullPrefixParam(CInstallParams.PREFIX_TERMSERVER, wClasseName);
		// The prefix is built from getClass(), so a subclass reads its parameters under its own
		// class name. The values are copied into this object before any of the derived fields
		// below are read.
		aParams.putPrefixedParamsInProperties(wFullPrefixParam, this, false);

		// MODE DE RECONNEXION
		pReconnectMode = getParam(SESS_RECONNECT_MODE);
		// Null is mapped to an empty string so the isSessReconnectMode* tests never call equals on
		// null. Those comparisons are case-sensitive, so "ip" matches no mode.
		pReconnectMode =  (pReconnectMode == null ? "" : pReconnectMode); 

		// CONFIRMATION SYSTEME LORS D'UNE RE SIGNATURE
		pReconnectResign = getParam(SESS_RECONNECT_RESIGN);

		// LANGUE PAR DEFAUT
		pLang = getProperty(SESS_LANGUAGE);
		// A missing or empty language falls back to ENG, and any other value is upper-cased, e.g.
		// "fra" becomes "FRA". It is read with getProperty, not the trimming getParam above.
		if (pLang == null || pLang.length() == 0) {
			pLang = LANG_ENG;
		} else {
			pLang = pLang.toUpperCase();
		}

		// VIDEOTERMINAL PAR DEFAUT
		pVideoTerminal = getProperty(SESS_VIDEO_TERMINAL);
		// The rule is the same as for the language: missing or empty gives VT100, and "vt220"
		// becomes "VT220".
		if (pVideoTerminal == null || pVideoTerminal.length() == 0) {
			pVideoTerminal = DEF_VIDEOTERM;
		} else {
			pVideoTerminal = pVideoTerminal.toUpperCase();
		}

		// CHAR DE TRONCAGE DANS EMULATION
		String wCharTronc = getParam(DISP_CHAR_TRONCATURE);
		// Only the first character is kept, e.g. "..." gives '.'. Null or empty gives a space, so
		// pCharTronc is never null after init.
		pCharTronc = (wCharTronc == null || wCharTronc.length() <= 0 ? ' ' : wCharTronc.charAt(0));
	}

	public boolean isSessReconnectModeIP() {
		return (this.getSessReconnectMode().equals(RECONNECT_IP));
	}

	public boolean isSessReconnectModeTERMID() {
		return (this.pReconnectMode.equals(RECONNECT_TERMID));
	}

	/**
	 * Obtient le besoin de confirmation d'une resignature sur X3 lors d'une reconnexion.
	 */
	public boolean isSessReconnectResign() {
		// This is true only for the exact value "yes"; an absent parameter gives false.
		return (pReconnectResign != null && VALUE_YES.equals(pReconnectResign));
	}

	/**
	 * @param aHasSelectedX3App non utilisé.
	 * @return un flag indiquant que le mode de reconnexion est X3USER.
	 */
	public boolean isSessReconnectModeX3USER(boolean aHasSelectedX3App) {
		return (this.pReconnectMode.equals(RECONNECT_X3USER));
	}


	/**
	 * @param aTracer le tracer de la configuration pour le client AdApi.
	 */
	public CTermAdapiConfig newAdapiConfig(ITracer aTracer) throws Exception {

		Properties wProp = new Properties();
		if (pInstallParams != null) {
			// The AdApi subset is selected with the fixed SUBSETNAME followed by "adxclient.", not
			// the class name used in init. It is copied into a new Properties, not into this
			// object.
			String wFullPrefixParam = CInstallParams.buildFullPrefixParam(CInstallParams.PREFIX_TERMSERVER, SUBSETNAME);

			wFullPrefixParam += ("adxclient.");

			pInstallParams.putPrefixedParamsInProperties(wFullPrefixParam, wProp, false);
		}
		return new CTermAdapiConfig(aTracer, wProp);
	}

	/**
	 * Interdiction de l'utilisation de setProperty.<br/>
	 * Cette operation genere une trace. 
	 */
	@Override
	public synchronized Object setProperty(String key, String value) {
		// pVTServerTracer is only assigned in init, after the CConfig constructor has run, so a
		// call made during super(aTracer) is dropped without a trace. The value is never stored
		// and null is always returned.
		if (pVTServerTracer != null) {
			pVTServerTracer.trace(this, "!!!!! CTermConfig.setProperty not allowed !!!!", new Exception("CTermConfig.setProperty not allowed"));
		}
		return null;
	}



}
