/*
 * Entry point that builds the session manager with a new trace client named TermServer and does
 * nothing else.
 */
package taltalix.server;

import com.ixvodex.tracecli.CTraceCli;

/**
 * Mode local : le serveur de terminaux seul, avec les paramètres de la racine programme
 * (propriété x3web.root). Il sert jusqu'à l'arrêt du processus.
 */
public class CTermSrvMain {
	public static void main(String[] aArgs) throws Exception {
		new CTermSrvManager(new CTraceCli("TermServer", false, null, 0));
	}
}
