package taltalix.win.windows;

import taltalix.common.CTermObject;
import taltalix.common.CTermResources;
import taltalix.events.CTermEventWin;
import taltalix.screens.CTermScrnMatrix;
import taltalix.x3.CTermX3ClientCtx;

/**
 * Reconnection on the X3 server (attente GUT) ou sur le poste utilisateur (attent reconnexion) 
 *
 */
public class CTermWindowSplash extends CTermWindowModal {


	/**
	 * Builder of the splash window.
	 * 
	 * @param aCreator  Parent window
	 * @throws Exception
	 * @see CTermWindowModal#CTermWindowModal(CTermWindow, String, int, int, int)
	 */
	public CTermWindowSplash(CTermWindow  aCreator,
			         String aTitle,
			         String aMsg) throws Exception {
		super(aCreator,aTitle,TYPE_SPLASH,1,0);

		setMessage(aMsg);

		// A null title or message is traced as empty text.
		traceWrite("Splash - Title=" + (aTitle == null ? "" : aTitle) + " - Msg=" + (aMsg == null ? "" : aMsg));
	}


	/**
	 * Builder of the splash window.
	 * 
	 * @param aCreator  Parent window
	 * @throws Exception
	 */
	public CTermWindowSplash(CTermObject  aCreator,
			String aTitle,
			String aMsg,
			int    aNbCols,
			int    aNbLines) throws Exception {
		super(aCreator,aTitle,TYPE_SPLASH,1,0,aNbCols,aNbLines);

		setMessage(aMsg);

		traceWrite("Splash - Title=" + (aTitle == null ? "" : aTitle) + " - Msg=" + (aMsg == null ? "" : aMsg));
	}


	@Override
	public boolean processEvent(CTermEventWin aEvent) throws Exception {
		// Every event is reported as processed, so no key action reaches the splash or is passed
		// on while it is shown.
		return true;
	}



	/**
	 * No button into the splash window
	 */
	@Override
	protected void setButtonList() {
	}


	/**
	 * No type added to the title of a splash window
	 */
	@Override
	protected void titleAddType() {
	}


	/**
	 * Left empty on purpose, since setButtonList defines no buttons.
	 */
	@Override
	public void drawButtons(CTermScrnMatrix aScreen) throws Exception {
		//-- No button group for the splash window
	}


	/**
	 * Splash window displayed during the X3 connection phase
	 * 
	 * @param aCreator Parent window
	 * @param aX3Ctx   X3 client context
	 */
	public static CTermWindowSplash getSplashConnect(
			CTermWindow aCreator,
			CTermX3ClientCtx   aX3Ctx) throws Exception {
		String    wTitle = aCreator.getResources().getTitle(CTermResources.RSRC_TITLE_SPLASH_X3CONNECT);
		// The message is filled with user id, X3 folder and language, in that order.
		String    wMsg   = aCreator.getResources().getUserMsg("win.splash.x3connect",aX3Ctx.getUserId(),aX3Ctx.getX3Folder(),aX3Ctx.getLanguage());
		return new CTermWindowSplash(aCreator,wTitle,wMsg);
	}


	/**
	 * Splash window displayed during a X3 reconnection phase
	 * 
	 * @param aCreator Parent window
	 * @param aKey
	 */
	public static CTermWindowSplash getSplashX3Reconnect(CTermWindow aCreator,String aKey) throws Exception {
		String    wTitle = aCreator.getResources().getTitle(CTermResources.RSRC_TITLE_SPLASH_RECONNECT);
		String    wMsg   = aCreator.getResources().getUserMsg("win.splash.waitx3user",aKey);
		return new CTermWindowSplash(aCreator,wTitle,wMsg);
	}


	/**
	 * Splash window displayed during a TERMID reconnection phase
	 * <p> The dimensions are equal to the current windows manager
	 *
	 * @param aCreator Parent window
	 */
	public static CTermWindowSplash getSplashTERMIDReconnect(CTermObject  aCreator) throws Exception {
		String    wTitle = aCreator.getResources().getTitle(CTermResources.RSRC_TITLE_SPLASH_RECONNECT);
		// The splash takes the full screen size of the windows manager rather than a fixed size.
		int       wNbCols = aCreator.getCtx().getWindowsMgr().getNbScreenCols();
		int       wNbLines = aCreator.getCtx().getWindowsMgr().getNbScreenLines();
		// The timeout is divided by 1000 with integer division. For example, 120000 displays as
		// "120" and 1500 as "1".
		String    wMsg   = aCreator.getResources().getUserMsg("win.splash.waittermid",String.valueOf(aCreator.getConfig().getSessionTermIDTimeout() / 1000L));
		return new CTermWindowSplash(aCreator,wTitle,wMsg,wNbCols,wNbLines);
	}


}
