package taltalix.win.windows;

import com.ixvodex.x3.comm.client.ixvodex.adapi.CAdapiMessage;

import taltalix.x3.CTermX3ActionMsgbox;

/**
 * Message boxes sent by the X3 server
 * <br> See {@link CAdapiMessage} that define types of message boxes sent by X3 server
 */
public class CTermWindowMsgBoxX3 extends CTermWindowModal {

	/** true if a GUT's reply is expected */
	private boolean        pSendX3Reply = false;

	public CTermWindowMsgBoxX3(CTermWindow aCreator,CAdapiMessage aAdapiMsg) throws Exception {
		// The default button and user max sleep are parsed as integers. Non-numeric text throws
		// NumberFormatException and the box is not built.
		super(aCreator,aAdapiMsg.getTitle(),aAdapiMsg.getTyp(),Integer.parseInt(aAdapiMsg.getDefBtn()),Integer.parseInt(aAdapiMsg.getUserMaxSleep()));

		// A reply is sent only for messages that do not reply automatically.
		pSendX3Reply = !aAdapiMsg.hasReplyAuto();
	}


	@Override
	protected void onButtonAbort() throws Exception {
		// Each button sends its own reply code, 0 to 6. The local handler runs only when no reply
		// was sent.
		if (!sendX3Action(BTN_ABORT)) {
			super.onButtonAbort();
		}
	}


	@Override
	protected void onButtonCancel() throws Exception {
		if (!sendX3Action(BTN_CANCEL)) {
			super.onButtonCancel();
		}
	}


	@Override
	protected void onButtonIgnore() throws Exception {
		if (!sendX3Action(BTN_IGNORE)) {
			super.onButtonIgnore();
		}
	}


	@Override
	protected void onButtonNo() throws Exception {
		if (!sendX3Action(BTN_NO)) {
			super.onButtonNo();
		}
	}


	@Override
	protected void onButtonYes() throws Exception {
		if (!sendX3Action(BTN_YES)) {
			super.onButtonYes();
		}
	}


	@Override
	protected void onButtonOk() throws Exception {
		if (!sendX3Action(BTN_OK)) {
			super.onButtonOk();
		}
	}


	@Override
	protected void onButtonRetry() throws Exception {
		if (!sendX3Action(BTN_RETRY)) {
			super.onButtonRetry();
		}
	}


	/**
	 * Notifies the X3 server of the user's choice.
	 * 
	 * @param aReply The user choice
	 * @return If true, the message box was sent by the X3 server : builds and sends to the X3 server the action.
	 * If false, the user choice is processed 
	 */
	protected boolean sendX3Action(int aReply) throws Exception {
		// Both conditions are needed: a reply is expected and the X3 client is open. Otherwise the
		// choice is handled locally.
		if (pSendX3Reply && getCtx().getX3Manager().adxCliIsOpen()) {
			//-- Sets up & sends the events to the X3 server
			getCtx().getEventsMgr().pushX3SendActionEvent(CTermX3ActionMsgbox.getActMsgboxReply(aReply));

			return true;

		} else {
			return false;
		}
	}


}
