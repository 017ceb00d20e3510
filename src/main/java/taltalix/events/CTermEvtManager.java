package taltalix.events;

import com.ixvodex.x3.comm.protocol.CConnServer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

import taltalix.common.CTermObject;
import taltalix.connection.CTermConnSender;
import taltalix.sessions.CTermSessTerminal;
import taltalix.win.windows.CTermWindowModal;
import taltalix.x3.CTermX3Action;
import taltalix.x3.CTermX3ReplyIxvodex;

/**
 * Holds queued events plus three single-slot session events (stop, pending, reconnect) that are
 * served ahead of the queue.
 */
public class CTermEvtManager extends CTermObject {

  //==========================================================================
  // Proprietes
  //==========================================================================  
  private ConcurrentLinkedQueue<CTermEvent> pEventsQueue;
  private CTermEvtCnxListener pCnxEvtListener;
  private CTermEvent pStopSessionEvent;
  private CTermEvent pPendingSessionEvent;
  private CTermEvent pReconnectSessionEvent;

  /**
   * Constructeur
   * @param aFather Contexte
   */
  public CTermEvtManager(CTermObject aFather) throws Exception {
    super(aFather);
    pEventsQueue = new ConcurrentLinkedQueue<>();
    pCnxEvtListener = null;
    pStopSessionEvent = null;
    pPendingSessionEvent = null;
    pReconnectSessionEvent = null;
  }    
  
  /**
   * Reset des références
   */
  @Override
  protected void clearReferences() {
    // Leaves the queue null, and only clearEvents checks for that, so no other method may run
    // after this.
    super.clearReferences();
    if (pEventsQueue != null) {
      pEventsQueue.clear();
    }
    pEventsQueue = null;
    if (pCnxEvtListener != null) {
      // The listener is destroyed here, unlike razEvtCnxListener, which only drops the reference.
      pCnxEvtListener.destroy();
      pCnxEvtListener = null;
    }
    pStopSessionEvent = null;
    pPendingSessionEvent = null;
    pReconnectSessionEvent = null;
  }
  
  /**
   * Fermeture
   */
  public void close() {
    if (traceOn()) {
      traceBeginStep("Close Event manager");
    }
    if (traceOn()) {
      traceEndStep();
    }
    // The trace step is opened and closed before clearReferences, because tracing may read state
    // that the clearing removes.
    clearReferences();
  }
  
  /**
   * Renvoyer le listener de connexion
   * @return Listener de connexion
   */
  public CTermEvtCnxListener getEvtCnxListener() {
    return pCnxEvtListener;
  }  
  
  /**
   * activation de la trace des sequences envoyées
   * @param aEnable Activer/Désactiver
   */
  public void setTraceVTSeq(boolean aEnable) {
    // Without a listener the trace setting is lost, not kept for a later listener.
    if (pCnxEvtListener != null) {
      pCnxEvtListener.setTraceVTSeq(aEnable);
    }
  }
  
  /**
   * Remettre a zero de l'evtlistener
   */
  public void razEvtCnxListener() {
    // Drops the reference without calling destroy on the listener.
    pCnxEvtListener = null;
  }
  
  /**
   * Creer l'EventListener de connexion
   * @param aSender Le envoyeur du signal listen
   * @throws java.lang.Exception En cas d'erreur système de la JVM
   */
  public void setEvtCnxListener(CTermConnSender aSender) throws Exception {
    if (aSender == null) {
      razEvtCnxListener();
    } else {
      // Replaces any current listener without destroying it.
      pCnxEvtListener = new CTermEvtCnxListener(this, aSender);
    }
  }
  
  /**
   * Ajout d'un evenement Session VT
   * @param aEvt Evenement
   */
  public void pushEvent(CTermEvent aEvt) {
    if (aEvt != null) {
      if (traceOn()) {
        traceWrite("Push event ["+aEvt.getIdLabel()+"] NbEvts["+pEventsQueue.size()+"]");
      }
      // A stop event never enters the queue. It takes the single stop slot and replaces any stop
      // event already held there.
      if (aEvt.isSessionEvent() && ((CTermEventSess) aEvt).isStopEvent()) {
        pStopSessionEvent = aEvt;
      } else {
        // Null events never reach the queue, so a null from poll or peek always means the queue is
        // empty.
        pEventsQueue.add(aEvt);
      }
    } else {
      if (traceOn()) {
        traceWrite("!! TRY TO PUSH NULL EVENT");
      }
    }
  }
  
  /**
   * Recuperer un evenement Session VT
   * @return Evenement
   */
  public CTermEvent popEvent() {
    // Order of service: reconnect, then pending, then stop, then the queue. One call returns one
    // event, so a queued event waits until all three slots are empty.
    CTermEvent wEvt = null;
    
    // Reconnexion immediate
    if (pReconnectSessionEvent != null) {
      wEvt = pReconnectSessionEvent;
      pReconnectSessionEvent = null;
    }
    // Gestion des deconnexions
    else if (pPendingSessionEvent != null) {
      wEvt = pPendingSessionEvent;
      pPendingSessionEvent = null;
    } else if (pStopSessionEvent != null) {
      wEvt = pStopSessionEvent;
      pStopSessionEvent = null;
    } else {
      wEvt = pEventsQueue.poll();
    }
    if (wEvt != null ) {
      if (traceOn()) {
       traceWrite("Pop event - "+wEvt.toString()+" - NbEvts="+pEventsQueue.size());
      }
    }
    return wEvt;
  }
  
  /**
   * Lecture de l'evenement en tête du stack
   * @return Evenement en tête sans modification du stack
   */
  public CTermEvent peekEvent() {
    // Same order as popEvent: reconnect, then pending, then stop, then the queue.
    if (pReconnectSessionEvent != null) {
      return pReconnectSessionEvent;
    }
    if (pPendingSessionEvent != null) {
      return pPendingSessionEvent;
    }
    if (pStopSessionEvent != null) {
      return pStopSessionEvent;
    } 
 
    return pEventsQueue.peek();    
  }
  
  public boolean hasEvent() {
    // Only the queue is counted; an event held in the stop, pending or reconnect slot does not
    // make this true.
    return !pEventsQueue.isEmpty();
  }
  
  /**
   * Effacer de tous les events
   */
  public void clearEvents() {
   if (traceOn()) {
     traceBeginStep("Clear all events");
     traceEvents("Before");
   }
   // The reconnect slot is kept, so a reconnect still comes out of popEvent after a full clear.
   pStopSessionEvent = null;
   pPendingSessionEvent = null;
   if (pEventsQueue != null) {
     pEventsQueue.clear();
   }
   if (traceOn()) {
     traceEvents("After");
     traceEndStep();
   }
  }
  
  /**
   * Effacer de la pile des evenements tous les
   * evenements de type window
   */  
  public void clearAllWindowEvents() {
    synchronized (pEventsQueue) {
      if (traceOn()) {
        traceBeginStep("Clear all window events");
        traceEvents("Before");
      }
      // Matches are collected first and removed afterwards by clearEvents, rather than removed
      // during the iteration.
      ArrayList<CTermEvent> wTmp = new ArrayList<>();
      CTermEvent wEvt;
      Iterator<CTermEvent> wIt = pEventsQueue.iterator();
      while (wIt.hasNext()) {
        wEvt = wIt.next();
        if (wEvt.isWindowEvent()) {
          wTmp.add(wEvt);
        }
      }
      clearEvents(wTmp);
      if (traceOn()) {
        traceEvents("After");
        traceEndStep();
      }
    }
  }
  
  /**
   * Effacer de la pile des evenements tous les
   * evenements de type X3
   */
  public void clearAllX3Events() {
    if (traceOn()) {
      traceBeginStep("Clear all X3 events");
      traceEvents("Before");
    }
    ArrayList<CTermEvent> wTmp = new ArrayList<>();
    CTermEvent wEvt;
    Iterator<CTermEvent> wIt = pEventsQueue.iterator();
    while (wIt.hasNext()) {
      wEvt = wIt.next();
      if (wEvt.isX3Event()) {
        wTmp.add(wEvt);
      }
    }
    clearEvents(wTmp);
    if (traceOn()) {
      traceEvents("After");
      traceEndStep();
    }
  }
  
  /**
   * Effacer de la pile des evenements tous
   * les evenements passes en parametre
   * @param aEvtList Liste d'evenements
   */
  private void clearEvents(ArrayList<CTermEvent> aEvtList) {
    if (aEvtList != null) {
      int wSize = aEvtList.size();
      if (wSize != 0) {
        synchronized (pEventsQueue) {
          for (int i = 0; i < wSize; i++) {
            // remove drops one matching occurrence per call, so each collected entry removes one
            // queued entry.
            pEventsQueue.remove(aEvtList.get(i));
          }
        }
      }
    }
  }
  
  /**
   * Trace de la pile
   * @param aTitle Titre de la trace
   */
  public void traceEvents(String aTitle) {
    if (traceOn()) {
      int wSize = pEventsQueue.size();
      traceBeginStep("Events stack - Size["+wSize+"]");
      if ((aTitle != null) && (aTitle.length() != 0)) {
        traceWrite("["+aTitle+"]");
      }
      if (wSize > 0) {
        CTermEvent[] wEvts = pEventsQueue.toArray(new CTermEvent[wSize]);
        for (int i = 0; i < wEvts.length; i++) {
          traceWrite("["+i+"] "+wEvts[i].getIdLabel());
        }
      }
      traceEndStep();
    }
  }
  
  /**
   * Ajout d'un evenement de fin de session
   * @param aReason Motif de la fin de session
   */
  public void pushSessionStopEvent(String aReason) {
    // Only the first stop request counts; later reasons are ignored until popEvent takes the
    // event.
    if (pStopSessionEvent == null) {
      if (traceOn()) {
        traceWrite("Push stop session event"+(aReason == null ? "" : " ["+aReason+"]"));
      }
      // The terminal enters wait-close before the stop event exists.
      getCtx().getSessTerminal().statusSetWaitClose();
      pStopSessionEvent = CTermEventSess.getStopEvent(aReason);
    }
  }
  
  /**
   * Ajout d'un evenement de deconnexion de session
   * @param aReason Motif de la fin de session
   */
  public void pushSessionDisconnectEvent(String aReason) {
    if (traceOn()) {
      traceBeginStep("pushSessionDisconnectEvent");
    }
    // Pending is used only when the terminal accepts reconnection; otherwise the disconnect
    // becomes a stop.
    if (getCtx().getSessTerminal().reconnectSetPendingEnabled()) {
      if (traceOn()) {
        traceWrite("Reconnect mode enabled --> Set session pending");
      }
      getCtx().getSessTerminal().statusSetWaitPending();
      // Only the first pending event is kept. The session status is still set to wait-pending on
      // every call.
      if (pPendingSessionEvent == null) {
        if (traceOn()) {
          // The newline replacement applies only to the trace text; the event keeps the reason
          // unchanged.
          traceWrite("Push pending session event["+(aReason == null || aReason.length() == 0 ? "unknown reason" : aReason.replace('\n', ' '))+"]");
        }
        pPendingSessionEvent = CTermEventSess.getPendingEvent(aReason);
      } else {
        if (traceOn()) {
          traceWrite("A previous PedingSessionEvent is being processed");
        }
      }
    } else {
      if (traceOn()) {
        traceWrite("Reconnect mode not enabled --> Close session");
      }
      pushSessionStopEvent(aReason);
    }
    if (traceOn()) {
      traceEndStep();
    }
  }
  
  /**
   * Ajout d'un evenement de reconnection
   * @param aSessToReconnect Session a reconnecter
   */
  public void pushSessionReconnectEvent(CTermSessTerminal aSessToReconnect) {
    // A reconnect already waiting is kept, and a null session is ignored.
    if (pReconnectSessionEvent == null) {
      if (aSessToReconnect != null) {
        if (traceOn()) {
          traceWrite("Push reconnect event - SessionToReconnectId["+aSessToReconnect.getSessionId()+"]");
        }
        pReconnectSessionEvent = CTermEventSess.getReconnectEvent(aSessToReconnect);
      }
    }
  }  
  
  /**
   * Ajout d'un evenement de reconnection
   * @param aServerConn Connexion serveur avec la nouvelle session a reconnecter
   */
  public void pushSessionReconnectEvent(CConnServer aServerConn) {
    if (pReconnectSessionEvent == null) {
      if (aServerConn != null) {
        if (traceOn()) {
          traceWrite("Push reconnect event - Current session");
        }
        // The current terminal is set to wait-active before its reconnect event is stored.
        getCtx().getSessTerminal().statusSetWaitActive();
        pReconnectSessionEvent = CTermEventSess.getReconnectEvent(aServerConn);
      }
    }
  }  
  
  /**
   * Ajout d'un evenement de reponse X3
   * @param aReply Reponse du serveur Ixvodex X3
   */
  public void pushX3ReplyEvent(CTermX3ReplyIxvodex aReply) {
    pushEvent(CTermEventWin.getWinEvtX3Reply(aReply));
  }
  
  /**
   * Ajout d'un evenement de connection au serveur X3
   */
  public void pushX3ConnectEvent() {
    pushEvent(CTermEventX3.getX3EvtConnect());
  }
  
  /**
   * Ajout d'un evenement d'envoi de fonction X3
   * @param aFunctionId Identifiant de fonction Ixvodex X3
   */
  public void pushX3FunctionEvent(String aFunctionId) {
    pushEvent(CTermEventX3.getX3EvtSendFunction(aFunctionId));
  }
  
  /**
   * Ajout d'un evenement d'envoi d'action X3
   * @param aX3Action Action Ixvodex X3
   */
  public void pushX3SendActionEvent(CTermX3Action aX3Action) {
    pushEvent(CTermEventX3.getX3EvtSendAction(aX3Action));
  }  
  
  /**
   * Ajout d'un evenement d'ouverture de fenêtre locale
   * @param aWinID Identifiant de fenêtre à ouvrir
   */
  public void pushOpenLocalWindowEvent(String aWinID) {
    pushEvent(CTermEventWin.getWinEvtOpenLocal(aWinID));
  }
  
  /**
   * Ajout d'un evenement d'ouverture de fenêtre locale
   * @param aWinID Identifiant de fenêtre à ouvrir
   * @param aClearEvents Effacer de la pile tous les event (true,false)
   * @param aNeedsRedraw Force le redraw() (true,false)
   */
  public void pushOpenLocalWindowEvent(String aWinID, boolean aClearEvents, boolean aNeedsRedraw) {
    pushEvent(CTermEventWin.getWinEvtOpenLocal(aWinID, aClearEvents, aNeedsRedraw));
  }  
  
  /**
   * Ajout d'un evenement de fermeture de fenêtre locale
   */
  public void pushCloseLocalWindowEvent() {
    pushEvent(CTermEventWin.getWinEvtCloseLocal());
  }
  
  /**
   * Ajout d'un evenement d'ouverture d'une fenetre modale
   * @param aModal Fenetre modale à afficher
   */
  public void pushOpenWindowModal(CTermWindowModal aModal) {
    pushEvent(CTermEventWin.getWinEvtOpenModal(aModal));
  }

  /**
   * Ajout d'un evenement de fermeture d'une fenetre modale
   */
  public void pushCloseWindowModal() {
    pushEvent(CTermEventWin.getWinEvtCloseModal());
  }  

  /**
   * Positionne le curseur sur le prochain champ de saisie
   */
  public void pushGotoNextFieldEvent() {
    pushEvent(CTermEventWin.getWinEvtNextField());
  }
  
  /**
   * Positionne le curseur sur le precedent champ de saisie
   */
  public void pushGotoPrevFieldEvent() {
    pushEvent(CTermEventWin.getWinEvtPrevField());
  }  
  
  /**
   * Function key
   * @param aKeyNum Numero de la touche function
   */
  public void pushFuncKeyEvent(int aKeyNum) {
    pushEvent(CTermEventWin.getWinEvtFuncInputKey(aKeyNum));
  }
  
  /**
   * Assigner le titre du profil
   * @param aTitle Titre du profil
   */
  public void pushX3SetProfileTitle(String aTitle) {
    pushEvent(CTermEventWin.getWinEvtX3SetProfileTitle(aTitle));
  }
  
  /**
   * Sélectionner la ligne xx de la tab form
   * @param aLineIdx No de la ligne à sélectionner
   */
  public void pushTabFormSelLine(int aLineIdx) {
    pushEvent(CTermEventWin.getWinEvtTabFormSelLine(aLineIdx));
  }
}
