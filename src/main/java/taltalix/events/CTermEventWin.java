/*
 * Defines window-level terminal events: an integer id picks the kind (opening or closing a local
 * window or a modal, a key, typed input, an X3 reply, a VT trace or report, a profile title, a
 * tab-form line selection), and values passed to setParam carry the payload. Static factory
 * methods build each kind, and the is... predicates test the id. Label maps, filled once in a
 * static initializer, turn ids, key codes and VT report codes into names for getIdLabel and
 * toString. Each event also holds a redraw policy, a must-redraw flag and a maximum delay, that
 * isMustRedraw weighs against a session's last redraw time.
 */
package taltalix.events;

import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.HashMap;

import taltalix.sessions.CTermSessTerminal;
import taltalix.win.windows.CTermWindowModal;
import taltalix.x3.CTermX3ReplyIxvodex;

public class CTermEventWin extends CTermEvent {

    /**
     * Event ids run from 0 to 10. Each factory below passes one of them to the constructor, and
     * one predicate tests for it.
     */
    private static final int EVT_WIN_PUSHLOCAL = 0;
    /**
     * The CLEAR and REDRAW values follow the order in which getWinEvtOpenLocal passes its flags to
     * setParam, after the window id.
     */
    public static final int EVT_WIN_PUSHLOCAL_PARAM_CLEAR = 1;
    public static final int EVT_WIN_PUSHLOCAL_PARAM_REDRAW = 2;
    private static final int EVT_WIN_POPLOCAL = 1;
    public static final int EVT_WIN_KEY = 2;
    public static final int EVT_WIN_INPUT = 3;
    private static final int EVT_WIN_X3REPLY = 4;

    // modal
    private static final int EVT_WIN_PUSHMODAL = 5;
    private static final int EVT_WIN_POPMODAL  = 6;

    private static final int EVT_WIN_VT_TRACESEQ = 7;
    private static final int EVT_WIN_VT_REPORT = 8;
    private static final int EVT_WIN_SETX3PROFILE_TITLE = 9;
    private static final int EVT_WIN_TABFORM_SELECTLINE = 10;


    // key codes
    public static final int KEY_NONE=-1;
    /**
     * Named keys take -1..20 and function keys take 101..112, so neither range overlaps the VT
     * report codes (200..299) or the Ixvodex codes (300..399).
     */
    public static final int KEY_ARROW_UP=0;
    public static final int KEY_ARROW_DOWN=1;
    public static final int KEY_ARROW_LEFT=2;
    public static final int KEY_ARROW_RIGHT=3;
    public static final int KEY_TAB_RIGHT=4;
    public static final int KEY_TAB_LEFT=5;
    public static final int KEY_PG_UP=6;
    public static final int KEY_PG_DOWN=7;
    public static final int KEY_PG_HOME=8;
    public static final int KEY_INSERT=9;
    public static final int KEY_DELETE=10;
    public static final int KEY_ENTER=11;
    public static final int KEY_RETURN=12;
    public static final int KEY_END=13;
    public static final int KEY_PAUSE=14;
    public static final int KEY_BACKSPACE=15;
    public static final int KEY_STOPSESSION=16;
    public static final int KEY_EXPERTMODE=17;
    public static final int KEY_INFOSESSION=18;
    public static final int KEY_TABFORMMODE=19;
    public static final int KEY_SELECTPROTOCOL=20;

    /**
     * Function key n is coded as KEY_FBASE + n, so F1 is 101 and F12 is 112. isFunctionKey and
     * getWinEvtFuncInputKey both rely on this offset.
     */
    public static final int KEY_FBASE =100;
    public static final int KEY_F1 =(KEY_FBASE+1);
    public static final int KEY_F2 =(KEY_FBASE+2);
    public static final int KEY_F3 =(KEY_FBASE+3);
    public static final int KEY_F4 =(KEY_FBASE+4);
    public static final int KEY_F5 =(KEY_FBASE+5);
    public static final int KEY_F6 =(KEY_FBASE+6);
    public static final int KEY_F7 =(KEY_FBASE+7);
    public static final int KEY_F8 =(KEY_FBASE+8);
    public static final int KEY_F9 =(KEY_FBASE+9);
    public static final int KEY_F10=(KEY_FBASE+10);
    public static final int KEY_F11=(KEY_FBASE+11);
    public static final int KEY_F12=(KEY_FBASE+12);

    /**
     * Bounds of function key numbers, as getWinEvtFuncInputKey checks them.
     */
    public static final int KEY_FMIN=1;
    public static final int KEY_FMAX=12;

    /**
     * Index i holds the code for function key i+1, so getWinEvtFuncInputKey reads slot aKeyNum-1.
     * For example, F5 reads slot 4, which holds 105.
     */
    public static final int[] sKeyFunc = {
        KEY_F1,KEY_F2,KEY_F3,KEY_F4,KEY_F5,KEY_F6,
        KEY_F7,KEY_F8,KEY_F9,KEY_F10,KEY_F11,KEY_F12};

    // VT codes
    private static final int REP_VT_MIN=200;
    public static final int REP_VT_VT100=200;
    public static final int REP_VT_VT101=201;
    public static final int REP_VT_VT102=202;
    public static final int REP_VT_VT220=203;
    public static final int REP_VT_VT320=204;
    public static final int REP_VT_VT420=205;
    public static final int REP_VT_VT520=206;
    private static final int REP_VT_MAX=299;

    /**
     * Ixvodex sequence codes span 300..399, apart from the key and VT report ranges.
     */
    private static final int ADX_SEQ_MIN=300;
    public static final int ADX_SEQ_LOAD=300;
    private static final int ADX_SEQ_MAX=399;


    /**
     * Keys are boxed Integers, so lookups with getIdObj() or an Integer parameter match by value.
     * The maps are only written in the static initializer.
     */
    private static final HashMap<Integer, String> KEY_LABELS = new HashMap<Integer, String>();
    private static final HashMap<Integer, String> REP_VT_LABELS = new HashMap<Integer, String>();
    private static final HashMap<Integer, String> ID_LABELS = new HashMap<Integer, String>();

     
     /**
      * This is the delay in milliseconds that isMustRedraw allows after the session's last redraw
      * before it forces one. The constructor sets it to 100.
      */
     private long pMaxTimeBeforeRedraw;
     /**
      * When true, isMustRedraw returns true whatever the elapsed time. The field is
      * package-private, so classes in this package can also read it directly.
      */
     boolean pMustRedrawAfter;
     
    	
     
     public boolean getMustRedraw()
     {
    	 return pMustRedrawAfter;
     }
     
     public long getMaxTimeBeforeRedraw()
     {
    	 return pMaxTimeBeforeRedraw;
     }
     
     public void setMaxTimeBeforeRedraw(long aMaxTimeBeforeRedraw)
     {
    	 pMaxTimeBeforeRedraw=aMaxTimeBeforeRedraw;
     }
     
     public void setMustRedraw(boolean aMustRedraw) {
         pMustRedrawAfter=aMustRedraw;
     }
     
     /**
      * The result is true if the flag is set, or if more than pMaxTimeBeforeRedraw ms have passed
      * since aSessTerminal.getLastRedraw(). For example, with the flag false and a 100 ms limit, a
      * last redraw 40 ms ago gives false and one 150 ms ago gives true. The test uses > rather
      * than >=, so exactly 100 ms still gives false.
      */
     public boolean isMustRedraw(CTermSessTerminal aSessTerminal){
     
    	 long wCurrentTime=Calendar.getInstance().getTimeInMillis();
    	 long wLastIntervalRedraw=wCurrentTime-aSessTerminal.getLastRedraw();
    		 
         return getMustRedraw() || (wLastIntervalRedraw>getMaxTimeBeforeRedraw()) ;
     }



    /**
     * The labels are put once as the class loads, so they are known before the first instance.
     */
    static {
        // The key table covers every named key and F1..F12. Codes outside it get "" from
        // keyToLabel.
        CTermEventWin.KEY_LABELS.put(new Integer(KEY_NONE),"KEY_NONE");
        CTermEventWin.KEY_LABELS.put(new Integer(KEY_ARROW_UP),"KEY_ARROW_UP");
        CTermEventWin.KEY_LABELS.put(new Integer(KEY_ARROW_DOWN),"KEY_ARROW_DOWN");
        CTermEventWin.KEY_LABELS.put(new Integer(KEY_ARROW_LEFT),"KEY_ARROW_LEFT");
        CTermEventWin.KEY_LABELS.put(new Integer(KEY_ARROW_RIGHT),"KEY_ARROW_RIGHT");
        CTermEventWin.KEY_LABELS.put(new Integer(KEY_TAB_RIGHT),"KEY_TAB_RIGHT");
        CTermEventWin.KEY_LABELS.put(new Integer(KEY_TAB_LEFT),"KEY_TAB_LEFT");
        CTermEventWin.KEY_LABELS.put(new Integer(KEY_PG_UP),"KEY_PG_UP");
        CTermEventWin.KEY_LABELS.put(new Integer(KEY_PG_DOWN),"KEY_PG_DOWN");
        CTermEventWin.KEY_LABELS.put(new Integer(KEY_PG_HOME),"KEY_PG_HOME");
        CTermEventWin.KEY_LABELS.put(new Integer(KEY_INSERT),"KEY_INSERT");
        CTermEventWin.KEY_LABELS.put(new Integer(KEY_DELETE),"KEY_DELETE");
        CTermEventWin.KEY_LABELS.put(new Integer(KEY_ENTER),"KEY_ENTER");
        CTermEventWin.KEY_LABELS.put(new Integer(KEY_RETURN),"KEY_RETURN");
        CTermEventWin.KEY_LABELS.put(new Integer(KEY_END),"KEY_END");
        CTermEventWin.KEY_LABELS.put(new Integer(KEY_PAUSE),"KEY_PAUSE");
        CTermEventWin.KEY_LABELS.put(new Integer(KEY_BACKSPACE),"KEY_BACKSPACE");
        CTermEventWin.KEY_LABELS.put(new Integer(KEY_STOPSESSION),"KEY_STOPSESSION");
        CTermEventWin.KEY_LABELS.put(new Integer(KEY_EXPERTMODE),"KEY_EXPERTMODE");
        CTermEventWin.KEY_LABELS.put(new Integer(KEY_INFOSESSION),"KEY_INFOSESSION");
        CTermEventWin.KEY_LABELS.put(new Integer(KEY_TABFORMMODE),"KEY_TABFORMMODE");
        CTermEventWin.KEY_LABELS.put(new Integer(KEY_SELECTPROTOCOL),"KEY_SELECTPROTOCOL");
        
        CTermEventWin.KEY_LABELS.put(new Integer(KEY_F1),"KEY_F1");
        CTermEventWin.KEY_LABELS.put(new Integer(KEY_F2),"KEY_F2");
        CTermEventWin.KEY_LABELS.put(new Integer(KEY_F3),"KEY_F3");
        CTermEventWin.KEY_LABELS.put(new Integer(KEY_F4),"KEY_F4");
        CTermEventWin.KEY_LABELS.put(new Integer(KEY_F5),"KEY_F5");
        CTermEventWin.KEY_LABELS.put(new Integer(KEY_F6),"KEY_F6");
        CTermEventWin.KEY_LABELS.put(new Integer(KEY_F7),"KEY_F7");
        CTermEventWin.KEY_LABELS.put(new Integer(KEY_F8),"KEY_F8");
        CTermEventWin.KEY_LABELS.put(new Integer(KEY_F9),"KEY_F9");
        CTermEventWin.KEY_LABELS.put(new Integer(KEY_F10),"KEY_F10");
        CTermEventWin.KEY_LABELS.put(new Integer(KEY_F11),"KEY_F11");
        CTermEventWin.KEY_LABELS.put(new Integer(KEY_F12),"KEY_F12");
        
        CTermEventWin.REP_VT_LABELS.put(new Integer(REP_VT_VT100),"VT100");
        CTermEventWin.REP_VT_LABELS.put(new Integer(REP_VT_VT101),"VT101");
        CTermEventWin.REP_VT_LABELS.put(new Integer(REP_VT_VT102),"VT102");
        CTermEventWin.REP_VT_LABELS.put(new Integer(REP_VT_VT220),"VT220");
        CTermEventWin.REP_VT_LABELS.put(new Integer(REP_VT_VT320),"VT320");
        CTermEventWin.REP_VT_LABELS.put(new Integer(REP_VT_VT420),"VT420");
        CTermEventWin.REP_VT_LABELS.put(new Integer(REP_VT_VT520),"VT520");

        // These strings are what getIdLabel returns and what toString prints after "EvtWin ". Some
        // of them differ from the constant names, for example "EVT_WIN_TRACEVTSEQ" for
        // EVT_WIN_VT_TRACESEQ.
        CTermEventWin.ID_LABELS.put(new Integer(EVT_WIN_PUSHLOCAL),"EVT_WIN_PUSHLOCAL");
        CTermEventWin.ID_LABELS.put(new Integer(EVT_WIN_POPLOCAL),"EVT_WIN_POPLOCAL");
        CTermEventWin.ID_LABELS.put(new Integer(EVT_WIN_KEY),"EVT_WIN_KEY");
        CTermEventWin.ID_LABELS.put(new Integer(EVT_WIN_INPUT),"EVT_WIN_INPUT");
        CTermEventWin.ID_LABELS.put(new Integer(EVT_WIN_X3REPLY),"EVT_WIN_X3REPLY");
        CTermEventWin.ID_LABELS.put(new Integer(EVT_WIN_PUSHMODAL),"EVT_WIN_PUSHMODAL");
        CTermEventWin.ID_LABELS.put(new Integer(EVT_WIN_POPMODAL),"EVT_WIN_POPMODAL");
        CTermEventWin.ID_LABELS.put(new Integer(EVT_WIN_VT_TRACESEQ),"EVT_WIN_TRACEVTSEQ");
        CTermEventWin.ID_LABELS.put(new Integer(EVT_WIN_VT_REPORT),"EVT_WIN_VT_REPORT");
        CTermEventWin.ID_LABELS.put(new Integer(EVT_WIN_SETX3PROFILE_TITLE),"EVT_WIN_SETX3PROFILE_TITLE");
        CTermEventWin.ID_LABELS.put(new Integer(EVT_WIN_TABFORM_SELECTLINE),"EVT_WIN_TAB_SELECTLINE");
    }

    /**
     * The defaults are a 100 ms limit with the flag on, so a new event asks for a redraw unless a
     * factory or caller turns the flag off.
     */
    public CTermEventWin(int aId) {
        super(aId);
        pMaxTimeBeforeRedraw=100;
        pMustRedrawAfter= true;
        
    }

    @Override
    public String getIdLabel() {
        // If the id has no entry in ID_LABELS, the method falls back to getIdStr().
        String wLabel = CTermEventWin.ID_LABELS.get(getIdObj());
        return(wLabel==null?getIdStr():wLabel);
    }

    public String getKeyLabel() {
        // The first parameter is cast to Integer, so calling this on an event whose first
        // parameter is a String or Character throws ClassCastException. A null parameter gives "".
        return(keyToLabel((Integer)getFirstParam()));
    }


    @Override
    public boolean isWindowEvent() {
        return(true);
    }

    public boolean isX3Reply() {
        return(getId()==EVT_WIN_X3REPLY);
    }

    public boolean isTraceVTSeq() {
        return(getId()==EVT_WIN_VT_TRACESEQ);
    }

    public boolean isOpenLocalWindow() {
        return(getId()==EVT_WIN_PUSHLOCAL);
    }

    public boolean isCloseLocalWindow() {
        return(getId()==EVT_WIN_POPLOCAL);
    }

    public boolean isOpenModal() {
        return(getId()==EVT_WIN_PUSHMODAL);

    }

    public boolean isCloseModal() {
        return(getId()==EVT_WIN_POPMODAL);
    }

    public boolean isKeyboardEvt() {
        // This is true for both kinds of keyboard event: EVT_WIN_KEY, which carries a key code,
        // and EVT_WIN_INPUT, which carries typed text.
        return(isKey() || isInput());
    }
    public boolean isKey()
    {
        return getId() == EVT_WIN_KEY;
    }
    public boolean isInput() {
        return(getId()==EVT_WIN_INPUT);

    }

    public boolean isVTReport() {
        return(getId()==EVT_WIN_VT_REPORT);
    }

    public boolean isX3SetProfileTitle() {
        return(getId()==EVT_WIN_SETX3PROFILE_TITLE);
    }
    
    public boolean isTabFormSelLine() {
        return(getId()==EVT_WIN_TABFORM_SELECTLINE);
    }
    public boolean isFunctionKey() throws Exception {
        if (isKey()) {
            // The range 101..112 covers exactly the codes in sKeyFunc. Named keys such as
            // KEY_ENTER (11) fall outside it.
            int wParam = getFirstParamInt();
            return(wParam>=KEY_F1 && wParam<=KEY_F12);
        } else {
            return(false);
        }
    }

    public boolean isFunctionKey(int aNum) throws Exception {
        if (isKey()) {
            // aNum is not bounds-checked, so the comparison is simply against 100 + aNum. For
            // example, aNum 3 matches 103, which is F3.
            return(getFirstParamInt()==(KEY_FBASE+aNum));
        } else {
            return(false);
        }
    }

    public static boolean isVTReportSeq(int aKey) {
        return(aKey>=REP_VT_MIN && aKey<=REP_VT_MAX);
    }

    public static boolean isVTIxvodexSeq(int aKey) {
        return(aKey>=ADX_SEQ_MIN && aKey<=ADX_SEQ_MAX);
    }

    @Override
    public String toString() {
        StringBuilder wTmp = new StringBuilder("EvtWin ").append(getIdLabel());
        if (isKey()) {
            // Key and VT report parameters are cast to Integer, and the open-local window id is
            // cast to String. An event built with a different parameter type would throw here.
            wTmp.append("[").append(keyToLabel((Integer)getFirstParam())).append("]");
        } else if (isInput()) {
            // input events carry either a Character or a String
            wTmp.append("[").append(String.valueOf(getFirstParam())).append("]");
        } else if (isVTReport()) {
            wTmp.append("[").append(reportToLabel((Integer) getFirstParam())).append("]");
        } else if (isOpenLocalWindow()) {
            wTmp.append("[").append((String)getFirstParam()).append("]");
        }
        // The flag is printed for every event kind, not only for input.
        wTmp.append(" mustRedrawAfter=[").append(pMustRedrawAfter).append("]");
        return(wTmp.toString());
    }

    public static String keyToLabel(Integer aKey) {
        // Both a null code and a code with no entry give "" rather than null, so callers can
        // append the result directly.
        if (aKey==null) {
            return("");
        } else {
            String wLabel = CTermEventWin.KEY_LABELS.get(aKey);
            return(wLabel==null?"":wLabel);
        }
    }

    public static String reportToLabel(Integer aKey) {
        if (aKey==null) {
            return("");
        } else {
            String wLabel = CTermEventWin.REP_VT_LABELS.get(aKey);
            return(wLabel==null?"":wLabel);
        }
    }
    public static CTermEvent getWinEvtX3Reply(CTermX3ReplyIxvodex aReply) {
        CTermEvent wEvt = new CTermEventWin(EVT_WIN_X3REPLY);
        wEvt.setParam(aReply);
        return(wEvt);
    }

    public static CTermEvent getWinEvtOpenLocal(String aWinID) {
        // This opens the window with both flags true, so earlier events are cleared and the window
        // is redrawn.
        return(getWinEvtOpenLocal(aWinID,true,true));
        
    }
    
    public static CTermEvent getWinEvtOpenLocal(String aWinID, boolean aClearEvents, boolean aNeedsRedraw) {
        // The three setParam calls must stay in this order: window id, clear flag, redraw flag.
        // toString reads the window id as the first parameter.
        CTermEvent wEvt = new CTermEventWin(EVT_WIN_PUSHLOCAL);
        wEvt.setParam(aWinID);
        wEvt.setParam(new Boolean(aClearEvents));
        wEvt.setParam(new Boolean(aNeedsRedraw));

        
        return(wEvt);
    }



    public static CTermEvent getWinEvtOpenTabFormWin() {
        // This opens the tab-form window under the fixed id "_TABFORM" with both flags true.
        return(getWinEvtOpenLocal("_TABFORM"));
    }




    public static CTermEvent getWinEvtOpenModal(CTermWindowModal aModal) {
        CTermEvent wEvt = new CTermEventWin(EVT_WIN_PUSHMODAL);
        wEvt.setParam(aModal);
        return(wEvt);
    }


    public static CTermEvent getWinEvtCloseModal() {
        return(new CTermEventWin(EVT_WIN_POPMODAL));
    }   

    public static CTermEvent getWinEvtCloseLocal() {
        return(new CTermEventWin(EVT_WIN_POPLOCAL));
    }   

    public static CTermEvent getWinEvtNextField()
    {
    	// Moving to the next or previous field is sent as a Tab-right or Tab-left key event, so
    	// handlers see it exactly like a typed Tab.
    	return CTermEventWin.getWinEvtInputKey(KEY_TAB_RIGHT);
    }
    
    public static CTermEvent getWinEvtPrevField()
    {
    	return CTermEventWin.getWinEvtInputKey(KEY_TAB_LEFT);
    }
    
    public static CTermEventWin getWinEvtInputKey(int aKey) {
        // This factory returns CTermEventWin rather than CTermEvent, so callers can set redraw
        // options without a cast.
        CTermEventWin wEvt = new CTermEventWin(EVT_WIN_KEY);
        wEvt.setParam(new Integer(aKey));
        return(wEvt);
    }

    public static CTermEvent getWinEvtFuncInputKey(int aKeyNum) {
        // The method returns null for numbers outside 1..12, so callers must check for null before
        // queuing the event.
        if (aKeyNum<KEY_FMIN || aKeyNum>KEY_FMAX) {
            return(null);
        } else {
            return(getWinEvtInputKey(CTermEventWin.sKeyFunc[aKeyNum-1]));
        }   
    }


    
    public static CTermEvent getWinEvtInputChar(byte aByte, Charset aCharset) {
        
        // The single byte is decoded with the given charset, and the first char of the result is
        // used. A byte that cannot be decoded alone, such as the lead byte of a multi-byte
        // sequence, becomes the charset's replacement character. The event then gets the default
        // redraw settings of getWinEvtInputChar(char).
        byte[] wByte = new byte[] {aByte};
        String wString=new String(wByte,aCharset);
        char wChar = wString.charAt(0);
        return(getWinEvtInputChar(wChar));
    }

    public static CTermEvent getWinEvtInputChar(char aChar,long aMaxTimeBeforeRedraw, boolean aMustRedraw) {
        // The flag and limit replace the constructor defaults. With aMustRedraw false and a limit
        // of 0, isMustRedraw becomes true as soon as at least 1 ms has passed since the last
        // redraw.
        CTermEventWin wEvt = new CTermEventWin(EVT_WIN_INPUT);
        wEvt.setMustRedraw(aMustRedraw);
        wEvt.setMaxTimeBeforeRedraw(aMaxTimeBeforeRedraw);
        wEvt.setParam(new Character(aChar));
        return(wEvt);
    }

    
    public static CTermEvent getWinEvtInputChar(char aChar) {
        // Because the flag is true, every char built this way forces a redraw, and the 0 ms limit
        // has no effect.
        return(CTermEventWin.getWinEvtInputChar(aChar,0L,true));
    }
    

    public static CTermEvent getWinEvtInputString(String aChars) {
        // A string input event keeps the constructor defaults of a 100 ms limit and a forced
        // redraw.
        CTermEvent wEvt = new CTermEventWin(EVT_WIN_INPUT);
        wEvt.setParam(aChars);
        return(wEvt);
    }

    public static CTermEvent getWinEvtVTTraceSeq(String aBuffer) {
        CTermEvent wEvt = new CTermEventWin(EVT_WIN_VT_TRACESEQ);
        wEvt.setParam(aBuffer);
        return(wEvt);
    }

    public static CTermEvent getWinEvtVTReport(Integer aKey) {
        CTermEvent wEvt = new CTermEventWin(EVT_WIN_VT_REPORT);
        wEvt.setParam(aKey);
        return(wEvt);
    }

    public static CTermEvent getWinEvtX3SetProfileTitle(String aTitle) {
        CTermEvent wEvt = new CTermEventWin(EVT_WIN_SETX3PROFILE_TITLE);
        wEvt.setParam(aTitle);
        return(wEvt);
    }

    public static CTermEvent getWinEvtTabFormSelLine(int aLineIdx) {
        CTermEvent wEvt = new CTermEventWin(EVT_WIN_TABFORM_SELECTLINE);
        wEvt.setParam(new Integer((aLineIdx<0?0:aLineIdx)));
        return(wEvt);
    }
}
