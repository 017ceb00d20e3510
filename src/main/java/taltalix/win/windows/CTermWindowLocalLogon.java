/*
 * Logon window with user, password and language fields, each looked up by name in the base class
 * field list. On each focus-in, the user and language are filled from the X3 client context and
 * the password is cleared. OK checks the input, stores the logon on the X3 manager, then asks
 * tryReconnect whether a new X3 connection is needed. tryReconnect looks for an existing session
 * under a reconnection key built from user and language in X3USER mode or from the terminal id
 * otherwise; it either reattaches after a password check or registers the current session for
 * later reconnection.
 */
package taltalix.win.windows;

import taltalix.events.CTermEventWin;
import taltalix.sessions.CTermSessTerminal;
import taltalix.win.CTermWinManager;
import taltalix.win.fields.CTermWinField;
import taltalix.x3.CTermX3ClientCtx;

public class CTermWindowLocalLogon extends CTermWindowLocal {
	
  public final static String WINDOW_ID = "LOGON";

	private final static String FLD_USER = "USER";
	private final static String FLD_PWD = "PWD";
	private final static String FLD_LANG = "LANG";
	
	//////////////////////////////////////////////////////////////
	// Constructor
	//////////////////////////////////////////////////////////////
  public CTermWindowLocalLogon(CTermWinManager aMgr, CTermWinDom aDom) throws Exception {
		super(aMgr, aDom);
	}

  //////////////////////////////////////////////////////////////
  // On focus IN events
  //////////////////////////////////////////////////////////////
  public void onFocusIn() throws Exception {
    super.onFocusIn();
    // Push and pop both route here, so each return to this window resets the fields from the X3
    // context.
    getUser().setValue(getAdxContext().getUserId());
    getLang().setValue(getAdxContext().getLanguage());
    // The password is never kept between focus changes.
    getPwd().clearValue();
  }

  //////////////////////////////////////////////////////////////
  public void onFocusInPush() throws Exception {
    onFocusIn();
  }

  //////////////////////////////////////////////////////////////
  public void onFocusInPop() throws Exception {
    onFocusIn();
  }

	//////////////////////////////////////////////////////////////
	// Overrided Action events
	//////////////////////////////////////////////////////////////
	protected boolean onActionOk(CTermEventWin aEvent) throws Exception {
		// Only user and language are required; an empty password is passed on. The values are
		// trimmed before they are tested.
		if (getUserLang().length() == 0 || getUserCode().length() == 0)
			msgBoxOpenOK("win.logon.badinput");
		else {
			// The logon is stored before the reconnect attempt, so it is set even when an existing
			// session is reattached.
			getX3Mgr().setLogon(getUserCode(), getUserPwd(), getUserLang());
			if (tryReconnect()) {
				// The connect splash and connect event are sent only when tryReconnect asks for a
				// fresh X3 connection.
				sendSplash(CTermWindowSplash.getSplashConnect(this, getAdxContext()));
				getEventsMgr().pushX3ConnectEvent();
			}
		}
		return true;
	}


  private void addConnectedSessionToList( CTermSessTerminal aSessionToAdd) throws Exception{
    if(aSessionToAdd!=null){
      // X3USER mode registers the session with user and language; TERMID mode registers it alone;
      // any other mode registers nothing.
      if(getCtx().isSessReconnectModeX3USER())
        getCtx().getSessionsManager().getSessionList().getAllSession().addX3UserSessionConnected(aSessionToAdd,getUserCode(),getUserLang());
      else if(getCtx().isSessReconnectModeTERMID())
        getCtx().getSessionsManager().getSessionList().getAllSession().addTermIdSessionConnected(aSessionToAdd);
      // else do nothing
    }
  }

  
  private String getKeyReconnection()throws Exception  {
    CTermSessTerminal wCurrentSession=getCtx().getSessTerminal();
    String wKeyReconnect=null;

    if(getCtx().isSessReconnectModeX3USER()) {
      // Example: user "ADMIN" and language "ENG" give the key "ADMIN-ENG", which the current
      // session maps to the connected session key.
      String wKey = getUserCode()+"-"+getUserLang();
      wKeyReconnect = wCurrentSession.getConnectedSessionKey(wKey);
    }else{
      //Session is reconnect via the TermId
     String wTermId=getCtx().getSessTerminal().reconnectTermIDGet();
     wKeyReconnect = wCurrentSession.getConnectedSessionKey(wTermId);
    }

    return wKeyReconnect;
  }


	protected boolean tryReconnect() throws Exception {
		boolean wConnectX3 = true;
		CTermSessTerminal wSessToReconnect =getReconnectSession();
		if (wSessToReconnect != null) {
			// Resign path: the reconnect splash is shown, and no fresh X3 connection is made,
			// whether or not the password matches.
			if (isMustResign(wSessToReconnect)) {
				if (traceOn())
					traceBeginStep("Try reconnext by X3User or TermId");
        sendSplash(CTermWindowSplash.getSplashX3Reconnect(this, getKeyReconnection()));
				wConnectX3 = false;
				// On a password mismatch, a message box is shown and the current session is not
				// reattached.
				if (wSessToReconnect.reconnectX3UserCheckPwd(getUserCode(), getUserPwd()))
				  getCtx().getSessTerminal().tryReconnect(wSessToReconnect);
				else
					msgBoxOpenOK("win.logon.badreconnectpwd");
				if (traceOn())
					traceEndStep();
			}else if(!getCtx().getSessTerminal().tryReconnect(wSessToReconnect))
        addConnectedSessionToList(getCtx().getSessTerminal());

		}else
      addConnectedSessionToList(getCtx().getSessTerminal());

		return wConnectX3;
	}

	public CTermSessTerminal getReconnectSession() throws Exception{	
	  String  wKeySession = getKeyReconnection();
	  // The calling session itself (registered at an earlier logon) is never returned.
	  if (wKeySession!=null)
	    return  getCtx().getSessionsManager().sessionGetByX3User(getCtx().getSessTerminal(), wKeySession);
	  return null;
		
	}

	private boolean isMustResign(CTermSessTerminal aTerminalSess){
	  // Resigning is required in X3USER mode when the found session's client is open, and in every
	  // mode when resign is configured.
	  return (aTerminalSess!=null &&
	      ((getCtx().isSessReconnectModeX3USER()  && aTerminalSess.isAdxCliOpen() ) || getCtx().isSessReconnectResign()));
	}

	//////////////////////////////////////////////////////////////
	// Overrided Action events
	//////////////////////////////////////////////////////////////
	protected boolean onActionEnd(CTermEventWin aEvent) throws Exception {
		// When solutions are displayed, End closes this window through the base class; otherwise
		// the user is asked whether to close the session.
		if (getCtx().displaySolutions())
			super.onActionEnd(aEvent);
		else
			questionCloseSession();
		return true;
	}

	//////////////////////////////////////////////////////////////
	private CTermX3ClientCtx getAdxContext() {
		return getX3Mgr().getIxvodexContext();
	}

	
	//////////////////////////////////////////////////////////////
	public CTermWinField getUser() throws Exception {
		return getField(FLD_USER);
	}
	
	//////////////////////////////////////////////////////////////
	public CTermWinField getPwd() throws Exception {
		return getField(FLD_PWD);
	}
	
	//////////////////////////////////////////////////////////////
	public CTermWinField getLang() throws Exception {
		return getField(FLD_LANG);
	}
	
	//////////////////////////////////////////////////////////////
	public String getUserCode() throws Exception {
		// These getters trim the field values, so stray spaces never reach validation or the
		// reconnection key.
		return getUser().getValueFullTrim();
	}

	//////////////////////////////////////////////////////////////
	public String getUserPwd() throws Exception {
		return getPwd().getValueFullTrim();
	}

	//////////////////////////////////////////////////////////////
	public String getUserLang() throws Exception {
		return getLang().getValueFullTrim();
	}
}
