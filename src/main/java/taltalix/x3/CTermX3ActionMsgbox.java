/*
 * Marks an action as a message box reply: getActMsgboxReply wraps the reply code in datas with a
 * null tracer and sends it under the next-field id, and isMsgBoxReply reports true.
 */
package taltalix.x3;

import com.ixvodex.tracecli.CTracerNull;
import com.ixvodex.x3.comm.protocol.CStructIstDatas;

/**
 * Act la fenetre contextuelle
 **/
public class CTermX3ActionMsgbox extends CTermX3Action {
	private static final long serialVersionUID = -3327298480430142468L;


	public CTermX3ActionMsgbox(int aId, CStructIstDatas aIstDatas) {
		// Principal constructeur car Utilisation d'un CStructIstDatas
		super(aId, aIstDatas);
	}

	@Override
	public boolean isMsgBoxReply() {
		return true;
	}

	public static CTermX3Action getActMsgboxReply(int aReply) {
		CStructIstDatas wIstDatas = new CStructIstDatas(CTracerNull.getInstance(), 46, aReply, 160067);
		return new CTermX3ActionMsgbox(X3ACT_FIELD_NEXT, wIstDatas);

	}

}
