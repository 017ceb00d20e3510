/*
 * Splits the merged terminal properties given by the base loader into two sets. Keys of digits
 * only become key-code sequences handed to CTermVTSeqDictionary, and the rest are settings read
 * through typed getters with defaults. The charsets are resolved once in the constructor, so an
 * unknown charset name fails the whole config. The other settings are parsed again on each call.
 * Display attributes become bit masks, with bit i for ATTR_NAMES[i].
 */
package taltalix.vt;

import com.ixvodex.util.CXFileDir;
import com.ixvodex.util.CXFileUtf8;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import taltalix.common.CTermContext;
import taltalix.common.CTermObject;
import taltalix.events.CTermEventWin;

/**
 * The VT config of a session's video terminal, read from TERMSERVER/VT/&lt;terminal&gt;.properties of
 * the tools dir (VT100, then the type file, then the emulator file).<br>
 * Keys made of digits are key codes whose value lists the terminal's sequences in hexadecimal (see
 * {@link CTermVTSeqDictionary}); the others are the misc, display, button group and choose window
 * settings read here. A display attribute is "none" or names joined by '+' among bold, underline,
 * blink and reverse.
 */
public class CTermVTConfig extends CTermVTLoadCfgAbstract {

	private static final String FILE_EXT = ".properties";

	private static final String MISC_CHARSET_READ = "misc.charset.read";
	private static final String MISC_CHARSET_WRITE = "misc.charset.write";
	private static final String MISC_SEQ_TIMEOUT = "misc.seqtimeout";
	private static final String MISC_CHECK_SOCKET = "misc.checksocket";
	private static final String MISC_FIELD_SELECTION = "misc.fieldselection";
	private static final String GRPBTN_ACCEPT_FOCUS = "grpbtn.acceptfocus";
	private static final String GRPBTN_DEF_KEY = "grpbtn.defkey";
	private static final String CHOOSE_PGUP = "choose.pgup";
	private static final String CHOOSE_PGDOWN = "choose.pgdown";
	private static final String ATTR_PREFIX = "disp.attr.";

	// Attribute names, in the order of the attribute bits of CTermScrnOutputBuffer (ATTR_BOLD = 1...)
	private static final String[] ATTR_NAMES = { "bold", "underline", "blink", "reverse" };

	/**
	 * Holds the settings only; digit keys go to the dictionary and are absent here.
	 */
	private final Properties pSettings = new Properties();
	private final CTermVTSeqDictionary pDictionary;
	private final Charset pCharSetRead;
	private final Charset pCharSetWrite;

	public CTermVTConfig(CTermContext aCtx, String aVideoTerminal) throws Exception {
		super(new CTermObject(aCtx), aVideoTerminal);
		Properties wAll = getProperties();
		Properties wSeqs = new Properties();
		// Example: key 27 goes to wSeqs and misc.seqtimeout to pSettings; 007 is also a digit key.
		for (String wKey : wAll.stringPropertyNames())
			(wKey.matches("[0-9]+") ? wSeqs : pSettings).setProperty(wKey, wAll.getProperty(wKey));
		pDictionary = new CTermVTSeqDictionary(this, getVideoTerminal(), wSeqs);
		// A blank or missing value gives ISO-8859-1; Charset.forName throws on an unknown or
		// illegal name.
		pCharSetRead = Charset.forName(getSetting(MISC_CHARSET_READ, "ISO-8859-1"));
		pCharSetWrite = Charset.forName(getSetting(MISC_CHARSET_WRITE, "ISO-8859-1"));
	}

	/**
	 * Called by the base constructor, so it reads no field of this class.
	 */
	@Override
	public CXFileUtf8 getFile(String aFileName) {
		// Path: the tools dir, then TERMSERVER/VT/, then aFileName followed by .properties.
		CXFileDir wDir = new CXFileDir(new CXFileDir(getCtx().getFiles().getX3WebToolsDir(), "TERMSERVER"), "VT");
		return new CXFileUtf8(wDir, aFileName + FILE_EXT);
	}

	/**
	 * @return the video terminal, with its emulator if any (e.g. VT220)
	 */
	public String getVideoTerminal() {
		return getTerminalVideo();
	}

	public CTermVTSeqDictionary getVTSeqDictionary() {
		return pDictionary;
	}

	/** ******** MISC ***********/

	public Charset getMiscCharSetRead() {
		return pCharSetRead;
	}

	public Charset getMiscCharSetWrite() {
		return pCharSetWrite;
	}

	/**
	 * @return true when the terminal sends UTF-8 (read charset UTF-8)
	 */
	public boolean isUtf8() {
		// Only the read charset counts; the write charset may differ.
		return StandardCharsets.UTF_8.equals(pCharSetRead);
	}

	/**
	 * @return the time allowed to a wild char sequence such as adx[...], in ms (0: no limit)
	 */
	public int getMiscSeqTimeout() {
		// Read through strToInt of the base class, with 2000 as the default.
		return getIntSetting(MISC_SEQ_TIMEOUT, 2000);
	}

	/**
	 * @return true when a socket check also writes a null byte
	 */
	public boolean getMiscCheckSocket() {
		return getBoolSetting(MISC_CHECK_SOCKET, true);
	}

	/**
	 * @return true when a field's value is selected on focus, the first key typed replacing it
	 */
	public boolean getMiscFieldSelection() {
		return getBoolSetting(MISC_FIELD_SELECTION, true);
	}

	/** ******** BUTTON GROUP ***********/

	/**
	 * @return true when the buttons take the focus (Enter on the focused one)
	 */
	public boolean getGrpBtnAcceptFocus() {
		return getBoolSetting(GRPBTN_ACCEPT_FOCUS, false);
	}

	/**
	 * @return the function key number (1 for F1) that Enter runs when the buttons take no focus
	 */
	public int getGrpBtnDefKey() {
		return getIntSetting(GRPBTN_DEF_KEY, 1);
	}

	/** ******** CHOOSE WINDOW ***********/

	/**
	 * @return the key code that pages up the choose window's list
	 */
	public int getChoosePgUpId() {
		// The page up code of the window events is the default; the setting can replace it with
		// any key code.
		return getIntSetting(CHOOSE_PGUP, CTermEventWin.KEY_PG_UP);
	}

	/**
	 * @return the key code that pages down the choose window's list
	 */
	public int getChoosePgDownId() {
		return getIntSetting(CHOOSE_PGDOWN, CTermEventWin.KEY_PG_DOWN);
	}

	/** ******** DISPLAY ATTRIBUTES ***********/

	public short getDispAttrScreenTitle() {
		return getAttrSetting("screen.title");
	}

	public short getDispAttrFieldEditFocus() {
		return getAttrSetting("field.edit.focus");
	}

	public short getDispAttrFieldEditNotFocus() {
		return getAttrSetting("field.edit.notfocus");
	}

	public short getDispAttrFieldEditSelected() {
		return getAttrSetting("field.edit.selected");
	}

	public short getDispAttrFieldDiszoFocus() {
		return getAttrSetting("field.diszo.focus");
	}

	public short getDispAttrFieldDiszoNotFocus() {
		return getAttrSetting("field.diszo.notfocus");
	}

	public short getDispAttrFieldNotEdit() {
		return getAttrSetting("field.notedit");
	}

	public short getDispAttrGridTitle() {
		return getAttrSetting("grid.title");
	}

	public short getDispAttrGridNumLine() {
		return getAttrSetting("grid.numline");
	}

	public short getDispAttrGridSelect() {
		return getAttrSetting("grid.select");
	}

	public short getDispAttrWaitX3Reply() {
		return getAttrSetting("waitx3reply");
	}

	/** ******** SETTINGS ***********/

	private String getSetting(String aKey, String aDefValue) {
		String wValue = pSettings.getProperty(aKey);
		// A blank value counts as missing and values are trimmed, so " UTF-8 " gives "UTF-8".
		return (wValue == null || wValue.trim().length() == 0) ? aDefValue : wValue.trim();
	}

	private int getIntSetting(String aKey, int aDefValue) {
		// Unlike getSetting, this passes the raw, untrimmed value to strToInt.
		return strToInt(pSettings.getProperty(aKey), aDefValue);
	}

	/**
	 * on, yes or true (any case) are true.
	 */
	private boolean getBoolSetting(String aKey, boolean aDefValue) {
		String wValue = getSetting(aKey, null);
		// Any other non-blank value, such as 1 or off, gives false, not the default.
		return wValue == null ? aDefValue : wValue.matches("(?i)on|yes|true");
	}

	/**
	 * @return the attribute bits of disp.attr.&lt;aName&gt;, 0 when missing
	 */
	private short getAttrSetting(String aName) {
		short wAttrib = 0;
		// Example: "Bold + Reverse" is lowercased, split on '+' and trimmed; bold sets 1 and
		// reverse 8, giving 9. Unknown names and "none" add nothing.
		for (String wName : getSetting(ATTR_PREFIX + aName, "none").toLowerCase().split("\\+")) {
			for (int i = 0; i < ATTR_NAMES.length; i++) {
				if (ATTR_NAMES[i].equals(wName.trim()))
					wAttrib |= (1 << i);
			}
		}
		return wAttrib;
	}
}
