/*
 * Wraps one DOM element that describes a terminal window component and links it into a tree of
 * such objects through a CNode that each instance owns. Typed getters and setters read and write
 * the element's attributes, and a CTermException is thrown when a required attribute is absent or
 * does not parse. The base tree walks in loadInitObject, loadCalculPositions, draw and toTrace
 * recurse into the first child and then into the next sibling, so a call on the root reaches every
 * descendant in depth-first order. Subclasses override the type predicates, the focus and event
 * hooks and the X3 reply hooks, while status bits taken from MAF drive visibility and editability.
 */
package taltalix.win;

import com.ixvodex.util.CXStringUtils;
import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiEntity;
import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiVariableFactory;
import com.ixvodex.x3.comm.protocol.CStructIst;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;

import taltalix.common.CTermException;
import taltalix.common.CTermObject;
import taltalix.events.CTermEventWin;
import taltalix.screens.CTermScrnMatrix;
import taltalix.utils.CNode;
import taltalix.win.fields.CTermWinFieldBuffer;
import taltalix.win.windows.CTermWinBlock;
import taltalix.win.windows.CTermWinScreen;
import taltalix.win.windows.CTermWindow;

/**
 * Base node of the window model. isWindow, isScreen, isButton and isGroupButton test the wrapped
 * element's node name, while isBlock, isField and the block variants return false at this level.
 */
public class CTermWinObject extends CTermObject {
    public static final char RESU_SEP = '^';
    /**
     * Same text as the literal that getResuStr and x3GetResuStr return in this class: a zero
     * followed by RESU_SEP.
     */
    public static final String RESU_NULL = "0^";
    public static final String RESU_NOINDEX = ",0";
    public static final int IDX_GROUP_BTN = 32;
    public static final int IDX_LEFT_LIST = 33;
    public static final int IDX_GROUP_TABS = 34;
    public static final int ACTION_LOCAL_OK = 1;
    public static final int ACTION_LOCAL_END = 2;
    public static final int ACTION_LOCAL_VT = 3;
    public static final int ACTION_LOCAL_TRACE = 4;
    public static final int ACTION_LOCAL_VT_TEST = 5;
    public static final int ACTION_LOCAL_QUICKSEL = 6;
    public static final int ACTION_LOCAL_TEST_FORMATS = 7;
    public static final int ACTION_LOCAL_NEXT = 8;
    public static final int ACTION_LOCAL_VTSESSIONS = 9;
    public static final int ACTION_LOCAL_VTSESS_DISCONNECT = 10;
    public static final int ACTION_LOCAL_VTSESS_REFRESH = 11;
    public static final int ACTION_LOCAL_VTSESS_CLOSE = 12;
    public static final int ACTION_LOCAL_PREV = 13;
    public static final int ACTION_LOCAL_FIRST = 14;
    public static final int ACTION_LOCAL_LAST = 15;
    public static final String TAG_WINDOW = "WIND";
    public static final String TAG_BTN_WIN = "BOU";
    public static final String TAG_SCREEN = "SCRN";
    public static final String TAG_BLOCK = "FRM";
    public static final String TAG_GCOL = "GCO";
    public static final String TAG_FIELD = "FLD";
    public static final String TAG_CAPTION = "CAP";
    public static final String TAG_MENU = "MENL";
    public static final String TAG_MENU_ITEM = "V";
    public static final String ATR_XD1 = "XD1";
    public static final String VAL_XD1_HEADER = "A";
    public static final String TAG_GBUTTON = "GBOU";
    public static final String ATR_NAC = "NAC";
    public static final String ATR_BTX = "BTX";
    public static final String ATR_MENL_NAME = "MNU";
    /**
     * Holds the same attribute name as ATR_XD1; hasXID and getXID read this attribute.
     */
    public static final String ATR_ADAPIID = "XD1";
    public static final String ATR_TYPE = "TYP";
    public static final String ATR_NAME = "NAM";
    public static final String ATR_NTEXT = "NTE";
    public static final String ATR_TEXTCAP = "CAP";
    public static final String ATR_TEXTCAPLANG = "C_";
    public static final String ATR_NBLIG = "NLIT";
    public static final String ATR_NBCOL = "NCOT";
    public static final String ATR_PLIG = "PLIT";
    public static final String ATR_PCOL = "PCOT";
    public static final String ATR_SIZE_INPUT = "SZ";
    public static final String ATR_SIZE_DISP = "AFLT";
    public static final String ATR_SELECT = "SELT";
    public static final String ATR_MODE = "MAF";
    public static final String ATR_ALIGN = "ALIGN";
    public static final String ATR_FORMAT = "FMT";
    public static final String ATR_MENLOC = "MNU";
    public static final String ATR_MENLOCDIM = "MDI";
    public static final String ATR_TYPEDATA = "TDO";
    public static final String ATR_STYLE = "STX";
    public static final String ATR_PAG = "PAG";
    public static final String ATR_TITLE_DISP = "TIT";
    public static final String ATR_TITLE_POS = "TIAL";
    public static final String ATR_COL = "COL";
    /**
     * TDO codes, compared against the value parsed by getTDOInt; for example, TDO "7" gives
     * VAL_TDO_ALPHA.
     */
    public static final short VAL_TDO_MENL = 1;
    public static final short VAL_TDO_SHORT = 2;
    public static final short VAL_TDO_LONG = 3;
    public static final short VAL_TDO_DEC = 4;
    public static final short VAL_TDO_FLOAT = 5;
    public static final short VAL_TDO_DOUBLE = 6;
    public static final short VAL_TDO_ALPHA = 7;
    public static final short VAL_TDO_DATE = 8;
    public static final short VAL_TDO_BLOB = 9;
    public static final short VAL_TDO_CLOB = 10;
    public static final short VAL_TYP_EDIT = 6;
    public static final short VAL_TYP_PWD = 30;
    public static final String VAL_SELT_YES = "1";
    public static final String VAL_BTX_OK = "OK";
    public static final String VAL_BTX_END = "END";
    public static final String VAL_BTX_SEL = "SEL";
    public static final String VAL_BTX_QUICKSEL = "QUICK";
    public static final String VAL_BTX_X3BLOCKPAGE = "X3PG";
    public static final String VAL_PAG_YES = "1";
    public static final int TITLE_DISPLAY = 1;
    public static final int TITLE_NODISPLAY = 1;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_LEFT = 2;
    public static final int ALIGN_RIGHT = 3;
    public static final int SEP_BUTTONS = 1;
    public static final int SEP_COLS = 1;
    /**
     * Created in init with this object as owner, so getOwnerObject on any linked node returns the
     * CTermWinObject that wraps it.
     */
    private CNode pNode = null;
    /**
     * Null until x3SetStructIst is called; x3HasStructIst reports whether a value is set.
     */
    private CStructIst pX3StructIst = null;
    /**
     * CAdapiEntity state bit flags, tested by isVisible, isEditable, isGrizo, isDiszo and
     * isSelected.
     */
    private int pStatus = 0;
    /**
     * Backing element for every attribute accessor; the setters change it in place.
     */
    private Element pDescrElmt;
    /**
     * Owning window; hasFocus, redraw, sendBeep, isLocal, isX3 and getWindNCO/getWindNLI all
     * delegate to it.
     */
    private CTermWindow pWindow = null;
    private boolean pNeedCursor = false;
    /**
     * Lazy cache of the CAP attribute. setCAP refreshes it, but writing "CAP" through setAttribute
     * directly leaves the cached buffer unchanged.
     */
    private CTermWinFieldBuffer pCAP = null;

    /**
     * Same as the three-argument constructor with aNeedCursor false.
     */
    public CTermWinObject(CTermWindow aCreator, Element aElmt) throws Exception {
        this(aCreator, aElmt, false);
    }

    public CTermWinObject(CTermWinManager aCreator, Element aElmt) throws Exception {
        super(aCreator);
        init((CTermWindow) this, aElmt, false);
    }

    /**
     * init runs after the parent constructor because it builds the CNode with this object as owner
     * and sets the status.
     */
    public CTermWinObject(CTermWindow aCreator, Element aElmt, boolean aNeedCursor) throws Exception {
        super(aCreator);
        init(aCreator, aElmt, aNeedCursor);
    }

    private void init(CTermWindow aWindow, Element aElmt, boolean aNeedCursor) throws Exception {
        pWindow = aWindow;
        // Must be assigned before the MAF checks below, because hasMAF and getMAF read this
        // element.
        pDescrElmt = aElmt;
        pNeedCursor = aNeedCursor;
        pNode = new CNode(this);
        // Status comes from MAF when the attribute is present; a MAF that is not a short integer
        // makes the constructor throw CTermException. Without MAF the object is visible and editable.
        if (hasMAF()) {
            pStatus = CAdapiVariableFactory.modeAffichageToEntityState(getMAF());
        } else {
            setStatus(CAdapiEntity.STATE_VISIBLE | CAdapiEntity.STATE_EDITABLE);
        }
    }

    public CTermWindow getWindow() {
        return pWindow;
    }

    /**
     * A window returns null and a screen returns itself. Any other object climbs its ancestors for
     * the nearest SCRN node and gets null if the root is reached without a match.
     */
    public CTermWinScreen getParentScreen() {
        if (isWindow()) {
            return null;
        } else if (isScreen()) {
            return (CTermWinScreen) this;
        } else {
            return (CTermWinScreen) firstParentByTag("SCRN");
        }
    }

    /**
     * Windows and screens get null, a block returns itself, and anything else gets its nearest FRM
     * ancestor. firstParentByTag also checks this object's own node name first.
     */
    public CTermWinBlock getParentBlock() {
        if (!isWindow() && !isScreen()) {
            return isBlock() ? (CTermWinBlock) this : (CTermWinBlock) firstParentByTag("FRM");
        } else {
            return null;
        }
    }

    public boolean isWindow() {
        return getNodeName().equals("WIND");
    }

    public boolean isScreen() {
        return getNodeName().equals("SCRN");
    }

    public boolean isBlock() {
        return false;
    }

    public boolean isBlockList() {
        return false;
    }

    public boolean isBlockTable() {
        return false;
    }

    public boolean isBlockLeftList() {
        return false;
    }

    public boolean isField() {
        return false;
    }

    public boolean isGroupButton() {
        return getNodeName().equals("GBOU");
    }

    public boolean isButton() {
        return getNodeName().equals("BOU");
    }

    /**
     * Focus is tracked by the owning window, not by the object itself.
     */
    public boolean hasFocus() {
        return pWindow.hasFocus(this);
    }

    /**
     * True only when a subclass's getCharMapping returns a map; this class returns null.
     */
    public boolean hasCharMapping() {
        return getCharMapping() != null;
    }

    public HashMap<Character, Character> getCharMapping() {
        return null;
    }

    protected boolean acceptFocus() {
        return true;
    }

    /**
     * A missing attribute throws "not found" from assertAttribExist. Text that Integer.parseInt
     * rejects, such as "", "abc" or " 12", is turned into a CTermException reading "is not an
     * integer"; "12" returns 12.
     */
    public int getAttribInt(String aAttrib) throws Exception {
        assertAttribExist(aAttrib);

        try {
            return Integer.parseInt(pDescrElmt.getAttribute(aAttrib));
        } catch (Exception e) {
            attribErrPost(aAttrib, "is not an integer");
            // Never reached, because attribErrPost always throws. The return exists only because
            // Java requires every path to return a value.
            return 0;
        }
    }

    /**
     * Same contract as getAttribInt, but with the short range; "40000" exceeds it and throws a
     * CTermException.
     */
    public short getAttribShort(String aAttrib) throws Exception {
        assertAttribExist(aAttrib);

        try {
            return Short.parseShort(pDescrElmt.getAttribute(aAttrib));
        } catch (Exception e) {
            attribErrPost(aAttrib, "is not a short integer");
            return 0;
        }
    }

    /**
     * Same contract as getAttribInt, with a long parse.
     */
    public long getAttribLong(String aAttrib) throws Exception {
        assertAttribExist(aAttrib);

        try {
            return Long.parseLong(pDescrElmt.getAttribute(aAttrib));
        } catch (Exception e) {
            attribErrPost(aAttrib, "is not a long integer");
            return 0L;
        }
    }

    /**
     * Under the DOM contract an absent attribute yields an empty string, not null, which is why
     * several has* methods test the length.
     */
    public String getAttribute(String aAttrib) {
        return pDescrElmt.getAttribute(aAttrib);
    }

    /**
     * Returns the value it wrote so callers can nest the call; setCAP wraps this return.
     */
    public String setAttribute(String aAttrib, String aValue) {
        pDescrElmt.setAttribute(aAttrib, aValue);
        return aValue;
    }

    /**
     * Stored as decimal text, the form that getAttribInt reads back.
     */
    public int setAttributeInt(String aAttrib, int aValue) {
        pDescrElmt.setAttribute(aAttrib, Integer.toString(aValue));
        return aValue;
    }

    public short setAttributeShort(String aAttrib, short aValue) {
        pDescrElmt.setAttribute(aAttrib, Short.toString(aValue));
        return aValue;
    }

    /**
     * Checks presence only: an empty NCOT makes this true while getNCO still throws.
     */
    public boolean hasNCO() {
        return hasAttribute("NCOT");
    }

    public int getNCO() throws Exception {
        return getAttribInt("NCOT");
    }

    public int setNCO(int aNCO) {
        return setAttributeInt("NCOT", aNCO);
    }

    public boolean hasNLI() {
        return hasAttribute("NLIT");
    }

    public int setNLI(int aNLI) {
        return setAttributeInt("NLIT", aNLI);
    }

    public int getNLI() throws Exception {
        return getAttribInt("NLIT");
    }

    /**
     * Dimensions of the owning window, not of this object.
     */
    public int getWindNCO() throws Exception {
        return pWindow.getNCO();
    }

    public int getWindNLI() throws Exception {
        return pWindow.getNLI();
    }

    /**
     * Does not draw anything; it only sets the window's redraw flag.
     */
    public void redraw() {
        pWindow.setRedraw(true);
    }

    public boolean hasAttribute(String aAttrib) {
        return pDescrElmt.hasAttribute(aAttrib);
    }

    /**
     * Returns normally when the attribute exists; otherwise it throws through attribErrPost.
     */
    public void assertAttribExist(String aAttrib) throws Exception {
        if (!hasAttribute(aAttrib)) {
            attribErrPost(aAttrib, "not found");
        }

    }

    /**
     * Always throws; for example, a missing SZ gives "Attribute [SZ] not found".
     */
    private void attribErrPost(String aAttrib, String aMsg) throws Exception {
        throw new CTermException("Attribute [" + aAttrib + "] " + aMsg);
    }

    /**
     * Requires XD1 to be both present and non-empty.
     */
    public boolean hasXID() {
        return hasAttribute("XD1") && getXID().length() != 0;
    }

    public String getXID() {
        return getAttribute("XD1");
    }

    public boolean hasTDO() {
        return hasAttribute("TDO");
    }

    public String getTDO() throws Exception {
        return getAttribute("TDO");
    }

    /**
     * Returns null when TDO is absent (an empty string fails to parse) or is not an integer;
     * otherwise it returns the boxed code.
     */
    public Integer getTDOInt() {
        try {
            return new Integer(Integer.parseInt(this.getTDO()));
        } catch (Exception e) {
            return null;
        }
    }

    public void setTDO(short aTDO) throws Exception {
        setAttributeShort("TDO", aTDO);
    }

    public void setTYP(short aTYP) throws Exception {
        setAttributeShort("TYP", aTYP);
    }

    public short getTYP() throws Exception {
        return getAttribShort("TYP");
    }

    public boolean hasMAF() {
        return hasAttribute("MAF");
    }

    public short getMAF() throws Exception {
        return getAttribShort("MAF");
    }

    /**
     * Absent and empty NAM are treated alike, because getAttribute returns "" for both.
     */
    public boolean hasNAM() {
        return getNAM().length() != 0;
    }

    public String getNAM() {
        return getAttribute("NAM");
    }

    public boolean hasCAP() {
        return hasAttribute("CAP");
    }

    /**
     * Builds the buffer from the CAP attribute on first use; an absent CAP is built from an empty
     * string.
     */
    public CTermWinFieldBuffer getCAP() {
        if (this.pCAP == null) {
            this.pCAP = CTermWinFieldBuffer.newInstance(getAttribute("CAP"));
        }

        return this.pCAP;
    }

    /**
     * Updates the attribute and the cached buffer together, so later getCAP calls see the new
     * caption.
     */
    public CTermWinFieldBuffer setCAP(String aCap) {
        this.pCAP = CTermWinFieldBuffer.newInstance(this.setAttribute("CAP", aCap));
        return this.pCAP;
    }

    /**
     * Both PCOT and PLIT must be non-empty. Their contents are not checked here, so getPCO or
     * getPLI can still throw.
     */
    public boolean hasPosition() {
        return getAttribute("PCOT").length() != 0 && getAttribute("PLIT").length() != 0;
    }

    public int setPCO(int aPos) {
        return setAttributeInt("PCOT", aPos);
    }

    public int setPLI(int aPos) {
        return setAttributeInt("PLIT", aPos);
    }

    /**
     * Column where titleDraw starts writing; PCOT 4 gives column 5.
     */
    public int getPCOFirstChar() throws Exception {
        return this.getPCO() + 1;
    }

    public int getPCO() throws Exception {
        return getAttribInt("PCOT");
    }

    public int getPLI() throws Exception {
        return getAttribInt("PLIT");
    }

    public boolean hasSZ() throws Exception {
        return hasAttribute("SZ");
    }

    public int getSZ() throws Exception {
        return getAttribInt("SZ");
    }

    public int setSZ(int aSize) {
        return setAttributeInt("SZ", aSize);
    }

    public boolean hasSELT() {
        return hasAttribute("SELT");
    }

    public boolean hasAFL() {
        return hasAttribute("AFLT");
    }

    public int getAFL() throws Exception {
        return getAttribInt("AFLT");
    }

    public int setAFL(int aSize) {
        return setAttributeInt("AFLT", aSize);
    }

    public String getFMT() {
        return getAttribute("FMT");
    }

    /**
     * A null format is stored as an empty string, so getFMT never returns null for a value set
     * here.
     */
    public void setFMT(String aFmt) {
        setAttribute("FMT", aFmt == null ? "" : aFmt);
    }

    /**
     * STX counts only in X3 mode, that is, when the owning window is not local.
     */
    public boolean hasSTX() {
        return hasAttribute("STX") && isX3();
    }

    public String getSTX() {
        return getAttribute("STX");
    }

    /**
     * True only when TIT is present and parses to TITLE_DISPLAY. A non-numeric TIT is traced and
     * reported as false instead of thrown.
     */
    public boolean titleDisplay() {
        try {
            return hasAttribute("TIT") && getAttribInt("TIT") == TITLE_DISPLAY;
        } catch (Exception e) {
            if (traceOn()) {
                traceWrite("titleDisplay failed");
            }

            return false;
        }
    }

    /**
     * Writes 1 or 0; any exception is traced and swallowed.
     */
    public void titleSetDisplay(boolean aYes) {
        try {
            setAttributeInt("TIT", aYes ? 1 : 0);
        } catch (Exception e) {
            if (traceOn()) {
                traceWrite("titleSetDisplay failed");
            }
        }

    }

    /**
     * The alignment is written only when the title is displayed. Hiding it leaves any earlier TIAL
     * in place, so titleAlign still returns that value.
     */
    public void titleSetDisplay(boolean aYes, int aAlign) throws Exception {
        setAttributeInt("TIT", aYes ? 1 : 0);
        if (aYes) {
            setAttributeInt("TIAL", aAlign);
        }

    }

    /**
     * Defaults to ALIGN_LEFT when TIAL is absent.
     */
    public int titleAlign() throws Exception {
        return hasAttribute("TIAL") ? getAttribInt("TIAL") : ALIGN_LEFT;
    }

    public String getNodeName() {
        return pDescrElmt.getNodeName();
    }

    public Element getDescrElmt() {
        return pDescrElmt;
    }

    /**
     * Default result string; subclasses that return a real value override this.
     */
    public String getResuStr() throws Exception {
        return "0^";
    }

    public boolean isNode(String aTagName) {
        return this.getNodeName().equals(aTagName);
    }

    public boolean needCursor() {
        return pNeedCursor;
    }

    public void sendBeep() {
        pWindow.sendBeep();
    }

    public boolean isLocal() {
        return pWindow.isLocal();
    }

    /**
     * Always the opposite of isLocal, because both read the owning window.
     */
    public boolean isX3() {
        return !pWindow.isLocal();
    }

    public int getStatus() {
        return pStatus;
    }

    public void setStatus(int aStatus) {
        pStatus = aStatus;
    }

    /**
     * Passes the current status through CAdapiEntity.setStateEditable and stores the result.
     */
    public void setStatusEditable() {
        this.setStatus(CAdapiEntity.setStateEditable(this.getStatus()));
    }

    public boolean isVisible() {
        return CAdapiEntity.isStateVisible(pStatus);
    }

    public boolean isEditable() {
        return CAdapiEntity.isStateEditable(pStatus);
    }

    public boolean isGrizo() {
        return CAdapiEntity.isStateGrizo(pStatus);
    }

    public boolean isDiszo() {
        return CAdapiEntity.isStateDiszo(pStatus);
    }

    public boolean isSelected() {
        return CAdapiEntity.isStateSelected(pStatus);
    }

    public CStructIst x3GetStructIst() {
        return this.pX3StructIst;
    }

    public void x3SetStructIst(CStructIst aStruct) {
        this.pX3StructIst = aStruct;
    }

    public boolean x3HasStructIst() {
        return this.pX3StructIst != null;
    }

    /**
     * Returning false reports that this object did not handle the event.
     */
    public boolean processEvent(CTermEventWin aEvent) throws Exception {
        return false;
    }

    public boolean setCursorPosition(CTermScrnMatrix aScreen) throws Exception {
        return false;
    }

    public void onFocusIn() throws Exception {
    }

    /**
     * Returning true lets focus leave this object.
     */
    public boolean onFocusOut(boolean aForceAccept) throws Exception {
        return true;
    }

    /**
     * Adds a line break and this object's description, so the reported error identifies the node.
     */
    @Override
    public void errPostMsg(String aMsg) throws Exception {
        super.errPostMsg(aMsg + "\r\n" + this.toString());
    }

    /**
     * A CTermException is rethrown unchanged, which avoids adding the description a second time.
     * Any other exception is passed to the parent's errPostMsg together with this object's
     * description.
     */
    public void winObjThrowErr(Exception e) throws Exception {
        if (e instanceof CTermException) {
            throw e;
        } else {
            super.errPostMsg(e, this.toString());
        }
    }

    /**
     * Appends only the attributes that are present. For example, a FLD named AMT with XD1 "7" and
     * no other attributes gives "Node='FLD' - Name='AMT' - AdxId='7' - Class='…'".
     */
    public StringBuilder toStringBuilder() {
        StringBuilder wTmp = new StringBuilder();
        wTmp.append("Node='").append(this.getNodeName()).append('\'');
        if (this.hasNAM()) {
            wTmp.append(" - Name='").append(this.getNAM()).append('\'');
        }

        if (this.hasCAP()) {
            wTmp.append(" - Caption='").append(this.getCAP()).append('\'');
        }

        if (this.hasPosition()) {
            wTmp.append(" - PCO='").append(this.getAttribute("PCOT")).append(" - PLI='").append(this.getAttribute("PLIT")).append('\'');
        }

        if (this.hasNCO()) {
            wTmp.append(" - NCO='").append(this.getAttribute("NCOT")).append('\'');
        }

        if (this.hasNLI()) {
            wTmp.append(" - NLI='").append(this.getAttribute("NLIT")).append('\'');
        }

        if (this.hasXID()) {
            wTmp.append(" - AdxId='").append(this.getXID()).append('\'');
        }

        wTmp.append(" - Class='").append(this.getClassName()).append('\'');
        return wTmp;
    }

    @Override
    public String toString() {
        return this.toStringBuilder().toString();
    }

    /**
     * Prefixes each line with aIndent '+' characters. Children are written one level deeper and
     * siblings at the same level, and nothing is written when trace is off.
     */
    public void toTrace(int aIndent) {
        if (traceOn()) {
            this.traceWrite(CXStringUtils.strFromChar('+', aIndent) + this.toString());
            if (this.getFirstChild() != null) {
                this.getFirstChild().toTrace(aIndent + 1);
            }

            if (this.getNextSibling() != null) {
                this.getNextSibling().toTrace(aIndent);
            }
        }

    }

    /**
     * Has no work of its own here and only forwards to the first child and the next sibling, so an
     * override on a subclass node runs within the same depth-first walk.
     */
    public void loadInitObject() throws Exception {
        if (this.getFirstChild() != null) {
            this.getFirstChild().loadInitObject();
        }

        if (this.getNextSibling() != null) {
            this.getNextSibling().loadInitObject();
        }

    }

    /**
     * Turns relative positions into absolute ones. A positioned object adds the reference's column
     * and line to its own and then serves as the reference for its children; an unpositioned
     * object passes its reference on unchanged. Example: a block at 2,3 under a reference at 10,5
     * becomes 12,8, and a field at 1,1 inside it becomes 13,9. Running the walk twice on the same
     * tree adds the offsets again.
     */
    public void loadCalculPositions(CTermWinObject aPositionReference) throws Exception {
        try {
            CTermWinObject wChildsFather;
            // Excluding the reference itself lets the root be passed as its own reference and keep
            // its coordinates.
            if (this.hasPosition() && aPositionReference != this) {
                // With a null reference, a positioned object keeps its coordinates but still
                // becomes the reference for its children.
                if (aPositionReference != null) {
                    if (this.traceOn()) {
                        this.traceBeginStep("Calcul position  - " + this.getNodeName());
                        this.traceWrite("Old  - COL=" + this.getPCO() + " - LINE=" + this.getPLI());
                    }

                    if (aPositionReference.hasPosition()) {
                        this.setPCO(aPositionReference.getPCO() + this.getPCO());
                        this.setPLI(aPositionReference.getPLI() + this.getPLI());
                    }

                    if (this.traceOn()) {
                        this.traceWrite("New  - COL=" + this.getPCO() + " - LINE=" + this.getPLI());
                        this.traceEndStep();
                    }
                }

                wChildsFather = this;
            } else {
                wChildsFather = aPositionReference;
            }

            if (this.getFirstChild() != null) {
                this.getFirstChild().loadCalculPositions(wChildsFather);
            }

            if (this.getNextSibling() != null) {
                // Siblings share this object's reference, not this object.
                this.getNextSibling().loadCalculPositions(aPositionReference);
            }

        } catch (Exception e) {
            // Keeps an error raised deep in the walk from being wrapped again at each level above
            // it.
            this.winObjThrowErr(e);
        }
    }

    /**
     * Paints nothing itself; it walks the children and then the siblings so their overrides can
     * paint.
     */
    public void draw(CTermScrnMatrix aCharScreen) throws Exception {
        if (this.getFirstChild() != null) {
            this.getFirstChild().draw(aCharScreen);
        }

        if (this.getNextSibling() != null) {
            this.getNextSibling().draw(aCharScreen);
        }

    }

    public void titleDraw(CTermScrnMatrix aScreen, int aAlign, short aAttrib) throws Exception {
        // Width is AFLT when present, otherwise NCOT, otherwise 0.
        this.titleDraw(aScreen, aAlign, aAttrib, this.hasAFL() ? this.getAFL() : (this.hasNCO() ? this.getNCO() : 0));
    }

    /**
     * With width 20 and a 6-cell title, centre gives an offset of 7 and right gives 14. Left
     * alignment or a width of 0 gives 0, and a title wider than the width would give a negative
     * offset, which is clamped to 0. The title is placed on line PLI starting at column
     * PCO+1+offset.
     */
    public void titleDraw(CTermScrnMatrix aScreen, int aAlign, short aAttrib, int aWidth) throws Exception {
        CTermWinFieldBuffer wTitle = this.getCAP().getDisplayStr(0, aWidth);
        int wColOffset = 0;
        if (aWidth != 0 && aAlign != ALIGN_LEFT) {
            if (aAlign == ALIGN_CENTER) {
                wColOffset = (aWidth - wTitle.getNbCells()) / 2;
            } else if (aAlign == ALIGN_RIGHT) {
                wColOffset = aWidth - wTitle.getNbCells();
            }
        } else {
            wColOffset = 0;
        }

        if (wColOffset < 0) {
            wColOffset = 0;
        }

        aScreen.put(this.getPLI(), this.getPCOFirstChar() + wColOffset, aWidth, wTitle, aAttrib);
    }

    /**
     * Applies only the changes the entity flags as modified, in this order: title, colour, state,
     * choices, style. Each change goes to an overridable x3Reply hook.
     */
    public void x3ReplyDoGuiMod(CAdapiEntity aEntity) throws Exception {
        if (aEntity.hasGuiModModifications()) {
            if (this.traceOn()) {
                this.traceBeginStep("Build GUI modes");
            }

            if (aEntity.isModifiedTitle()) {
                this.x3ReplySetTitle(aEntity.getTitle());
            }

            if (aEntity.isModifiedColor()) {
                this.x3ReplySetColor(aEntity.getColorInString());
            }

            if (aEntity.isModifiedState()) {
                this.x3ReplySetStatus(aEntity.getState());
            }

            if (aEntity.isChoicesModified()) {
                this.x3ReplyDesabledChoices(aEntity.getDesabledChoices());
            }

            if (aEntity.isStyleModified()) {
                this.x3ReplySetStyle(aEntity.getStyle());
            }

            if (this.traceOn()) {
                this.traceEndStep();
            }
        }

    }

    /**
     * Replaces the caption through setCAP, so both the attribute and the cache change.
     */
    public void x3ReplySetTitle(String aTitle) {
        if (this.traceOn()) {
            this.traceWrite("x3ReplySetTitle=" + aTitle);
        }

        this.setCAP(aTitle);
    }

    public void x3ReplySetColor(String aColorString) {
        if (this.traceOn()) {
            this.traceWrite("x3ReplySetColor=" + aColorString);
        }

    }

    /**
     * Replaces the whole status word, including visibility and editability.
     */
    public void x3ReplySetStatus(int aStatus) {
        if (this.traceOn()) {
            this.traceWrite("x3ReplySetStatus=" + aStatus);
        }

        this.setStatus(aStatus);
    }

    public void x3ReplyDesabledChoices(ArrayList<Integer> aListIdx) {
        if (this.traceOn()) {
            this.traceWrite("x3ReplyDesabledChoices=" + (aListIdx == null ? "null" : aListIdx.toString()));
        }

    }

    public void x3ReplySetStyle(String aStyle) {
        if (this.traceOn()) {
            this.traceWrite("x3ReplySetStyle=" + aStyle);
        }

    }

    public String x3GetResuStr(boolean aForceAccept) throws Exception {
        return "0^";
    }

    /**
     * Checks this object before its ancestors and returns null when even the root does not match.
     */
    public CTermWinObject firstParentByTag(String aTag) {
        if (this.getNodeName().equals(aTag)) {
            return this;
        } else {
            return this.isRoot() ? null : this.getParentNode().firstParentByTag(aTag);
        }
    }

    /**
     * Scans forward and stops at the first sibling whose node name matches; the test wRes == null
     * ends the loop once a match is found.
     */
    public CTermWinObject getNextSiblingByTag(String aTag) {
        CTermWinObject wSib = this.getNextSibling();

        CTermWinObject wRes;
        for (wRes = null; wSib != null && wRes == null; wSib = wSib.getNextSibling()) {
            if (wSib.getNodeName().equals(aTag)) {
                wRes = wSib;
            }
        }

        return wRes;
    }

    /**
     * Next sibling with the same node name as this object, skipping siblings of other types.
     */
    public CTermWinObject getNextBrother() {
        return this.getNextSiblingByTag(this.getNodeName());
    }

    /**
     * Mirror of getNextSiblingByTag, scanning backward.
     */
    public CTermWinObject getPrevSiblingByTag(String aTag) {
        CTermWinObject wSib = this.getPreviousSibling();

        CTermWinObject wRes;
        for (wRes = null; wSib != null && wRes == null; wSib = wSib.getPreviousSibling()) {
            if (wSib.getNodeName().equals(aTag)) {
                wRes = wSib;
            }
        }

        return wRes;
    }

    public CTermWinObject getPrevBrother() {
        return this.getPrevSiblingByTag(this.getNodeName());
    }

    /**
     * Tests the first child itself, then scans its following siblings.
     */
    public CTermWinObject getFirstChildByTag(String aTag) {
        CTermWinObject wFirstChild = this.getFirstChild();
        if (wFirstChild == null) {
            return null;
        } else {
            return wFirstChild.getNodeName().equals(aTag) ? wFirstChild : wFirstChild.getNextSiblingByTag(aTag);
        }
    }

    public CNode getNode() {
        return pNode;
    }

    public void detach() {
        pNode.detach();
    }

    /**
     * The cast relies on every node in the tree being owned by a CTermWinObject, as init ensures
     * for nodes it creates.
     */
    public CTermWinObject getFirstChild() {
        CNode wNode = pNode.getFirstChild();
        return wNode == null ? null : (CTermWinObject) wNode.getOwnerObject();
    }

    public CTermWinObject getPreviousSibling() {
        CNode wNode = pNode.getPreviousSibling();
        return wNode == null ? null : (CTermWinObject) wNode.getOwnerObject();
    }

    public CTermWinObject getNextSibling() {
        CNode wNode = pNode.getNextSibling();
        return wNode == null ? null : (CTermWinObject) wNode.getOwnerObject();
    }

    public CTermWinObject getParentNode() {
        CNode wNode = pNode.getParentNode();
        return wNode == null ? null : (CTermWinObject) wNode.getOwnerObject();
    }

    public boolean isRoot() {
        return pNode.isRoot();
    }

    /**
     * Rejects null through assertNotNull before linking, and returns the child so calls can be
     * chained.
     */
    public CTermWinObject appendChild(CTermWinObject aNewChild) throws Exception {
        this.assertNotNull(aNewChild);
        pNode.appendChild(aNewChild.getNode());
        return aNewChild;
    }

    public CTermWinObject removeChild(CTermWinObject aOldChild) throws Exception {
        this.assertNotNull(aOldChild);
        pNode.removeChild(aOldChild.getNode());
        return aOldChild;
    }

    /**
     * Works on a bare element before any object is built: an FRM element that carries COL. A null
     * element gives false.
     */
    public static boolean isBlockTable(Element aElmt) {
        return aElmt == null ? false : aElmt.getNodeName().equals("FRM") && aElmt.hasAttribute("COL");
    }

    public static boolean isBlock(Element aElmt) {
        return aElmt == null ? false : aElmt.getNodeName().equals("FRM");
    }

    /**
     * A BOU element whose PAG equals VAL_PAG_YES; an absent PAG reads as "" and gives false.
     */
    public static boolean isX3BlockPageButton(Element aElmt) {
        return aElmt == null ? false : aElmt.getNodeName().equals("BOU") && aElmt.getAttribute("PAG").equals("1");
    }
}
