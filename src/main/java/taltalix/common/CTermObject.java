package taltalix.common;

import com.ixvodex.tracecli.ITracer;
import com.ixvodex.util.CStringFacilities;
import com.ixvodex.util.CXStringUtils;
import com.ixvodex.util.IFormatedLog;
import com.ixvodex.x3web.taltalix.CWebAppSvc;

import taltalix.vt.CTermVTConfig;
import taltalix.win.windows.CTermWindow;

/**
 * Object de base servant de classe mère pour quasi tout les objets d'une session.<br>
 * Le constructeur reprend le pContext de la session pointant sur la session en cours.<br>
 * Elle contient :
 * <ul>
 * <li>des méthodes Error critiques utilisant {@link #errPost(String, String, String, String)}.</li>
 * <li>des méthodes de trace console : {@link #toConsole(String, boolean)}</li>
 * <li>des conversions String/int simplifiées et garanties sans plantage,
 * utilisant {@link #strToInt(String, int)} et {@link #strToInteger(String, int)}</li>
 * <li>et quelques autres méthodes utilitaires ...</li>
 * </ul>
 *
 */

public class CTermObject implements ITermTrace, Cloneable {
	/** 00 - champ declaration */
	private static final long sStartTimeMs = System.currentTimeMillis();
	
	/**
	 * Meant for the aNoExcep argument of the father constructor. That overload declares no checked
	 * exception, so calling it picks the form that needs no try/catch.
	 */
	public static final boolean NO_EXCEPTION = true;

	/**
	 * 01 - champ contexte de la session, référencé par tout le monde
	 */

	private CTermContext pContext = null;

	/** FONCTIONS */

	/** 
	 * 00 - constructeur a partir d'un sous-objet.<br>
	 * Il se contente de 'reprendre' le pContext du pere.
	 * @param aFather objet pere
	 * @param aNoExcep throws non controle pour valider les recherches qui n'ont pas d'exception
	 */
	public CTermObject(CTermObject aFather, boolean aNoExcep){
		// There is no assertNotNull here: a null father throws NullPointerException from getCtx().
		// The aNoExcep flag is not read; it only selects this overload.
		pContext = aFather.getCtx();
	}
	
	/** 
	 * 01 - constructeur a partir d'un sous-objet.<br>
	 * Il se contente de 'reprendre' le pContext du pere.
	 * @param aFather objet pere
	 * @throws Exception
	 */
	public CTermObject(CTermObject aFather) throws Exception{
		assertNotNull(aFather);
		// The child shares the father's session context rather than getting a copy, so every
		// object of a session points to one CTermContext.
		pContext = aFather.getCtx();
	}

	/**
	 * 02 - constructeur a partir d'un contexte de session.
	 * @param aCtx contexte de session en cours
	 * @throws Exception
	 */
	public CTermObject(CTermContext aCtx) throws Exception{
		assertNotNull(aCtx);
		pContext = aCtx;
	}
	
	/**
	 *  02 - ajout de traçe pour le mecanisme de recherche d'erreur
	 * @return
	 */
	public String getContextError() {
		// Null-tolerant so it can describe an error even after clearReferences() has dropped the
		// context.
		if (getCtx() == null || getCtx().getWindowsMgr() == null)
			return "no windows context";
		
		final CTermWindow wWin = getCtx().getWindowsMgr().windowPeek();
		// String.format prints a null window as "null", e.g. "on windows=null".
		return String.format("on windows=%s", wWin); 
	}

	/**
	 * 03 - clonage de CTermObject.<br/>
	 * Le contexte de session n'est pas cloné, car c'est l'objet par défaut
	 * @see java.lang.Object#clone()
	 */
	public CTermObject clone(){
		CTermObject clone;
		try {
			clone = (CTermObject)super.clone();
			// super.clone() is shallow, so the clone shares this session context; subclass fields
			// are copied shallowly too.
			clone.pContext = this.pContext;
			return clone;
		} catch (CloneNotSupportedException e) {
			// Unreachable in practice, since the class implements Cloneable; InternalError keeps
			// clone() free of a checked exception.
			throw new InternalError("Clone error - " + getClass().getSimpleName());
		}
	}
	
	/** 
	 * 04 - permet de libérer toutes les références ne servant plus.<br>
	 * En effet, la seule référence dans un objet unique est le pContext. 
	 */
	protected void clearReferences(){
		// After this, getCtx() is null. getLog, getITracer, traceOn and getContextError still
		// work, while getConfig, getResources, getSessionId and toConsole(String) throw
		// NullPointerException.
		pContext = null;
	}
	
	/** 
	 * 05 - renvoie le contexte de session, avec sa référence.
	 * @return pContext
	 */
	public CTermContext getCtx() {
		return pContext;
	}
	/**
	 * 06 - renvoie la config de la session.<br>
	 * Raccourci de getCtx().getConfig()
	 * @return config de la session en cours
	 */
	public CTermConfig getConfig() { 
		// Requires a context; there is no null guard, unlike getLog.
		return getCtx().getConfig();
	}
	/**
	 * 07 - renvoie la config adapi de la session.<br>
	 * Raccourci de getCtx().getAdapiConfig()
	 * @return config adapi de la session en cours
	 */
	public CTermAdapiConfig getAdapiConfig() { 
		return getCtx().getAdapiConfig();
	}
	/**
	 * 08 - renvoie le VTConfig de la session.<br>
	 * Raccourci de getCtx().vtGetConfig()
	 * @return vtconfig de la session en cours
	 */
	public CTermVTConfig getVTConfig() { 
		return getCtx().vtGetConfig();
	}
	
	/**
	 * 09 - renvoie les ressources de la session.<br> 
	 * d'emploi similaire a getCtx().getResources()
	 * @return ressources de la session en cours
	 */
	public CTermResources getResources() { 
		return getCtx().getResources();
	}
	
	/**
	 * 10 - renvoie le logger de la session.<br> 
	 * @return log de la session en cours, null sans contexte
	 */
	public IFormatedLog getLog() {
		return getCtx() == null ? null : getCtx().getLog();
	}

	/**
	 * 11 - renvoie le traceur de la session.<br> 
	 * @return traceur de la session en cours, null sans contexte
	 */
	public ITracer getITracer() {
		return getCtx() == null ? null : getCtx().getITracer();
	}

	public void setITracer(ITracer aTracer, boolean aTraceOn) {
		getCtx().getTrace().setITracer(aTracer, aTraceOn);
	}

	public String getSessionId() {
		return getCtx().getSessionId();
	}

	public String getClassName() {
		return getClassName(this.getClass());
	}

	/**
	 * 21 - test l'activation de trace d'erreur.<br/>
	 * Cette methode peut être surchargee pour eviter l'acces au log par getCtx()...
	 * @return true si trace active
	 */
	public boolean traceOn() {
		// Without a context tracing counts as off, so every trace* method becomes a no-op once
		// references are cleared.
		if (getCtx() == null) return false;
		final CTermTrace wTr = getCtx().getTrace();
		return wTr != null && wTr.traceOn();
	}

	/**
	 * 22 - Envoie une marque de debut de step dans le log, si traceOn.<br/>
	 * Le step permet d'enchainer des traces, et ainsi s'economiser l'enchainement des chaines (lisibilite, performance). 
	 * Il s'agit d'une marque fonctionnelle. 
	 * Il doit y avoir une marque end Step associe si l'on veut retrouver une trace coherente de l'enchainement.
	 * @param aStep text libre : un nom de function, une etiquette de module, etc
	 */
	public void traceBeginStep(String aStep) {
		// Each begin must be matched by traceEndStep(), or the chained trace text is left open.
		if (traceOn()) getCtx().getTrace().traceBeginStep(aStep);
	}
	/**
	 * 23 - Envoie une marque de fin de step dans le log, si traceOn. 
	 * @return Le text complet associe au begin step correspondant, "" si pas de trace.
	 */
	public String traceEndStep() {
		// Returns "" rather than null when tracing is off, so callers can concatenate the result
		// without a check.
		if (traceOn()) return getCtx().getTrace().traceEndStep();
		return "";
	}

	/**
	 * 24 - Ecrit une trace, si traceOn. 
	 * @param aLine la ligne de trace.
	 */
	public void traceWrite(String aLine) {
		if (traceOn()) getCtx().getTrace().traceWrite(aLine);
	}

	/**
	 * 25 - Ecrit la trace d'une exception, si traceOn. 
	 * @param e
	 */
	public void traceWrite(Throwable e) {
		if (traceOn()) getCtx().getTrace().traceWrite(e);
	}

	/**
	 * 26 - Ecrit une trace complementaire avec une exception, si traceOn. 
	 * @param aMsg message complementaire
	 * @param e
	 */
	public void traceWrite(String aMsg, Throwable e) {
		if (traceOn()) getCtx().getTrace().traceWrite(aMsg, e);
	}

	public void traceWriteTitle(String aTitle) {
		if (traceOn()) getCtx().getTrace().traceWriteTitle(aTitle);
	}

	// ---------------- FONCTION DE TEST ----------------
	/** 
	 * 30 - leve une exception si l'objet est null.<br>
	 * @param aObj
	 * @throws Exception
	 */
	public void assertNotNull(Object aObj) throws Exception {
		// The message text comes from the session resources, so building it needs a context.
		if (aObj == null)
			throw new CTermException(errGetMsgRsrc("misc.assertnull", null, null, null));
	}


	// ---------------- ERROR : CODES ET MESSAGES ----------------

	/**
	 * 31 - lancement d'une exception de msg explicite, en fonction d'un msg generique.<br>
	 * Dans ce cas, on combine le msg de cette fonction et celui d'origine.
	 * 
	 * @param e
	 * @param aMsg
	 * @throws Exception
	 */
	public void errPostMsg(Exception e, String aMsg) throws Exception{
		// The original message comes first, then CRLF, then aMsg. A null e.getMessage() appears as
		// "null", and e is kept as the cause.
		throw new CTermException(e.getMessage() + "\r\n" + aMsg,e);
	}
	/**
	 * 32 - lancement d'une exception simple.<br>
	 * Mais : le message ne mentionne pas de numéro ou objet spécial ...<br>
	 * On utilise ce constructeur quand on ne remonte pas une cause unitaire.
	 * @throws CTermException
	 */
	public static void errPostMsgStatic(String aMsg) throws Exception{
		// Static form: no object is attached to the exception, so it can be called without an
		// instance.
		throw new CTermException(aMsg);
	}
	/**
	 * 33 - lancement d'une exception simple, rattachee a cet objet.<br>
	 * Mais : le message ne mentionne pas de numéro ou objet spécial ...<br>
	 * On utilise ce constructeur quand on ne remonte pas une cause unitaire.
	 * @throws CTermException
	 */
	public void errPostMsg(String aMsg) throws Exception{
		throw new CTermException(this, aMsg);
	}

	/**
	 * 34 - lancer une exception explicite, depuis un message d'erreur des ressources.<br>
	 * 
	 * @param aCode Code erreur
	 * @throws CTermException
	 */
	public void errPost(String aCode) throws Exception{
		throw new CTermException(this, errGetMsgRsrc(aCode, null, null, null));
	}

	/**
	 * 35 - lancer une exception explicite, depuis un message d'erreur des ressources.<br>
	 * 
	 * @param aCode Code erreur
	 * @param aP1 Premier parametre variable
	 * @throws CTermException
	 */   
	public void errPost(String aCode, String aP1) throws Exception{
		throw new CTermException(this, errGetMsgRsrc(aCode, aP1, null, null));
	}

	/**
	 * 36 - lancer une exception explicite, depuis un message d'erreur des ressources.<br>
	 *
	 * @param aCode Code erreur
	 * @param aP1 Premier parametre variable
	 * @param aP2 Deuxième paramètre variable
	 * @throws CTermException
	 */
	public void errPost(String aCode, String aP1, String aP2) throws Exception{
		throw new CTermException(this, errGetMsgRsrc(aCode, aP1, aP2, null));
	}

	/** 
	 * 37 - lancer une exception explicite, depuis un message d'erreur des ressources.<br>
	 *
	 * @param aCode Code erreur
	 * @param aP1 Premier parametre variable
	 * @param aP2 Deuxième paramètre variable
	 * @param aP3 Troisième paramètre variable
	 * @throws CTermException
	 */
	public void errPost(String aCode, String aP1, String aP2, String aP3) throws Exception{
		throw new CTermException(this, errGetMsgRsrc(aCode, aP1, aP2, aP3));
	}

	/** 
	 * 38 - recuperer le message avec le code erreur
	 *
	 * @param aCode Code erreur
	 * @param aP1 Premier parametre variable
	 * @param aP2 Deuxième paramètre variable
	 * @param aP3 Troisième paramètre variable
	 * @return message d'erreur
	 */
	protected String errGetMsgRsrc(String aCode, String aP1, String aP2, String aP3){
		// The first null parameter ends the list and later ones are ignored. For example, (code,
		// null, "x", null) calls getMsgErr(code) and drops "x".
		if (aP1 == null){
			return getResources().getMsgErr(aCode);
		}else if (aP2 == null){
			return getResources().getMsgErr(aCode, aP1);
		}else if (aP3 == null){
			return getResources().getMsgErr(aCode, aP1, aP2);
		}
		return getResources().getMsgErr(aCode, aP1, aP2, aP3);
	}

	/** ****************** DESCRIPTION INTERNE ***************** */

	/** 
	 * 39 - ajoute la description de l'objet (SessionId) dans le StringBuilder.<br>
	 * @param aSB 
	 * @return aSB complete
	 */
	public StringBuilder addDescrInSB(StringBuilder aSB) {
		CStringFacilities.addInStringDescr(aSB, "SessionId", getSessionId());
		return aSB; 
	}
	/**
	 * 40 - rends une description interne simplifiee.<br>
	 * L'essentiel, c'est une classe raccrochee à son contexte, et donc a sa session.
	 * @return descriptif de l'objet quelquonc
	 */
	public String toStringDescr() {
		return addDescrInSB(new StringBuilder()).toString();
	}

	/** ******************* TRACES *******************************/
	
	/** 
	 * 45 - envoyer une trace dans la console (si local)
	 * @param aStr string a envoyer
	 */
	public void toConsole(String aStr) {
		toConsole(aStr, getCtx().isModeLocal());
	}

	
	/** *********************** CLASSES *******************************/
	
	/**
	 * 50 - nom simple de la classe de l'objet, "NULL" si objet null.
	 * @param aObj
	 * @return
	 */
	public static String getClassName(Object aObj) {
		// Returns "NULL" for a null object, whereas getClassName(Class) returns null for a null
		// class.
		return aObj == null ? "NULL" : getClassName(aObj.getClass());
	}

	/**
	 * 51 - nom de la classe sans le package.
	 * @param aClass
	 * @return
	 */
	public static String getClassName(Class<?> aClass){
		if (aClass == null)
			return null;

		final String wName = aClass.getName();
		final int wIdx = wName.lastIndexOf('.');
		// With no dot, or a trailing dot, the whole name is returned. For example,
		// "taltalix.common.CTermObject" gives "CTermObject", and a nested class "a.B$C" gives
		// "B$C".
		if (wIdx == -1 || wIdx == wName.length()-1) return wName;
		return wName.substring(wIdx+1);
	}

	/** *********************** INTEGER *******************************/
	
	public static int min(int a, int b) {
		return (a < b) ? a : b;
	}
	public static int max(int a, int b) {
		return (a > b) ? a : b;
	}
	public static short min(short a, short b) {
		return (a < b) ? a : b;
	}
	public static short max(short a, short b) {
		return (a > b) ? a : b;
	}
	public static long min(long a, long b) {
		return (a < b) ? a : b;
	}
	public static long max(long a, long b) {
		return (a > b) ? a : b;
	}
	public static double min(double a, double b) {
		// On equal values the second argument is returned. With NaN, min(NaN, 1.0) gives 1.0 but
		// min(1.0, NaN) gives NaN, unlike Math.min.
		return (a < b) ? a : b;
	} 
	public static double max(double a, double b) {
		return (a > b) ? a : b;
	}

	/**
	 * 70 - conversion en int, avec une autre valeur si le choix de 0 en cas d'erreur n'est pas possible.
	 * @param aStr    la chaine d'origine
	 * @param aDefValue le defaut si pas de succes de la conversion
	 */
	public static int strToInt(String aStr, int aDefValue) {
		// Null or empty returns the default before any trimming.
		if (aStr == null || aStr.length() == 0) return aDefValue;

		try {
			return Integer.parseInt(CXStringUtils.strFullTrim(aStr));
		} catch (Exception e) {
			return aDefValue;
		}
	}


	/** 
	 * 71 - prendre une chaine et l'interpreter comme un integer.<br>
	 * @param aStr  chaine d'origine
	 * @param aDefValue le defaut si pas de succes de la conversion
	 */
	public static Integer strToInteger(String aStr, int aDefValue) {
		return new Integer(strToInt(aStr, aDefValue));
	}

	/** 
	 * 72 - prendre une chaine et l'interpreter comme un integer.<br>
	 * @param aStr  chaine d'origine
	 * @param aDefValue le defaut si pas de succes de la conversion
	 */
	public static Integer strToInteger(String aStr, Integer aDefValue) {
		// Unlike the int overload, aDefValue may be null, so the result may be null.
		if (aStr == null || aStr.length() == 0) return aDefValue;

		try {
			return new Integer(Integer.parseInt(CXStringUtils.strFullTrim(aStr)));
		} catch (Exception e) {
			return aDefValue;
		}
	}


	/** ****************** String Value *****************/

	/** 
	 * 100 - Aligner a droite une string verifiee.
	 * @param aString chaine à traiter
	 * @param aSize taille finale voulue
	 * @param aFillChar caractere de remplissage
	 * @return
	 */
	public static String strAlignRight(String aString, int aSize, char aFillChar) {
		// A size below 1 gives "" without looking at aString.
		if (aSize < 1) return "";
		// The fill character is passed to the trim, so it is treated as padding to remove before
		// re-aligning.
		String wStr = CXStringUtils.strFullTrim(aString, String.valueOf(aFillChar));
		// An empty result after trimming becomes aSize fill characters.
		if (wStr == null || wStr.length() == 0) return CXStringUtils.strFromChar(aFillChar, aSize);
		return CXStringUtils.strAdjustRight(wStr, aSize, aFillChar);
	}

	/** 
	 * 102 - Aligner a gauche une string verifiee.
	 * @param aString chaine à traiter
	 * @param aSize taille finale voulue
	 * @param aFillChar caractere de remplissage
	 * @return
	 */
	public static String strAlignLeft(String aString, int aSize, char aFillChar) {
		if (aSize < 1) return "";
		String wStr = CXStringUtils.strFullTrim(aString, String.valueOf(aFillChar));
		if (wStr == null || wStr.length() == 0) return CXStringUtils.strFromChar(aFillChar, aSize);
		return CXStringUtils.strAdjustLeft(wStr, aSize, aFillChar);
	}
	
	/** 
	 * 104 - Centrer une string verifiee.
	 * @param aString chaine à traiter
	 * @param aSize taille finale voulue
	 * @param aFillChar caractere de remplissage
	 * @return
	 */
	public static String strAlignCenter(String aString, int aSize, char aFillChar) {
		if (aSize < 1) return "";
		String wStr = CXStringUtils.strFullTrim(aString, String.valueOf(aFillChar));
		if (wStr == null || wStr.length() == 0) return CXStringUtils.strFromChar(aFillChar, aSize);
		
		int wStrSize = wStr.length();
		if (wStrSize == aSize) return wStr;
		// Text longer than aSize is cut on the right, keeping its start.
		if (wStrSize > aSize) return wStr.substring(0, aSize);

		// An odd amount of padding puts the extra character on the right. For example, "ab" in 7
		// gives left 5/2 = 2 and right 5-2 = 3.
		String wLeft  = CXStringUtils.strFromChar(aFillChar, (aSize - wStrSize) / 2);
		String wRight = CXStringUtils.strFromChar(aFillChar, (aSize - wStrSize - wLeft.length()));
		
		return new StringBuilder(wLeft).append(wStr).append(wRight).toString();
	}

	/**
	 * temps en ms, puis en sec, avec une precision de 0.000
	 * @param aStr
	 * @param aModeLocal
	 */
	public static void toConsole(String aStr, boolean aModeLocal) { 
		if (aModeLocal) {
			// The time is measured from when this class was loaded, not from wall-clock time.
			long wTimeMs = System.currentTimeMillis() - sStartTimeMs;
			final long wTimeSec = wTimeMs / 1000;
			String wStr = String.valueOf(wTimeSec);
			StringBuilder wBuff = new StringBuilder();
			// Seconds are zero-padded to at least 6 digits and are never truncated, and
			// milliseconds are padded to 3. For example, 65432 ms prints "000065.432".
			for (int i = wStr.length(); i < 6; i++) wBuff.append('0');
			wBuff.append(wStr).append('.');

			wStr = String.valueOf(wTimeMs - (wTimeSec * 1000));
			for (int i = wStr.length(); i < 3; i++) wBuff.append('0');
			wBuff.append(wStr);

			System.out.println(wBuff.append(' ').append(aStr));
		}
	}

	public static String webAppGetVersNum(){
		String wVers = CWebAppSvc.getInstallParams().getProperty("all.control.installvers");
		// All spaces are removed; a missing property gives "Unknown version".
		return wVers == null ? "Unknown version" : wVers.replace(" ", "");
	}
	
	public static String webAppGetVersPatch(){
		String wPatch = CWebAppSvc.getInstallParams().getProperty("all.control.installpatch");
		if (wPatch == null || wPatch.isEmpty()) wPatch = "NoPatch";
		
		String wName = CWebAppSvc.getInstallParams().getProperty("all.control.installversname");
		if (wName == null || wName.isEmpty()) wName = "NoName";
		
		// Patch and name are joined with no separator. For example, patch "P 12" with no name
		// gives "P12NoName".
		return wPatch.concat(wName).replace(" ", "");
	}


}
