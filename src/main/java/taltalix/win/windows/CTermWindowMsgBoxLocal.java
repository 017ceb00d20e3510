/*
 * Plain information box with a single OK button over the creating window, optionally titled; OK
 * only closes it, since the base handlers do nothing.
 */
package taltalix.win.windows;

/**
 * An information box of the terminal server, answered by OK.
 */
public class CTermWindowMsgBoxLocal extends CTermWindowModal {

	public CTermWindowMsgBoxLocal(CTermWindow aCreator) throws Exception {
		// With an empty title, only the information type's title is shown.
		this(aCreator, "");
	}

	public CTermWindowMsgBoxLocal(CTermWindow aCreator, String aTitle) throws Exception {
		super(aCreator, aTitle, TYPE_INFO, 1, 0);
	}
}
