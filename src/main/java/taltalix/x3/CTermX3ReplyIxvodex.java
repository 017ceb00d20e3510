/*
 * Applies one X3 reply to the session. An OK reply is handled in a fixed order: stay-in-command
 * mode, session settings, profile change, styles change, close request, splash info, then
 * messages. A KO reply only shows messages. Session settings come through a reflective callback: a
 * public no-argument method is looked up by name, each traversed value is stored in a field, and
 * the method is invoked to read it. A callback failure is kept and rethrown after the traversal.
 * Profile and style timestamps are converted to milliseconds through the cache client before they
 * are stored in the client context.
 */
package taltalix.x3;

import com.ixvodex.tracecli.ITracer;
import com.ixvodex.util.CXStringUtils;
import com.ixvodex.util.ITraverser;
import com.ixvodex.util.reply.CReplyMessage;
import com.ixvodex.x3.comm.client.ixvodex.CIxvodexReply;
import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiMessage;
import com.ixvodex.x3web.cache.CCacheCli;

import java.lang.reflect.Method;

import taltalix.common.CTermException;
import taltalix.common.CTermLogicalException;
import taltalix.common.CTermObject;
import taltalix.win.CTermWinManager;

/**
 * Wraps one CIxvodexReply. process() routes it to the OK or KO handling, and acts as the traverser
 * that feeds session settings into a callback method.
 */
public class CTermX3ReplyIxvodex extends CTermObject implements ITraverser {
  
  /**
   * These keys are compared with the first element of each session-setting pair in
   * doSessionSettings.
   */
  static final String SESS_USER  = "user";
  static final String SESS_LANG  = "lang";
  static final String SESS_PROFILE_TITLE = "ProfileTitle";
  static final String SESS_PROFILE_STYLE = "styles";
  
  private CTermX3Manager pX3Mgr = null;
  private CIxvodexReply   pReply = null;

  /**
   * Callback state shared between doWhenTraverse and the invoked method. It is set during a
   * settings traversal and read by the callback.
   */
  private Method         pCallBackMethod = null;
  private Object         pCallBackValue  = null;
  private Exception      pCallBackExcep  = null;
  
  public CTermX3ReplyIxvodex(CTermX3Manager aFather, ITracer aTracer, int aOrderId) {
    // Builds an empty reply for the given order id. The manager uses it to report a failed
    // connection.
    this(aFather, new CIxvodexReply(aTracer, aOrderId, 1));
  }
  
  public CTermX3ReplyIxvodex(CTermX3Manager aFather, CIxvodexReply aReply) {
    super(aFather, true);
    this.pReply = aReply;
    this.pX3Mgr = aFather;
  }

  public CIxvodexReply getIxvodexReply() {
    return this.pReply;
  }

  public CTermX3Manager getX3Manager() {
    return this.pX3Mgr;
  }

  public CTermWinManager getWindowMgr() {
    return getCtx().getWindowsMgr();
  }
  
  public CTermX3ClientCtx getX3CliContext() {
    return this.pX3Mgr.getIxvodexContext();
  }

  public void setThrowable(Throwable aExcep, String aMsg) {
    if (traceOn()) {
      traceBeginStep("Java exception trapped after X3 client call");
      traceWrite(aMsg + " - Java error");
      traceWrite(aExcep);
    }
    
    // Marking the reply not OK and adding the exception to its messages makes process take the KO
    // path, and doMessages then displays the exception.
    this.pReply.setStatusNOTOK(aMsg);
    this.pReply.getMessages().addException(aExcep);
    if (traceOn()) traceEndStep();
  }

  public boolean isOk() {
    return this.pReply.isOk();
  }
  
  public boolean process() throws Exception {
    boolean wTraceOn = traceOn();
    if (wTraceOn) traceBeginStep("PROCESS X3 REPLY - OK=" + isOk());
    
    try {
      if (isOk()) doReplyOk();
      else doReplyKo();
      
      if (wTraceOn) {
        traceBeginStep("**TraceReply**"); 
        traceWrite(this.pReply.toString());
        traceEndStep();    
      }
    } catch (Exception e) {
      // The trace step is closed before rethrowing, so begin and end steps stay balanced on
      // failure.
      if (wTraceOn) {traceWrite(e) ; traceEndStep();}
      throw e;  
    }
    if (wTraceOn) traceEndStep();
    return isOk();
   }

  public void doReplyKo() throws Exception {
    if (traceOn()) traceBeginStep("doReplyKo");
    if (this.pReply.hasMessages()) doMessages();
     if (traceOn()) traceEndStep();
  }

  public void doReplyOk() throws Exception {
    if (traceOn()) traceBeginStep("doReplyOk Ixvodex");
    
    if (this.pReply.hasStayInCommandMode())
      doStayCmdMode();
    

    if (this.pReply.hasSessionSettings()) {
      // traverseInit must run before the traversal to set the callback. traverseCheck must run
      // after it to clear the callback and rethrow any captured failure.
      traverseInit("doSessionSettings");
      this.pReply.traverseSessionSettings(this);
      traverseCheck();
    }
    
    
    if (this.pReply.hasChangedIxvodexProfileId()) {
      String wProfId    = this.pReply.getChangedIxvodexProfileId();
      String wTimeStamp = this.pReply.getChangedIxvodexProfileTStamp();
      doProfileSetting(wProfId, wTimeStamp); 
    }
    
    if (this.pReply.hasChangedIxvodexStylesFileName()) {
      String wStylesFileName = this.pReply.getChangedIxvodexStylesFileName();
      String wTimeStamp          = this.pReply.getChangedIxvodexStylesTStamp();
      doStylesSetting(wStylesFileName, wTimeStamp); 
    }

    if (this.pReply.hasAskCloseSession())
      doSessionClose();

    if (this.pReply.hasSplashInfos())
      doSplashInfos();

    if (this.pReply.hasMessages())
      doMessages();

    if (traceOn()) traceEndStep();
  }
  
  
  
  // ************************
  // Traverse call backs
  
  /**
   * Initialisation des traveres des settings
   * */
  protected void traverseInit(String aMethod) throws Exception {
    // getMethod finds only public methods with no parameters, so any method named here must be
    // public and take no arguments, as doSessionSettings does.
    this.pCallBackMethod = this.getClass().getMethod(aMethod);
  }

  protected void traverseCheck() throws Exception {
    this.pCallBackMethod = null;
    if (this.pCallBackExcep  != null) throw this.pCallBackExcep;
  }
    
  /**
   * CallBack present sur l'ensemble des methodes et utilisé par {@link #traverseInit(String)}
   */
  public boolean doWhenTraverse(Object aValue, int aIdx, ITraverser.When aWhen) {
    // Returns false after a successful callback. It returns true when no callback is set or when
    // the callback threw. Reflection wraps the callback's own exception in an
    // InvocationTargetException, and that wrapper is what traverseCheck later rethrows.
    if (this.pCallBackMethod != null)
      try {
        this.pCallBackValue = aValue;
        this.pCallBackMethod.invoke(this); 
        return false;
      } catch (Exception e) {
        this.pCallBackExcep = e;
        return true;
      }
    return true;
  }

  public boolean doWhenTraverse(Object aValue, int aIdx) {
    return doWhenTraverse(aValue, aIdx, ITraverser.When.START);
   }    

  
  // **************************************************
  
  public void doCloseSession() throws Exception  {
    if (traceOn()) traceBeginStep("doCloseSession");
    if (traceOn()) traceEndStep();
   }
  
  public void doStayCmdMode() throws Exception  {
    if (traceOn()) traceBeginStep("doStayCmdMode");
    if (traceOn()) traceEndStep();
   }

  public void doSessionSettings() throws Exception  {
    if (traceOn()) traceBeginStep("doSessionSettings"); 
    // Each value is expected as a String array of key and value. For example, {"lang", "FRA"} sets
    // the context language to FRA. Unknown keys are ignored.
    String[] wVal  = (String[]) this.pCallBackValue;
    if (traceOn()) traceWrite (wVal[0] +  " - " +  wVal[1]);
    if (wVal[0].equals(SESS_LANG))
      getX3CliContext().setLanguage(wVal[1]);
    else
      if (wVal[0].equals(SESS_USER))
        getX3CliContext().setUserId(wVal[1]);
      else
        if (wVal[0].equals(SESS_PROFILE_TITLE))
          getX3CliContext().setX3ProfileTitle(wVal[1]);
         else
          if (wVal[0].equals(SESS_PROFILE_STYLE)) doStyleSetting(wVal[1]);
    if (traceOn()) traceEndStep();
  }
  
  
  /**
   * The style info holds a sheet name and a timestamp around '^'. Input without '^' is ignored,
   * and an empty name or timestamp part throws.
   */
  private void doStyleSetting(String aStyleInfo) throws Exception {
    if (traceOn()) traceBeginStep("doStyleSetting"); 
    char wSep = '^';
    String wSheetName;
    String wSheetTimeStamp;
    if (aStyleInfo != null && aStyleInfo.indexOf(wSep)!=-1) {
      wSheetName = CXStringUtils.strLeft(aStyleInfo, wSep);
      if (wSheetName == null || (wSheetName.length() == 0)) 
        throw new CTermLogicalException(this, "StyleSheet name empty");
      wSheetTimeStamp = CXStringUtils.strRight(aStyleInfo, wSep);
      if (wSheetTimeStamp == null || (wSheetTimeStamp.length() == 0)) 
        throw new CTermLogicalException(this, "Bad styleSheet TimeStamp StyleSheetName[" + wSheetName + "]");
      if (traceOn()) traceWrite ("StyleSheetName=" +  wSheetName +  " - StyleSheetTimeStamp=" +  wSheetTimeStamp);
      getX3CliContext().setX3StyleSheet(wSheetName, convertX3Stamp(wSheetTimeStamp));
    }
    if (traceOn()) traceEndStep();
  }
  
 
  private void doProfileSetting(String aProfId, String aTimeStamp) throws Exception {
    if (traceOn()) {
      traceBeginStep("doProfileSetting"); 
      traceWrite ("Profile=" +  aProfId +  " - TimeStamp=" +  aTimeStamp);
    }
    // A missing timestamp is rejected before conversion, so the profile is never stored without a
    // stamp.
    if (aTimeStamp == null) throw new CTermLogicalException(this, "TimeStamp null for profile " + aProfId);
    getX3CliContext().setX3Profil(aProfId, convertX3Stamp(aTimeStamp));
    if (traceOn()) traceEndStep();
  }
 
  private void doStylesSetting(String aStylesFileName, String aTimeStamp) throws Exception {
    if (traceOn()) {
      traceBeginStep("doStylesSetting"); 
      traceWrite ("StylesFileName=" +  aStylesFileName +  " - TimeStamp=" +  aTimeStamp);
    }
    traceWrite ("StylesFileName=" +  aStylesFileName +  " - TimeStamp=" +  aTimeStamp);
    // Unlike doProfileSetting, a null timestamp here throws CTermException rather than
    // CTermLogicalException.
    if (aTimeStamp == null) throw new CTermException("TimeStamp null for profile " + aStylesFileName);
    getX3CliContext().setX3StyleSheet(aStylesFileName, convertX3Stamp(aTimeStamp));
    if (traceOn()) traceEndStep();
 }
  
  private long convertX3Stamp(String aTimeStamp) {
    // Converts the X3 timestamp text to milliseconds using the cache client's rule. The manager
    // later passes these values to the resources manager lookups.
    return CCacheCli.timeStampToMillisecs(aTimeStamp);
  }
  
  public void doSessionClose() throws Exception {
    if (traceOn()) traceBeginStep("doSessionClose");
    if (traceOn()) traceEndStep();
  }

  public void doSplashInfos() throws Exception {
    if (traceOn()) traceBeginStep("doSplashInfos");
    if (traceOn()) traceEndStep();
  }

  public void doMessages() throws Exception {
    if (traceOn()) {
      traceBeginStep("doMessages");
      traceWrite("NbMessages=" + this.pReply.getMessages().size());
    }
    
    boolean wHasMessageAbort = false;
    
    // The first pass, from the last message to the first, only detects whether any abort or
    // web-server message is present.
    for(int i = (this.pReply.getMessages().size() - 1); i >= 0 ; i--) {
      CReplyMessage wNext = this.pReply.getMessages().get(i);
      wHasMessageAbort = wHasMessageAbort || wNext.isAbortMessage() || wNext.isWebServerMessage();
    }
    // The close-client display is requested once, before any message box is shown.
    if(wHasMessageAbort)
      getWindowMgr().x3ReplyDisplayCloseClient();
    
    
    
    // The second pass shows every message, last to first. ADAPI messages are passed whole, and
    // other messages are passed as their type string and text.
    for(int i = (this.pReply.getMessages().size() - 1); i >= 0 ; i--) {
      Object wNext = this.pReply.getMessages().get(i);
      if(wNext instanceof CAdapiMessage){
        CAdapiMessage wMsg = (CAdapiMessage)wNext;
        getWindowMgr().x3ReplyDisplayMsgBox(wMsg);
      }else{
        CReplyMessage wRplyMsg = (CReplyMessage)wNext;
        getWindowMgr().x3ReplyDisplayMsgBox(wRplyMsg.getTypeInString(), wRplyMsg.getMess());
      }
    }
    if (traceOn()) traceEndStep();
  }

}
