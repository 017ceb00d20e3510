package taltalix.win.windows;

import com.ixvodex.util.CXStringUtils;

import java.util.HashMap;

import taltalix.common.CTermException;
import taltalix.common.CTermObject;

/**
 * CTermWinBtnList.java 
 * Liste des boutons disponibles dans la fenetre.
 * 
 * Remplissage par adresse des boutons et reperage par FKey.
 * Attention idx tableau = idx CADRE
 * Le parcours de la liste de bouton se fait done de 0 a n-1 et a une FKey donnee n correspond n-1.
 * 
 */

public class CTermWinBtnList extends CTermObject {

	/**
	 * The justification codes are selected from the configuration text in init(); any unknown text
	 * falls back to left.
	 */
	private static final int BTN_JUSTIF_LEFT = 0;
	private static final int BTN_JUSTIF_RIGHT = 1;
	private static final int BTN_JUSTIF_CENTER = 2;

    /**
     * init() rejects configurations with fewer slots than this.
     */
    private static final int MIN_BUTTONS = 4;
    
    private CTermWinButton[] pBtnList = null;  // Tableau des boutons affiches
    
    private HashMap<String, Integer> pIdxByBTX = null;        // Les boutons particuliers ainsi que leurs indexes statiques.
    
    private CTermWinBtnGroup pBtnGroup = null;
    
    private int pMaxButtons = 0;        
    private int pFirstStaticIdx = 0;
    private int pSizeButton = 0;
    
    private char pFillingChar;
    private int pJustif = CTermWinBtnList.BTN_JUSTIF_LEFT;

    public CTermWinBtnList(CTermWinBtnGroup aBtnGroup) throws Exception {
        super(aBtnGroup);
        pBtnGroup = aBtnGroup;
        init();
    }

    /**
     * Cette methode se situe originellement dans les methodes de chargement.<br>
     *  Elle reste statique lors du reload<br>
     * @throws Exception
     */
    private void init() throws Exception {
    	//1-chargement constantes en config
    	pMaxButtons = getConfig().getDispBtnMax();
    	if (pMaxButtons <= 0) {
	    	throw new CTermException("Maximum number of window's buttons not found into configuration.");
	    }
    	if (pMaxButtons<MIN_BUTTONS) {
	    	throw new CTermException("Bad into configuration. Number of window's buttons must  be greater or equal than "
					+ MIN_BUTTONS + ".");	
    	} 
    	
    	// Buttons are laid out as n widths plus n-1 one-column separators within the window width.
    	// Example: 80 columns and 10 buttons give (80-10+1)/10 = 7, and 10*7+9 = 79 fits.
    	pSizeButton = (pBtnGroup.getWindow().getNbCols() - pMaxButtons + 1)/ pMaxButtons;    	
	    pBtnList = new CTermWinButton[pMaxButtons];         //dimensionne la fenettre avec le nombre de boutons
	    for (int i=0;i<pMaxButtons;i++){
	    	pBtnList[i] = null;  //un bouton vide est "null" et l'on n'utilisera pas les "DummyButton" a ce niveau
	    }

	    // This character fills the dummy buttons that pad empty slots.
	    pFillingChar = getConfig().getDispBtnFilling();
		String wJustif = getConfig().getDispBtnJustif();
		
		if (wJustif.equals("center")){
			pJustif = CTermWinBtnList.BTN_JUSTIF_CENTER;
		}
		else if (wJustif.equals("right")){
			pJustif = CTermWinBtnList.BTN_JUSTIF_RIGHT;
		}
		else  { // Passe celui la par default
			pJustif = CTermWinBtnList.BTN_JUSTIF_LEFT;
		}
		
		//Gestion des boutons particuliers - initialisation mais les boutons ne sont pas encore récupérés donc pas encore places
		pIdxByBTX = new HashMap<String, Integer>();
		if (pBtnGroup.isX3()){
			// In X3 mode, "SEL", "QUICK" and "X3PG" share the second-to-last slot and "END" takes
			// the last one. Example with 10 slots: indexes 8 and 9, that is keys 9 and 10.
			pFirstStaticIdx = getMaxIdx() - 1;        // Les boutons statiques du GRP
			pIdxByBTX.put("SEL", new Integer(pFirstStaticIdx));     // 1bouton qui prends la place du bouton SEL (X3-only)
			pIdxByBTX.put("QUICK", new Integer(pFirstStaticIdx));   // 1 bouton qui prends la place du bouton QUICK (X3-only)
            pIdxByBTX.put("X3PG",  new Integer(pFirstStaticIdx));               // Bouton AppX3
		}
		else{
			// With no shared static slot, ordinary buttons may use every slot, including the one
			// reserved for "END".
			pFirstStaticIdx = getMaxIdx();	// pas de boutons statiques         
		}
		pIdxByBTX.put("END", new Integer(getMaxIdx()));	// Dernier bouton pour le "fin"
		
		
    }

    /**
     * Retourne le valeur finale du dernier indice du tableau de boutons. Idx correspond a la FKey - 1
     *
     * @return int
     */
    public int getMaxIdx() {
		// The result is never negative, even if pMaxButtons were 0.
		return CTermObject.max(pMaxButtons-1, 0);
    }
    
    /**
     * Retourne le nombre de bouton (max). = getMaxIdx() +1
     *
     * @return int
     */
    public int getMaxButtons() {
    	return pMaxButtons;
    }
    
    /**
     * Insertion un bouton aIdx.
     *
     * @param aIdx
     * @param aBtn
     * @return CTermWinButton Le bouton precedent en place ou null.
     */
    private CTermWinButton set(int aIdx, CTermWinButton aBtn) {
    	CTermWinButton wOld = null;
    	if (aIdx >= 0 && aIdx < pMaxButtons) {
    		wOld = pBtnList[aIdx];        
    		pBtnList[aIdx] = aBtn;
    		if (wOld != null) {
    			// The displaced button is detached so that it no longer belongs to the group.
    			wOld.detach();        // Le bouton existant est detache. Comme ca on est tout resette.
    		}
    	}
    	return wOld;
    }
    
    /**
     * Ajout d'un bouton dans la premiere place libre
     *
     * @param aBtn
     * @return true si le bouton peux etre affiche, false si non.
     */
    private boolean setFirst(CTermWinButton aBtn) {
	    if (aBtn != null) {
	    	// The bound is inclusive, so an ordinary button can take the shared static slot while
	    	// it is free. A static button added later evicts it through set().
	    	for (int i = 0; i <= pFirstStaticIdx; i++) {        // i de 0 a nb statiques (si existent, sinon max idx)
	    		CTermWinButton wBtn = pBtnList[i];
	    		// A slot counts as free when it is empty or holds a dummy filler.
	    		if (wBtn == null || wBtn.isDummy() || wBtn.equals(aBtn)) {
	    			set(i, aBtn);
	    			return true;
	    		}
	    	}
	    }
	    return false;
    }
    
    /**
     * Retourne le bouton a un index. null == pas trouve
     *
     * @param aIdx
     * @return CTermWinButton
     */
    public CTermWinButton get(int aIdx) {
    	if (aIdx >= 0 && aIdx < pMaxButtons) {
    		return pBtnList[aIdx];
    	}
    	return null;
    }
    
    /**
     * Ajoute le bouton a son index statique ou au premier emplacement libre.
     *
     * @param aBtn
     * @throws Exception
     * @return boolean TRUE si le bouton a pu etre ajoute, FALSE  sinon.
     */
    public boolean add(CTermWinButton aBtn) throws Exception {
	    // Static buttons always succeed and overwrite their slot. When two static buttons share a
	    // slot, the last one added wins.
	    int wIdx = getStaticBtnIdx(aBtn);        // Les boutons statics sont places selon leurs index
	    if (wIdx != -1) {
		    if (traceOn()) {
			    traceWrite("Add static button  - ID=" + aBtn.getCAP() + " - Idx=" + wIdx);
		    }
		    set(wIdx, aBtn);
		    return true;
	    } else {
		    if (traceOn()) {
			    traceWrite("Add button - ID=" + aBtn.getCAP());
		    }
		    return setFirst(aBtn);
	    }
    }
    
    /**
     * Indique si le bouton correspond a un bouton statique dont les index son prefixes
     *
     * @param aBtn
     * @return l'index statique du bouton ou -1
     */
    private int getStaticBtnIdx(CTermWinButton aBtn) {
	
    	// Buttons without a BTX are never static.
    	if (aBtn.hasBTX()) {
    		Integer wIdx = pIdxByBTX.get(aBtn.getBTX());
    		return wIdx != null ? wIdx.intValue() : -1;
    	}
    	return -1;
    }
    
    /**
     * Supprime le bouton de l'affichage et remplace le bouton par null pour qu'on ne voie rien apres les boutons si on ne les a
     * pas demande.
     *
     * @param aBtn
     */
    public void remove(CTermWinButton aBtn) {
    	if (aBtn != null) {
    		int wIdx = indexOf(aBtn);
    		if (wIdx != -1) {
    			set(wIdx, null);
    		}
    	}
    }
    
    /**
     * Supprime tout les boutons
     */
    public void removeAll() {
    	for (int i = 0; i < pMaxButtons; i++) {
    		// Empty slots are skipped because remove(null) does nothing. Dummies and real buttons
    		// are set to null and detached.
    		remove(pBtnList[i]);
    	}
    }
    
    /**
     * Retourne l'idx dans la liste d'un bouton specifique
     *
     * @param aBtn
     * @return int l'idx du bouton ou -1
     */
    public int indexOf(CTermWinButton aBtn) {
    	for (int i = 0; i < pMaxButtons; i++) {
    		CTermWinButton wBtn = pBtnList[i];
    		// A null argument matches the first empty slot.
    		if ((aBtn == null && wBtn == null) ||(wBtn != null && wBtn.equals(aBtn))) {
    			return i;
    		}
    	}
    	return -1;
    }
    
    
    /**
     * Retourne le numero de la touche de fonction associe a l'objet
     *
     * @param aBtn
     * @return int le numero de la touche de fonction associe a l'objet ou -1 si l'objet ne corrspond pas au bouton de la window
     */
    public int functionKey(CTermWinButton aBtn) {
    	for (int i = 0; i < pMaxButtons; i++) {
    		CTermWinButton wBtn = pBtnList[i];
    		if ((aBtn == null && wBtn == null) ||  (wBtn != null && wBtn.equals(aBtn))) {
    			// Example: slot 0 gives key 1 and slot 9 gives key 10.
    			return i + 1; // 1 a n pour les FKey et non 0 a n-1 pour les idx
    		}
    	}
    	return -1;
    }
    
    
    /**
     * Retourne un bouton de remplissage. Positione a 0 le bouton, a la taille des boutons
     *
     * @return CTermWinButton ou null en cas d'erreur
     */
    private CTermWinButton newDummyButton() {
    	try {
			CTermWinButton wBtn = CTermWinButtonDummy.getDummyButton(pBtnGroup,pFillingChar,pSizeButton);
		    wBtn.positionReset();        // Positione comme on veut qu'il soit affiche en enlevant tous ses attribus
		    return wBtn;
	    } catch (Exception e) {
	    	// Any failure is turned into a null result.
	    	return null;
	    }
    }
    
    /**
     * Calcul de tous les boutons et ajout au group de boutons.
     */
    public void loadCalculPositions() throws Exception {
    	// Les boutons ont ete repartis dans le tableau selon leur placement respectif
    	if (traceOn()) {
    		toTrace();
    	}

		// After this loop every slot holds a button, with dummies in the holes, until the next
		// removeAll.
		for (int i = 0; i < pMaxButtons; i++) {
			CTermWinButton wBtn = pBtnList[i];
    		if (wBtn == null) {        // Bouton vide (table avec trou)
        	   	// Ajout de bouton vide pour permettre le positionnement.
    			wBtn = newDummyButton();
    			pBtnList[i]=wBtn;
    		} else {            
    			// Effectue le justifie, gauche par defaut
    			String wCaption = CXStringUtils.strFullTrim(wBtn.getCAP().toString());
    			// Captions at least as long as the button width are kept as they are, without
    			// padding or cutting.
    			if (pSizeButton > wCaption.length()) {
    				if(pJustif == CTermWinBtnList.BTN_JUSTIF_LEFT){
    						wCaption =  CXStringUtils.strAdjustLeft(wCaption, pSizeButton, ' ');
             		}   else if (pJustif == CTermWinBtnList.BTN_JUSTIF_RIGHT){
             			wCaption =  CXStringUtils.strAdjustRight(wCaption, pSizeButton, ' ');
             		}   else if (pJustif == CTermWinBtnList.BTN_JUSTIF_CENTER){
             			// For centring, an odd leftover goes to the right. Example: width 7 and
             			// "OK" give 2 spaces before and 3 after.
             			String wBegin = CXStringUtils.strFromChar(' ', (pSizeButton - wCaption.length()) / 2);
             			String wEnd = CXStringUtils.strFromChar(' ',pSizeButton - wCaption.length() - wBegin.length());
             			wCaption = wBegin + wCaption + wEnd;
             		}
    			}
    			wBtn.setCAP(wCaption);
    		}
    		//positionnement du bouton base sur la taille du bouton
    		wBtn.positionReset();
    		wBtn.setAFL(pSizeButton);
    	    // Each button is detached here so that the second loop appends every one of them
    	    // exactly once.
    	    wBtn.detach();
    	}        //next i
		// The children are appended in slot order, so the child order matches the function-key
		// order.
		for (int i = 0; i <pMaxButtons ; i++) {  // On append les boutons dans l'ordre au group
			pBtnGroup.appendChild(pBtnList[i]);
		}
    }
    
    /**
     * affiche la liste des boutons contenu dans l'objet
     */
    public void toTrace() {
		if (traceOn()) {
			traceWrite("Buttons list - Max=" + pMaxButtons + " - Size="	+ pSizeButton);
			for(int wIdx = 0; wIdx < pMaxButtons; wIdx++) {
				CTermWinButton wBtn = pBtnList[wIdx];
				if (wBtn != null) {
    		    	traceWrite("Buttons[" + wIdx + "]=" + wBtn.getCAP()
					   + " - NAC[" + wBtn.getNAC() + "]" + " - Enabled[" + wBtn.isEnabled() + "]");
				}
				else {
					traceWrite("Buttons[" + wIdx + "]=null");
				}
			}
		}
    }
}
