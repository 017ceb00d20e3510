/*
 * Checked exception for a refused reconnection; its message is all it holds.
 */
package taltalix.server;

/**
 * Refusal to reconnect an incoming connection to a pending session; its message is the text for
 * the client.
 */
public class CTermSrvExcepRecnx extends Exception {
	private static final long serialVersionUID = 1L;

	public CTermSrvExcepRecnx(String aMsg) {
		super(aMsg);
	}
}
