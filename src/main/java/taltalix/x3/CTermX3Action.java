/*
 * A screen action to send to the server, stored as a positional list. Element 0 is the action id
 * as an Integer, element 1 is a CStructIstDatas built from the result string, and some factories
 * append a CStructIst as element 2. The static factories choose the id and result, the getters
 * read positions 0 and 1 back, and toString renders every element for tracing.
 */
package taltalix.x3;

import com.ixvodex.tracecli.CTracerNull;
import com.ixvodex.x3.comm.protocol.CStructIst;
import com.ixvodex.x3.comm.protocol.CStructIstDatas;
import com.ixvodex.x3.comm.protocol.EFormatKind;

import java.util.ArrayList;

/**
 * Action sur l'ecran Ixvodex
 **/
public class CTermX3Action extends ArrayList<Object> {
	private static final long serialVersionUID = 35925568775982064L;

	/**
	 * Action ids placed at position 0; X3ACT_NONE is used by none of the factories here.
	 */
	public static final int X3ACT_NONE = -1;
	public static final int X3ACT_FIELD_NEXT = 1025;
	public static final int X3ACT_FIELD_PREV = 1055;
	public static final int X3ACT_LIST_PAGE_UP = 1072;
	public static final int X3ACT_LIST_PAGE_DOWN = 1073;
	public static final int X3ACT_SCREEN_VALIDATE = 1028;
	public static final int X3ACT_SELECT_F12 = 1026;
	public static final int X3ACT_SELECT_QUICK = 1069; /* X3 - Selection + STOP */
	public static final int X3ACT_SELECT_LINE = 1052;
	public static final int X3ACT_CLOSE_WINDOW = 1031;
	public static final int X3ACT_SETFOCUSFIELD = 1044;
	public static final int X3ACT_SETFOCUSGRID = 1045;
	public static final int X3ACT_CANCEL_ACTION = 1058;


	/**
	 * Wraps the result string into edited datas in SHOW format, with a null tracer, then delegates
	 * to the main constructor.
	 */
	public CTermX3Action(int aId, String aResuStr) {
		this(aId, CStructIstDatas.buildEditedIstDatas(CTracerNull
				.getInstance(), aResuStr, EFormatKind.SHOW, 160067));

	}

	public CTermX3Action(int aId) {
		this(aId, CStructIstDatas.getIstDatasNull(160067));
	}

	public CTermX3Action(int aId, CStructIstDatas aIstDatas) {
		// Principal constructeur car Utilisation d'un CStructIstDatas
		this.add(new Integer(aId));
		this.add(aIstDatas);
	}

	public Integer getId() {
		// Throws IndexOutOfBoundsException if position 0 was removed from the list; returns null
		// when it holds something other than an Integer.
		Object wId = this.get(0);
		if (wId != null && wId instanceof Integer)
			return (Integer) wId;
		return null;
	}

	public String getIdStr() {
		Object wId = this.get(0);
		if (wId != null && wId instanceof Integer)
			return wId.toString();
		return "";
	}

	public String getResuStr() {
		Object wResu = this.get(1);
		// Returns an empty string both when position 1 is not a CStructIstDatas and when its value
		// is null, so callers never receive null.
		if (wResu instanceof CStructIstDatas && ((CStructIstDatas) wResu).getValue() != null)
			return ((CStructIstDatas) wResu).getValue();
		return "";
	}

	public boolean isMsgBoxReply() {
		return false;
	}

	@Override
	public String toString() {
		int wMax = this.size();
		Object wParam;
		StringBuilder wTmp = new StringBuilder();

		for (int i = 0; i < wMax; i++) {
			if (wTmp.length() != 0)
				wTmp.append(" - ");

			// Positions are printed 1-based, for example id 1025 followed by its datas gives
			// P[1]='1025' - P[2]='...'; a CStructIst element is shown by its alphanumeric coding
			// rather than by toString.
			wTmp.append("P[").append(i + 1).append("]='");
			wParam = this.get(i);
			if (wParam == null)
				wTmp.append("NULL");
			else if (wParam instanceof CStructIst)
				wTmp.append(((CStructIst) wParam).getAlphanumCodage());
			else
				wTmp.append(wParam.toString());

			wTmp.append("'");
		}
		return wTmp.toString();
	}

	private static String checkResu(String aResu) {
		// A null or empty result becomes "0^", the same default result that the factories without
		// a result argument pass.
		return (aResu == null || aResu.length() == 0) ? "0^" : aResu;
	}

	// -------------------------------------------------------------------------
	// Fonction Static
	// -------------------------------------------------------------------------

	// Action standard sur Juliet

	/** Passe le focus au champ suivant **/
	public static CTermX3Action getActNextField(String aResu) {
		return new CTermX3Action(X3ACT_FIELD_NEXT, checkResu(aResu));
	}

	/** Passe le focus au champ precedent **/
	public static CTermX3Action getActPrevField(String aResu) {
		return new CTermX3Action(X3ACT_FIELD_PREV, checkResu(aResu));
	}

	/** Validation ecran - Touche Entree **/
	public static CTermX3Action getActValidateScreen(String aResu) {
		return new CTermX3Action(X3ACT_SCREEN_VALIDATE, checkResu(aResu));
	}

	/** Validation ligne - Case a cocher **/
	public static CTermX3Action getActSelectLine(CStructIst aIst) {
		CTermX3Action wX3Act = new CTermX3Action(X3ACT_SELECT_LINE, "0^");
		wX3Act.add(aIst);
		return wX3Act;
	}

	/** Validation ligne et retour ecran precedent **/
	public static CTermX3Action getActQuickSelect(CStructIst aIst) {
		CTermX3Action wX3Act = new CTermX3Action(X3ACT_SELECT_QUICK, "0^");
		wX3Act.add(aIst);
		return wX3Act;
	}

	/** Fermer la fenetre **/
	public static CTermX3Action getActCloseWindow() {
		return new CTermX3Action(X3ACT_CLOSE_WINDOW, "0^");
	}

	/** Passer le focus sur un champ **/
	public static CTermX3Action getActClickField(String aResu, CStructIst aIst) {
		// Unlike the next, previous and validate factories, this result is not passed through
		// checkResu, so a null or empty aResu goes straight into the datas builder.
		CTermX3Action wX3Act = new CTermX3Action(X3ACT_SETFOCUSFIELD, aResu);
		wX3Act.add(aIst);
		return wX3Act;
	}

	/** Passe le focus sur une ligne d'une table **/
	public static CTermX3Action getActClickTable(String aResu, CStructIst aIst) {
		CTermX3Action wX3Act = new CTermX3Action(X3ACT_SETFOCUSGRID, aResu);
		wX3Act.add(aIst);
		return wX3Act;
	}

	/** Annuler l'action en cours **/
	public static CTermX3Action getActCancelAction() {
		return new CTermX3Action(X3ACT_CANCEL_ACTION, "0^");
	}

	/** Page precedente **/
	public static CTermX3Action getActPageUp(CStructIst aIst) {
		CTermX3Action wX3Act = new CTermX3Action(X3ACT_LIST_PAGE_UP, "0^");
		wX3Act.add(aIst);
		return wX3Act;
	}

	/** Page suivante **/
	public static CTermX3Action getActPageDown(CStructIst aIst) {
		CTermX3Action wX3Act = new CTermX3Action(X3ACT_LIST_PAGE_DOWN, "0^");
		wX3Act.add(aIst);
		return wX3Act;
	}

}
