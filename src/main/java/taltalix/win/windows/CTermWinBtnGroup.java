package taltalix.win.windows;

import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiButtonsGroup;
import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiEntity;
import com.ixvodex.x3.comm.protocol.CStructIst;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import taltalix.common.CTermException;
import taltalix.common.CTermResources;
import taltalix.events.CTermEvent;
import taltalix.events.CTermEventWin;
import taltalix.win.CTermWinObject;
import taltalix.x3.CTermX3Action;

/**
 * Holds every button of the window in pBtnsAll, indexes them by action code (NAC) and keeps the
 * subset shown on screen in a fixed-size slot list whose slot order gives the function keys. It
 * also tracks which displayed button has the focus.
 */
public class CTermWinBtnGroup extends CTermWinObject {
    private ArrayList<CTermWinButton> pBtnsAll = null;    //Liste de tous les boutons
    private Hashtable<Integer, CTermWinButton> pBtnsAllByNac = null;    // Liste de tous les boutons par NAC
    private CTermWinBtnList pBtnsDisplay = null;    //Liste des boutons à afficher
    private CTermWinButton pFocusBtn = null;

    public CTermWinBtnGroup(CTermWindow aWindow, Element aElmt) throws Exception {
        super(aWindow, aElmt);
        initGrpBtn();
    }

    /**
     * Initialisation des informations statiques pour le group de bouton.
     * DIFFERENT DE L'INITIALISATION SPECIFIC AUX EVENTS
     *
     * @throws Exception
     */
    private void initGrpBtn() throws Exception {
        pBtnsAll = new ArrayList<CTermWinButton>();
        pBtnsAllByNac = new Hashtable<Integer, CTermWinButton>();
        pBtnsDisplay = new CTermWinBtnList(this);
    }

    /**
     * Chargement des informations statiques pour le group de bouton. uniquement les informations contenues dans
     * l'objet, AUCUNE constructions d'objects fils
     *
     * @throws Exception
     */
    @Override
    public void loadInitObject() throws Exception {
        super.loadInitObject();
    }

    /**
     * Ajout d'un button au group de boutons. Le bouton "OK" est place en tete de liste.
     *
     * @param aButton
     * @throws Exception
     */
    public void loadAddButton(CTermWinButton aButton) throws Exception {
        // "OK" goes to the head of the list so that it is offered a display slot before any other
        // non-static button, which gives it the lowest free function key.
        if (aButton.getBTX().equals("OK")) {
            pBtnsAll.add(0, aButton);
        } else {
            pBtnsAll.add(aButton);
        }
        // A later button with the same NAC replaces the earlier one in the map, but both stay in
        // pBtnsAll.
        pBtnsAllByNac.put(new Integer(aButton.getNACNum()), aButton);
    }

    /**
     * Chargement des informations graphiques pour le group de bouton et de tous ces boutons.
     *
     * @param aPositionReference
     * @throws Exception
     */
    @Override
    public void loadCalculPositions(CTermWinObject aPositionReference) throws Exception {
        if (traceOn()) {
            traceBeginStep("loadCalculPositions - Buttons group");
        }

        // Every slot is emptied first, including dummy fillers left by the previous pass, so the
        // display is rebuilt only from pBtnsAll each time.
        fkeyGetBtnsList().removeAll(); //Supprime tous les boutons affiches

        Iterator<CTermWinButton> wIt = pBtnsAll.iterator();
        while (wIt.hasNext()) { // ajout de tous les boutons a afficher dans la liste d'affichage
            CTermWinButton wBtn = wIt.next();
            // The display list appends each button to this group again, so the button must first
            // leave whatever parent it had.
            wBtn.detach(); // supprime le bouton de l'objet predecesseur
            // Disabled buttons get no slot and therefore no function key.
            if (wBtn.isEnabled()) {
                // A false result means no free slot was left. The button is then silently not
                // shown; only the trace records it.
                if (!fkeyGetBtnsList().add(wBtn)) {    // Ajout bouton dans la liste des boutons visibles
                    if (traceOn()) {
                        traceWrite("Can't add button " + wBtn.getCAP() + " - No more room available");
                    }
                }
            }
        }
        // This fills the remaining holes with dummies, sizes the buttons and appends them as
        // children. It runs before super, so the children already exist when the group's own
        // positions are computed.
        fkeyGetBtnsList().loadCalculPositions();    //Calcul des positions des boutons affiches

        super.loadCalculPositions(aPositionReference);

        // An existing focus is kept across recalculations. Only when there is none does it go to
        // the first enabled displayed button.
        if (pFocusBtn == null) { // Le focus est positionne en dernier
            focusBtnSetFirst();
        }

        if (traceOn()) {
            traceEndStep();
        }
    }

    /**
     * Ajout d'un boutons au group
     *
     * @param aButton
     * @throws Exception
     */
    protected void addButton(CTermWinButton aButton) throws Exception {

        // A button already present (by equals) is replaced at its own position instead of being
        // added twice. A new "OK" is inserted at the head.
        int wIdx = pBtnsAll.indexOf(aButton);
        if (aButton.getBTX().equals("OK")) {
            if (wIdx == -1) {
                pBtnsAll.add(0, aButton);
            } else {
                pBtnsAll.set(wIdx, aButton);
            }
        } else {
            if (wIdx == -1) {
                pBtnsAll.add(aButton);
            } else {
                pBtnsAll.set(wIdx, aButton);
            }
        }
        pBtnsAllByNac.put(new Integer(aButton.getNACNum()), aButton);
    }

    /**
     * Gestion des events "key" pour celui-ci. Ne peut pas gere les demandes de refresh ni les messages hors events du type TRACE
     * par autre exemple.
     *
     * @param aEvent
     * @return boolean
     * @throws Exception
     */
    @Override
    public boolean processEvent(CTermEventWin aEvent) throws Exception {
        if (traceOn()) {
            traceBeginStep("Process event - Buttons group");
        }
        boolean wProcessed = false;
        if (aEvent.isKey()) {
            int wFirstParam = aEvent.getFirstParamInt();
            // Left arrow, back-tab and backspace move the focus left, right arrow and tab move it
            // right. Any other key leaves wProcessed false so the caller can handle it.
            switch (wFirstParam) {
                case CTermEventWin.KEY_ARROW_LEFT:
                case CTermEventWin.KEY_TAB_LEFT:
                case CTermEventWin.KEY_BACKSPACE:
                    wProcessed = onTabLeft(aEvent);
                    break;
                case CTermEventWin.KEY_ARROW_RIGHT:
                case CTermEventWin.KEY_TAB_RIGHT:
                    wProcessed = onTabRight(aEvent);
                    break;
                default:
                    break;
            }
        }
        if (traceOn()) {
            traceWrite("Processed=" + wProcessed);
            traceEndStep();
        }
        return wProcessed;
    }

    /**
     * Simple changement de focus de bouton
     *
     * @param aEvent
     * @return boolean
     * @throws Exception
     */
    protected boolean onTabRight(CTermEventWin aEvent) throws Exception {
        // Moving past the last slot sets the focus to null and returns false, so the key is
        // reported as not processed.
        return focusBtnSetNext() != null;
    }

    /**
     * Simple changement de focus de bouton
     *
     * @param aEvent
     * @return boolean
     * @throws Exception
     */
    protected boolean onTabLeft(CTermEventWin aEvent) throws Exception {
        return focusBtnSetPrev() != null;
    }

    /**
     * Action a effectuer sur le groupe de bouton en cours suite a un query concernant les boutons.
     * Les boutons sont eventuellement ajoutes au group eux meme et passent par la methode addButton de celui ci.
     *
     * @param aGroupButton
     * @throws Exception
     */
    public void x3ReplyProcessButtons(CAdapiButtonsGroup aGroupButton) throws Exception {
    }

    /**
     * Ajout, suppression ou deplacement du champ dans la liste ou dans le group pour la window dans le cas X3.
     * Invoque uniquement pour les champs ne faisant PAS partie du group de bouton.
     *
     * @param aIst
     * @param aAdapiEnt
     * @return
     * @throws Exception
     */
    public CTermWinObject x3ReplyProcessFocus(CStructIst aIst, CAdapiEntity aAdapiEnt) throws Exception {
        // Un changement de focus sur un champ sur le PC ne peut faire bouger le focus vers un bouton
        //  (hormis via une fkey).
        return null;
    }

    /**
     * Retourne la liste des boutons dans l'ordre d'affichage.
     *
     * @return CTermWinBtnList
     */
    public CTermWinBtnList fkeyGetBtnsList() {
        return pBtnsDisplay;
    }

    /**
     * Retourne le bouton associee a une touche de fonction. Dans le cas ou la touche de fonction n'existe pas, retournera null
     *
     * @param aIdx 0~(getMaxIdx) l'index de la touche
     * @return Le bouton ou null.
     */
    public CTermWinButton fKeyGetButton(int aIdx) {
        return pBtnsDisplay.get(aIdx);
    }

    /**
     * Retourne l'index qu'il faut passer a CTermEventWin lors de ENTER
     *
     * @return l'index de la touche de fonction a passer ou -1
     */
    public int enterGetFKey() {
        // With focus handling on, this is the 1-based key of the focused button. If no button has
        // the focus, functionKey(null) matches the first empty slot, or returns -1 when every slot
        // is filled.
        if (acceptFocus()) {
            // le bouton ayant le focus
            return fkeyGetBtnsList().functionKey(focusBtnGet());
        } else {
            // Le default dans la cas ou il n'y a pas de gestion du focus
            return enterGetFkeyDefault();
        }
    }

    /**
     * Retourne l'index de la fonction associee a ENTER par defaut, dans les cas ou le focus n'est pas "accepte".
     * ATTENTION ne verifie pas si cette touche correspond a un bouton existant ou non.
     *
     * @return index de la touche par defaut associee a ENTER
     */
    public int enterGetFkeyDefault() {
        // The value comes straight from configuration. It is not checked against any displayed
        // button.
        int wEnterDefaultFKey = getVTConfig().getGrpBtnDefKey();
        if (traceOn()) {
            traceWrite("Default ENTER key=" + wEnterDefaultFKey);
        }
        return wEnterDefaultFKey;
    }

    /**
     * Retourne le bouton possedant le code action specifie ATTENTION retourne les bouton tout type confondut que CALCULE
     * OU PAS.
     *
     * @param aActionId
     * @return retourne le bouton ayant le code action specifie ou null si non
     */
    protected CTermWinButton btnGetByNAC(int aActionId) {
        // The lookup covers all known buttons, including disabled ones and ones without a display
        // slot.
        return pBtnsAllByNac.get(new Integer(aActionId));
    }

    /**
     * Retourne l'event ou la F key correspondante au numero d'action specifie
     *
     * @param aActionId code action attaché au bouton
     * @return CTermEvent renvoyant cet action ou null si non trouvée
     */
    public CTermEvent btnGetEventByNAC(int aActionId) {
        CTermWinButton wBtn = btnGetByNAC(aActionId);
        int wFKey = -1;
        if (wBtn != null) {
            // A disabled button, or one that has no display slot (functionKey returns -1), yields
            // no event.
            if (wBtn.isEnabled()) {
                wFKey = fkeyGetBtnsList().functionKey(wBtn);
            }
        }
        if (traceOn()) {
            traceWrite("Post button event - NAC=" + aActionId + " - Result="
                    + (wFKey != -1));
        }
        if (wFKey != -1) {
            // wFKey is 1-based: slot 0 is key 1.
            return CTermEventWin.getWinEvtFuncInputKey(wFKey);
        }
        return null;
    }

    /**
     * Envoi un event a "objet" correspondant au code actinon specifie.
     *
     * @param aActionId code action attaché au bouton
     * @return boolean SUCCES OU PAS (si le bouton est trouvé ou non
     */
    public boolean btnPostEventByNAC(int aActionId) {
        CTermEvent wActionEvt = btnGetEventByNAC(aActionId);
        if (traceOn()) {
            traceWrite("Post button event - NAC=" + aActionId + " - Result="
                    + (wActionEvt != null));
        }
        // The event is queued only when the button was found, is enabled and is displayed.
        if (!(wActionEvt == null)) {
            getCtx().getEventsMgr().pushEvent(wActionEvt);
        }
        return wActionEvt != null;
    }

    /**
     * Indique si on accepte la notion de FOCUS sur les boutons ou no.
     */
    @Override
    protected boolean acceptFocus() {
        return getVTConfig().getGrpBtnAcceptFocus();
    }

    /**
     * @return Objet portant le focus de la fenetre a cet instant.
     */
    protected CTermWinButton focusBtnGet() {
        return pFocusBtn;
    }

    /**
     * Enleve le focus du bouton actuel s'il en a un.
     */
    protected void focusBtnClear() {
        pFocusBtn = null;
    }

    /**
     * @return boolean si un bouton est dans la focus.
     */
    protected boolean focusBtnHas() {
        return pFocusBtn != null;
    }

    /**
     * @param aBtn
     * @return boolean si le focus de CE GROUP est actif pour ce bouton.
     */
    protected boolean hasFocus(CTermWinButton aBtn) {
        // Both the window-level focus of this group and a focused button are required. A focused
        // button that has since been disabled reports false.
        if (acceptFocus() && hasFocus() && aBtn != null && pFocusBtn != null) {
            // Bouton desactive ne peut avoir le focus <- ce cas ne devrait normalement pas arriver
            return aBtn.equals(pFocusBtn) && pFocusBtn.isEnabled();
        }
        return false;
    }

    /**
     * Positionnement du focus sur un boutons. N'en prend qu'un il faut modifier le code quand on veux que ce soit un N.
     *
     * @param aBtn Le bouton demande pour le focus.
     * @return CTermWinButton, le bouton ayant le focus ou null si ca a pas marche.
     */
    protected CTermWinButton focusBtnSet(CTermWinButton aBtn) {
        // Null is accepted and clears the focus. The group is redrawn on every call, even when the
        // button is unchanged.
        pFocusBtn = aBtn;
        if (traceOn()) {
            if (pFocusBtn == null) {
                traceWrite("New focus button is null");
            } else {
                traceWrite("New focus button " + pFocusBtn.getCAP());
            }
        }
        redraw();
        return pFocusBtn;
    }

    /**
     * Permet de poisitionner le focus sur un bouton avec un deplacement d'idx en parcourant la liste.
     * S'arrete sur le premier bouton disponible et l'affecte au focus. Si aucun ensuite, focus null.
     *
     * @param aFirstIdx Point de depar de recherche.
     * @param aStep     en pratique 1 ou -1
     * @return Le nouveau bouton dans le focus.
     */
    protected CTermWinButton focusBtnSet(int aFirstIdx, int aStep) {
        int wMaxButtons = pBtnsDisplay.getMaxButtons();
        CTermWinButton wBtn = null;
        // The scan skips empty slots and disabled buttons and stops at the first usable one. A
        // start index outside 0..max-1 ends the scan at once and clears the focus. Example with 10
        // slots: from the last slot, the next start is 10, so the focus becomes null.
        for (int wIdx = aFirstIdx; wIdx >= 0 && wIdx < wMaxButtons && wBtn == null; wIdx += aStep) {
            wBtn = pBtnsDisplay.get(wIdx);
            // Bouton desactive ne peut avoir le focus <- ce cas ne devrait normalement pas arriver
            if (wBtn != null && !wBtn.isEnabled()) {
                wBtn = null;
            }
        }
        return focusBtnSet(wBtn);
    }

    protected CTermWinButton focusBtnSetLast() {
        // The scan starts at the last slot and walks down.
        return focusBtnSet(fkeyGetBtnsList().getMaxIdx(), -1);
    }

    protected CTermWinButton focusBtnSetFirst() {
        return focusBtnSet(0, 1);
    }

    protected CTermWinButton focusBtnSetByNac(int aActionId) {
        return focusBtnSet(btnGetByNAC(aActionId));
    }

    /**
     * Passe au bouton suivant. Cette methode ne verifie pas si le bouton court a le focus du groupe en cours.
     *
     * @return CTermWinButton retourne le nouveau bouton passe au focus
     */
    protected CTermWinButton focusBtnSetNext() {
        int wIdx = 0; // Par defaut si  aucun bouton dans le focus, le premier bouton sera dans le focus
        if (pFocusBtn != null) {
            if (traceOn()) {
                traceWrite("Old focus button " + pFocusBtn.getCAP());
            }
            // Recherche l'idx du bouton dans le focus et passage au suivant si possible.
            wIdx = pBtnsDisplay.indexOf(pFocusBtn) + 1;
        }
        return focusBtnSet(wIdx, 1);
    }

    /**
     * Passe au bouton precedent.
     *
     * @return CTermWinButton retourne le nouveau bouton passe au focus
     */
    protected CTermWinButton focusBtnSetPrev() {
        int wIdx = 0; // Par defaut si  aucun bouton dans le focus, le premier bouton sera dans le focus
        int wStep = 1;
        if (pFocusBtn != null) {
            if (traceOn()) {
                traceWrite("Old focus button " + pFocusBtn.getCAP());
            }
            // Recherche l'idx du bouton dans le focus et passage au precedent si possible.
            wIdx = pBtnsDisplay.indexOf(pFocusBtn) - 1;
            wStep = -1;
        }
        return focusBtnSet(wIdx, wStep);
    }

    /**
     * Ajout d'un bouton contextuel dans le groupe de boutons.
     *
     * @param aBtnCtx le bouton contextuelle à ajouter
     * @return le bouton contextuelle passé en paramètre
     * @throws Exception
     */
    public CTermWinButton ctxButtonAdd(CTermWinButton aBtnCtx) throws Exception {
        if (traceOn()) {
            traceBeginStep("Ctx button add");
        }
        // Contrôle si le bouton est "contextual" pour pouvoir être déplacé
        if (aBtnCtx != null && aBtnCtx.isContextual()) {
            int wAct = aBtnCtx.getNACNum();
            try {
                if (traceOn()) {
                    traceWrite("Add contextual button - Id[" + wAct
                            + "] - Caption[" + aBtnCtx.getCAP() + "]");
                }
                // Ajout du bouton et recalculer les positions des boutons de la fenêtre
                addButton(aBtnCtx);
                ((CTermWinButtonCtx) aBtnCtx).setDisplay(true);    //Il est bien affiche.
                // A full recalculation rebuilds all slots, so the new button can take a static
                // slot or the first free one.
                loadCalculPositions(this);
            } catch (Exception e) {
                // The action id is added to the message and the original exception is kept as the
                // cause.
                throw new CTermException(
                        "Can't add contextual button - ActionId=" + wAct
                                + " - [" + e.getMessage() + "]", e);
            }
        } else if (traceOn()) {
            traceWrite("NULL or not context button");
        }
        if (traceOn()) {
            traceEndStep();
        }
        return aBtnCtx;
    }

    /**
     * Ajout d'un bouton contextuel dans le groupe de boutons s'il n'existe pas déjà
     *
     * @param aActionId le code d'action du bouton
     * @param aCaption  son intitulé
     * @param aBtnId    le button code (BTX)
     * @return le bouton contextuelle ajouté
     * @throws Exception
     */
    public CTermWinButton ctxButtonAdd(int aActionId, String aCaption, String aBtnId) throws Exception {
        // An existing button with this NAC is reused, and the caption and BTX arguments are then
        // ignored. If that button is not contextual, nothing is added.
        CTermWinButton wBtn = btnGetByNAC(aActionId);
        if (wBtn == null) { // le bouton n'existe pas
            wBtn = new CTermWinButtonCtx(getWindow(), aActionId, aCaption, aBtnId);
        }
        return ctxButtonAdd(wBtn);
    }

    /**
     * Suppression d'un bouton contextuel dans le groupe de boutons.
     *
     * @param aActionId code d'action du bouton
     * @return le bouton supprimé du groupe
     * @throws Exception
     */
    public CTermWinButton ctxButtonRemove(int aActionId) throws Exception {
        if (traceOn()) {
            traceBeginStep("Ctx button remove - Action=" + aActionId);
        }
        CTermWinButton wBtn = btnGetByNAC(aActionId); // recherche le bouton
        if (wBtn != null && wBtn.isContextual()) {
            if (traceOn()) {
                traceWrite("Remove contextual button - Id[" + aActionId
                        + " - Caption[" + wBtn.getCAP() + "]");
            }
            ((CTermWinButtonCtx) wBtn).setDisplay(false);
            loadCalculPositions(this);
        } else if (traceOn()) {
            traceWrite("Can't remove contextual button - Id=" + aActionId
                    + " - Button not found");
        }
        if (traceOn()) {
            traceEndStep();
        }
        // The button found is returned even when it was not contextual and so was not hidden. Null
        // is returned only when the NAC is unknown.
        return wBtn;
    }

    /**
     * Ajout du bouton contextuelle ·Sélection·.
     *
     * @return le bouton contextuelle "Sélection"
     * @throws Exception
     */
    public CTermWinButton ctxButtonAddSelection() throws Exception {
        String wCaption = getCtx().getResources().getLabel(
                CTermResources.RSRC_BTN_SELECTION);
        // The NAC must match the one used in ctxButtonRemoveSelection. BTX "SEL" places the button
        // in the static slot when the window is X3.
        return ctxButtonAdd(CTermX3Action.X3ACT_SELECT_F12, wCaption, "SEL");
    }

    /**
     * Suppression du bouton ·Sélection· si existant puis le repositionnement des boutons
     *
     * @return le bouton contextuelle "Sélection"
     * @throws Exception
     */
    public CTermWinButton ctxButtonRemoveSelection() throws Exception {
        return ctxButtonRemove(CTermX3Action.X3ACT_SELECT_F12);
    }

    /**
     * Ajout du bouton contextuelle ·Selection rapide·.
     *
     * @return CTermWinButton bouton contextuelle "Sélection rapide"
     * @throws Exception
     */
    public CTermWinButton ctxBtnAddQuickSelect() throws Exception {
        String wCaption = getCtx().getResources().getLabel(
                CTermResources.RSRC_BTN_QUICKSELECT);
        // The NAC must match the one used in ctxBtnRemoveQuickSelect. BTX "QUICK" shares the
        // static slot with "SEL".
        return ctxButtonAdd(CTermX3Action.X3ACT_SELECT_QUICK, wCaption, "QUICK");
    }

    /**
     * Suppression du bouton ·Selection rapide· si existant puis le repositionnement des boutons
     *
     * @return le bouton contextuelle "Sélection rapide"
     * @throws Exception
     */
    public CTermWinButton ctxBtnRemoveQuickSelect() throws Exception {
        return ctxButtonRemove(CTermX3Action.X3ACT_SELECT_QUICK);
    }

    /**
     * Ajout du bouton "X3BP" utilisée par les pages du système X3
     *
     * @param aBtn le bouton à ajouter
     * @return le bouton ajouté s'il existe sinon null
     * @throws Exception
     */
    public CTermWinButton ctxBtnAddX3BlockPage(CTermWinButton aBtn) throws Exception {
        return aBtn == null ? null : ctxButtonAdd(aBtn);
    }

    /**
     * Suppression du bouton "X3BP" utilisé par les pages du système X3.
     *
     * @param aBtn le bouton à retirer
     * @return le bouton retiré s'il existe sinon null
     * @throws Exception
     */
    public CTermWinButton ctxBtnRemoveX3BlockPage(CTermWinButton aBtn) throws Exception {
        // The removal goes by NAC, so it acts on whichever button the map holds for that code.
        return aBtn == null ? null : ctxButtonRemove(aBtn.getNACNum());
    }

    /**
     * Retourne un bouton de group selon le group Classe qui sera instancee selon que l'environement est local ou a distant.
     *
     * @param aCreator
     * @param aDom
     * @return CTermWinBtnGroup ou une de ces classes dérivées
     * @throws Exception
     */
    public static CTermWinBtnGroup newButtonGroup(CTermWindow aCreator, Document aDom) throws Exception {
        // The element is created by the document but is not inserted into it.
        Element wElmt = aDom.createElement("GBOU");
        if (aCreator.isLocal()) {
            return new CTermWinBtnGroupLocal(aCreator, wElmt);
        } else {
            return new CTermWinBtnGroup(aCreator, wElmt);
        }
    }
}
