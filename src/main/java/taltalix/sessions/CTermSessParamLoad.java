/*
 * Holds the parameters of a terminal session as string properties, built from a query string, a
 * ready Properties set, a configured application choice or explicit solution, folder, host and
 * port values. Every constructor ends in loadParams, which keeps a copy of a non-empty set.
 * Getters read through getParam, which turns a missing key into an empty string, and several of
 * them upper-case the value. The check methods test whether a group of values is present.
 * getX3Application uses the solution, folder, host and port values to look up a matching
 * application.
 */
package taltalix.sessions;

import com.ixvodex.util.CXStringUtils;

import java.util.Properties;

import taltalix.common.CTermConfigSelectX3App;
import taltalix.common.CTermObject;
import taltalix.utils.CMiscUtils;
import taltalix.x3.CTermX3Application;
import taltalix.x3.CTermX3ApplicationList;

public class CTermSessParamLoad extends CTermObject
{

  // Constants
  private static final int NO_PORT = 0;
  private static final String VAL_ON = "on";
  private static final String VAL_OFF = "off";
  private static final String TERM_VT = "te";
  private static final String X3_SOL = "so";
  private static final String X3_FOL = "fo";
  private static final String X3_HOST = "ho";
  private static final String X3_PORT = "po";
  private static final String X3_USER = "us";
  private static final String X3_PWD = "pwd";
  private static final String X3_LANG = "lg";
  private static final String SOL_DISPLAY = "sd";
  private static final String TRACE_ON = "to";
  private static final String TRACE_HOST = "th";
  private static final String TRACE_PORT = "tp";
  private static final String TRACE_LEVEL = "tl";
  private static final String TERM_ID = "id";
  private static final String BRUTAL_CLOSING = "brutalclosing";
  
  // Replaced by a copy of the given parameters when loadParams() receives a non-empty set
  private Properties pParams = new Properties();
  
  public CTermSessParamLoad(CTermObject aObj, String aParams) throws Exception 
  {
    super(aObj);
    loadParams(CMiscUtils.propLoadFromQueryString(aParams));    
  }
  
  public CTermSessParamLoad(CTermObject aObj, Properties aParams) throws Exception 
  {
    super(aObj);
    loadParams(aParams);
  }
  
  public CTermSessParamLoad(CTermObject aObj, CTermConfigSelectX3App aConfigApp, boolean aDispSolutions) throws Exception
  {
    this(aObj, aConfigApp.getSolution(), aConfigApp.getFolder(), aConfigApp.getHostname(), aConfigApp.getPort(), aDispSolutions);
  }

  /**
   * The port is stored as its decimal string so getX3Port can parse it back, the language comes
   * from the context, and the display flag becomes "on" or "off". Properties rejects null values,
   * so a null solution, folder, host or context language makes put throw NullPointerException.
   */
  public CTermSessParamLoad(CTermObject aObj, String aSol, String aFldr, String aHost, int aPort, boolean aDispSolutions) throws Exception
  {
    super(aObj);
    
    Properties wParams = new Properties();
    wParams.put(X3_SOL, aSol);
    wParams.put(X3_FOL, aFldr);
    wParams.put(X3_HOST, aHost);
    wParams.put(X3_PORT, String.valueOf(aPort));
    wParams.put(X3_LANG, getCtx().getLang());
    wParams.put(SOL_DISPLAY, aDispSolutions ?VAL_ON:VAL_OFF);
    loadParams(wParams);
  }

  public CTermSessParamLoad(CTermObject aObj, CTermX3Application aTermX3App, boolean aDispSolutions) throws Exception
  {
    this(aObj, aTermX3App.getX3SolutionId(), aTermX3App.getX3FolderId(), aTermX3App.getHostName(), aTermX3App.getPortNum(), aDispSolutions);
  }

  
  /**
   * On null or empty input the current set is kept, which after construction is the initial empty
   * one, so every getter then returns "" or its default.
   */
  private void loadParams(Properties aParams) throws Exception
  {
    if (aParams == null || aParams.isEmpty())
    {
      if (traceOn()) traceWrite("Session - No parameter found into query string");
    }
    else
    {
      // A clone is a separate table, so later changes to the caller's Properties do not reach this
      // object.
      pParams = (Properties)aParams.clone();
      if (traceOn())
      {
        // The password is never written to the trace.
        Properties wTraced = (Properties)pParams.clone();
        if (wTraced.containsKey(X3_PWD)) wTraced.setProperty(X3_PWD, "*");
        traceWrite("ParamQS=" + wTraced.toString());
      }
    }
  }

  // Getters
  
  public String getTermID()        { return getParam(TERM_ID).toUpperCase(); }
  public boolean hasTermID()       { return (getParam(TERM_ID).length() != 0); }
  /**
   * parseBoolean gives true only for "true" in any case, and an absent key gives false, so
   * hasBrutalClosing is needed to tell "absent" from "false".
   */
  public boolean getBrutalClosing() { return Boolean.parseBoolean(getParam(BRUTAL_CLOSING)); }
  public boolean hasBrutalClosing() { return (getParam(BRUTAL_CLOSING).length() != 0); }
  public boolean hasTermVT()       { return (getParam(TERM_VT).length() != 0); }
  public String getTermVT()        { return getParam(TERM_VT).toUpperCase();  }

  public String getX3Sol()           { return getParam(X3_SOL).toUpperCase(); }
  public String getX3Folder()        { return getParam(X3_FOL).toUpperCase(); }
  public String getX3Host()          { return getParam(X3_HOST); }
  public int getX3Port()             { return getParamInt(X3_PORT, NO_PORT); }
  public String getX3User()          { return getParam(X3_USER); }
  public String getX3Pwd()           { return getParam(X3_PWD); }
  public String getX3Lang()          { return getParam(X3_LANG).toUpperCase(); }
  /**
   * Only "on" in any case enables the display, and any other value or no value disables it.
   */
  public boolean getDisplaySolutions() { return(getParam(SOL_DISPLAY).equalsIgnoreCase(VAL_ON)); }

  /**
   * Depends on both "to" and "tl". For example, to=on with tl=3 gives level 3 and true, to=on with
   * tl=0 gives false, and to=off gives level 0 whatever tl holds.
   */
  public boolean getTraceOn()        { return (getTraceLevel() != 0); }
  public String getTraceHost()       { return getParam(TRACE_HOST); }
  public int getTracePort()          { return getParamInt(TRACE_PORT, NO_PORT); }
  public int getTraceLevel()         
  { 
    // When tracing is on, 9 is passed as the default level for getParamInt.
    return getParam(TRACE_ON).equalsIgnoreCase(VAL_ON) ? getParamInt(TRACE_LEVEL, 9) : 0; 
  }
  
  public int getParamInt(String aKey, int aDefValue)
  {
    return CXStringUtils.strToInt(getParam(aKey), aDefValue);
  }
  
  public String getParam(String aKey)
  { 
    // Mapping null to "" lets every caller test length() or call toUpperCase() without a null
    // check.
    String wParam = pParams.getProperty(aKey);
    return (wParam == null ? "" : wParam); 
  }
  
  public boolean checkX3AppInfo()
  {
    return ( getX3Sol().length() != 0
    &&       getX3Folder().length() != 0
    &&       getX3Host().length() != 0
    &&       getX3Port() != NO_PORT
    );
  }

  /**
   * Only the presence of the "to" and "tl" values is tested, not their content, so to=off still
   * passes here even though getTraceOn would be false.
   */
  public boolean checkX3TraceInfo()
  {
    return ( getTraceHost().length() != 0
    &&       getTracePort() != NO_PORT
    &&       getParam(TRACE_ON).length() != 0
    &&       getParam(TRACE_LEVEL).length() != 0
    );
  }
  
  /**
   * The password is not required, so an empty password passes.
   */
  public boolean checkX3LogonInfo()
  {
    return ( getX3User().length() != 0
    &&       getX3Lang().length() != 0
    );
  }
  
  /**
   * Returns null in three cases: incomplete application info, no match in the application list, or
   * an exception from the lookup. An exception is traced and not rethrown. Each outcome leaves a
   * message that is written only when tracing is on.
   */
  public CTermX3Application getX3Application() throws Exception
  {   
    CTermX3Application wApp = null;
    String wMsg = null;
    
    if (checkX3AppInfo())
    {
      try
      {
        wApp = CTermX3ApplicationList.getX3ApplicationList(getCtx()).getX3App(getX3Sol(), getX3Folder(), getX3Host(), getX3Port());
        if (wApp == null)
        {
          wMsg =   
            "X3 application not found [" + getX3Sol() + "/" + getX3Folder() + "/" + getX3Host() + "/" + getX3Port() + "]";
        }
        else
        {
          wMsg = "X3 application found " + wApp.getAddress();         
        } 
      }
      catch (Exception e)
      {
        if (traceOn()) traceWrite("Error", e);
        wMsg = "Error reading X3World\n" + e.getMessage();
      }
    }
    else
    {
      wMsg = "No X3 application info";
    }

    if (wMsg != null)
    {
      if (traceOn()) traceWrite(wMsg);
    }
    return wApp;
  }
  
  @Override
  public String toString()
  {
    return pParams.toString();
  }

}
