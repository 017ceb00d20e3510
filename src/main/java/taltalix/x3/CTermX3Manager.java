/*
 * Manages one terminal session's link to the X3 client. It keeps a client context, built at
 * construction, and a client object that exists only between an open and a close. Session events
 * are sent to open, run a function or send an action. Each outcome, including a failed open, goes
 * back as a reply event to the session's events manager. Profile, style sheet and window lookups
 * go through the open client's ADAPI client and resources manager. getX3Client throws while no
 * client exists, so callers must open first, and close releases the client before dropping all
 * references.
 */
package taltalix.x3;

import com.ixvodex.util.CXDomUtils;
import com.ixvodex.x3.comm.util.CX3ProtocolException;
import com.ixvodex.x3.formater.IFormater;

import taltalix.common.CTermException;
import taltalix.common.CTermObject;
import taltalix.events.CTermEventX3;
import taltalix.events.CTermEvtReply;
import taltalix.sessions.CTermSessTerminal;

public class CTermX3Manager extends CTermObject {

  private CTermX3ClientCtx  pX3ClientCtx = null;
  private CTermX3Client     pX3Client = null;
  private CTermSessTerminal pSessTerm = null;
 
  
  public CTermX3Manager(CTermSessTerminal aSessTerm) throws Exception {
    super(aSessTerm);
    if (traceOn()) traceBeginStep("New X3Manager");
    this.pSessTerm = aSessTerm;
    this.pX3ClientCtx = newContext();
    // In local mode the user id starts as "VT". Otherwise it stays empty until setLogon or a
    // session setting in a reply sets it.
    this.pX3ClientCtx.setUserId(getCtx().isModeLocal() ? "VT" : "");
    if (traceOn()) traceEndStep();
  }
  
  protected void clearReferences() {
    super.clearReferences();
    if (this.pX3ClientCtx != null) 
      this.pX3ClientCtx.clearReferences();
    this.pX3ClientCtx = null;
    this.pX3Client = null;
    this.pSessTerm = null;
   }
  
  private CTermX3ClientCtx newContext() { 
    return new CTermX3ClientCtx(this, getCtx().getLang());
  }
  
  CTermSessTerminal getSessTerminal() {
    return this.pSessTerm;
  }
    
  /**
   * Returns false only when the event is none of connect, send function or send action. The three
   * known events run synchronously and push their replies as events.
   */
  public boolean processEvent(CTermEventX3 aEvent) throws Exception {
    boolean wProcessed = true; 
    
    if (traceOn()) traceBeginStep("Process event - X3 manager - Type=" + aEvent.getIdLabel());
 
    if (aEvent.isX3Connect())
      adxCliOpen(); 
    
    else if (aEvent.isX3SendFunction())
      adxExecFunction((String)aEvent.getFirstParam());
    
    else if (aEvent.isX3SendAction())
      adxSendAction((CTermX3Action)aEvent.getFirstParam());

    else {
       wProcessed = false;
       if (traceOn()) traceWrite("Unknown event");
    }
    
    if ( !wProcessed && traceOn()) traceWrite("Unprocessed event");
    if (traceOn()) traceEndStep();
    return wProcessed;
  }

  /**
   * Does nothing while no client is open, so it can be called before open or after close.
   */
  public void leftListLoadStop() throws Exception {
    if ( adxCliIsOpen() )
      getX3Client().leftListLoadStop();
  }
  
  public void close() throws Exception { 
    if (traceOn()) traceBeginStep("Close X3 manager");
    // The client must be closed before clearReferences, because clearReferences nulls the client
    // and the context that the close logging still reads.
    adxCliClose();
    if (traceOn()) traceEndStep();
    clearReferences();
  }
  
  public void processEventReply(CTermEvtReply aEvtReply) throws Exception {
    if (aEvtReply != null)
      if (aEvtReply.hasX3Action()) 
        adxSendAction(aEvtReply.getX3Action());
  }

  public boolean adxCliIsOpen() throws Exception {
    // The null test comes first because getX3Client throws on a null client instead of returning
    // false.
    return ((this.pX3Client != null) && getX3Client().isOpen()); 
  }
  
  public void adxCliClose() throws Exception {
    if (this.pX3Client != null) {
      logActInfo("X3CloseCli", "OK");  
      if (traceOn()) traceBeginStep("Close X3 client");
      getX3Client().close();
      // From here on adxCliIsOpen is false and getX3Client throws until the next adxCliOpen.
      this.pX3Client = null;
      if (traceOn()) traceEndStep();
    }
  }
  
  public void adxCliOpen() throws Exception {
    if (traceOn()) traceBeginStep("Open X3 client");

    CTermX3ReplyIxvodex wReply = null;
    try {
      // Any earlier client is closed first, so reconnecting replaces the client rather than adding
      // a second one.
      adxCliClose();
      this.pX3Client = new CTermX3Client(this);
      wReply = getX3Client().open();
      logActInfo("X3OpenCli", "OK");
    } catch (Exception aExcep) {
      logActErr("X3OpenCli", "KO", aExcep);
      if (traceOn()) traceWrite(aExcep);
      // A failed open is turned into a not-OK reply with order id 1. Its message carries the
      // context language and the application address, empty when no application is set, so a
      // connect request always yields exactly one reply event.
      wReply = createReplyIxvodexExcept(1, aExcep,
        "Connection failed [Lang=" + this.pX3ClientCtx.getX3Language() 
        + "] [Appli=" + (this.pX3ClientCtx.getX3Application() == null ? "" : this.pX3ClientCtx.getX3Application().getAddress()) + "]");
    }
    
    getCtx().getEventsMgr().pushX3ReplyEvent(wReply);
    if (traceOn()) traceEndStep();
  }
  
  protected void logActErr(String method ,String line,Throwable e) {
    if (this.pSessTerm != null)
      this.pSessTerm.logActErr(method,logActLine(line),e);
  }
  
  protected void logActInfo(String method,String line) {
    if (this.pSessTerm != null)
      this.pSessTerm.logActInfo(method,logActLine(line));
  }
  
  /**
   * Joins the log fields with ';'. For example, line "OK", user "VT", language "ENG" and
   * application address "srv:1" give "OK;VT;ENG;srv:1". Without a context the result is just
   * "OK;".
   */
  private String logActLine(String line) {
    StringBuilder sb = new StringBuilder();
    if (line != null) sb.append(line).append(';');
    if (this.pX3ClientCtx != null) {
      sb.append(this.pX3ClientCtx.getUserId())
        .append(';')
        .append(this.pX3ClientCtx.getX3Language());
      if (this.pX3ClientCtx.getX3Application() != null)
        sb.append(';').append(this.pX3ClientCtx.getX3Application().getAddress());
    }
    return sb.toString();
  }
  
  private CTermX3ReplyIxvodex createReplyIxvodexExcept(int aOrderId, Throwable aExcep, String aMsg) {
    CTermX3ReplyIxvodex wReply = new CTermX3ReplyIxvodex(this, getITracer(), aOrderId);
    wReply.setThrowable(aExcep, aMsg);
    return wReply;
  }  
  
  
  public void adxExecFunction(String aFunc) throws Exception {
    getCtx().getEventsMgr().pushX3ReplyEvent(getX3Client().execFunction(aFunc));
  }
  
  public void adxSendAction(CTermX3Action aAct) throws Exception {
    assertNotNull(aAct);
    getCtx().getEventsMgr().pushX3ReplyEvent(getX3Client().sendAction(aAct));  
  }
    
  public CXDomUtils getUserProfile(String  aKey) throws Exception {
    // Unlike getStyleSheet, this method throws when the client is closed.
    if ( !adxCliIsOpen()) throw new CTermException("Can't access to user profile - Ixvodex client is closed");
    String wProfName  = getIxvodexContext().getX3Profil();
    long   wProfTimeStampMilliSec = getIxvodexContext().getX3ProfTimeStampMilliSec();
    // The key picks a variant of the profile. Base "PRF" with key "GRID" asks for "PRF-GRID",
    // while a null or empty key asks for the base profile.
    if ((aKey!=null)&&(aKey.length() != 0)) 
      wProfName = wProfName.concat("-").concat(aKey);
    CTermX3AdapiClient wAdapiCli  = getX3Client().getAdapiClient(); 
    return getX3ResourcesMgr().getUserProfile(wAdapiCli, wProfName, wProfTimeStampMilliSec);	
  }
  
  public CXDomUtils getStyleSheet(String  aStyleSheetId, long  aTimeStampMs) throws Exception {
    if (traceOn()) {
      traceBeginStep("getStyleSheet");
      traceWrite("StyleSheetId=" + aStyleSheetId + "] TimeStampMs=[" + aTimeStampMs + ']');
    }
    
    CXDomUtils wStyleSheetDom = null;
    
    // A closed client makes this method return null and only trace, instead of throwing.
    if ( !adxCliIsOpen()) {
      if (traceOn()) traceWrite("Can't access to style - Ixvodex client is closed");

    } else {
      CTermX3AdapiClient wAdapiCli  = getX3Client().getAdapiClient(); 
      wStyleSheetDom = getX3ResourcesMgr().getStyleSheet(wAdapiCli, aStyleSheetId, aTimeStampMs);
    }
    
    if (traceOn()) traceEndStep();
    return wStyleSheetDom;
  }
  
  public CTermX3Style getStyle(String aStyleName) {
    return getIxvodexContext().getStyle(aStyleName);
  }
  
  public CTermX3ResourcesMgr getX3ResourcesMgr() throws Exception  {
    return getX3Client().getX3ResourcesMgr();
  }
  
  public CTermX3Client getX3Client() throws CX3ProtocolException {
    if(this.pX3Client == null)
      throw new CX3ProtocolException(6,"X3Client is Null; the Session is not or no longer connected");
    return this.pX3Client;
  }
  
  public CXDomUtils getTermWinDom(String aWindowId, long aTimeStampMilliSec) throws Exception {
    // There is no open check here, so a missing client surfaces as the CX3ProtocolException with
    // code 6 from getX3Client.
    CTermX3AdapiClient wAdapiCli  = getX3Client().getAdapiClient(); 
    return getX3ResourcesMgr().getTermWinDom(wAdapiCli, aWindowId, aTimeStampMilliSec);
  }

  public CTermX3ClientCtx getIxvodexContext() {
    return this.pX3ClientCtx;
  }
  
  public IFormater getX3ClientFormater() {
    try {
      // Returns null both when the client is closed and when any lookup step throws.
      if (!adxCliIsOpen()) return null;
      return getX3Client().getAdapiClient().getFormater();
    } catch (Exception aExcep) {
      if (traceOn()) traceWrite("failed client is null ",aExcep);
    }
    return null;
  }
  
  public void setX3Application(CTermX3Application aApp) throws Exception {
    getIxvodexContext().setX3Application(aApp);
  }
  
  public void setLogon(String aUser, String aPwd, String aLang) throws Exception {
    // The language is set both on the session context and on the client context, so later contexts
    // from newContext and the logon agree.
    getCtx().setLang(aLang);
    getIxvodexContext().setLogon(aUser, aPwd, aLang);   
  }
   
  public String toString() {
    // Builds a multi-line description with CRLF line ends, starting with the client context
    // followed by the trace client settings.
    StringBuilder wBuff = new StringBuilder();
    wBuff.append(getIxvodexContext().toString()).append("\r\n");
    wBuff.append("TraceOn=").append(getCtx().traceCliOn()).append("\r\n");
    wBuff.append("TraceHost=").append(getCtx().traceCliHost()).append("\r\n");
    wBuff.append("TracePort=").append(getCtx().traceCliPort()).append("\r\n");
    wBuff.append("TraceLevel=").append(getCtx().traceCliLevel()).append("\r\n");
    return wBuff.toString();
  }
 
}
