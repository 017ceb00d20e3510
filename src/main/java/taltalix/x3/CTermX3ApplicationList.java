/*
 * Builds a new list on each call from the solutions of the session manager's X3 world, in the
 * world's order, and looks an application up by its four keys.
 */
package taltalix.x3;

import com.ixvodex.x3web.world.CX3World;

import java.util.ArrayList;

import taltalix.common.CTermContext;

/**
 * The X3 applications of the X3 world, in its order.
 */
public class CTermX3ApplicationList extends ArrayList<CTermX3Application> {
	private static final long serialVersionUID = 1L;

	public static CTermX3ApplicationList getX3ApplicationList(CTermContext aCtx) {
		CTermX3ApplicationList wList = new CTermX3ApplicationList();
		for (CX3World.CX3Solution wSol : aCtx.getSessionsManager().getX3World().getSolutions()) {
			wList.add(new CTermX3Application(wSol));
		}
		return wList;
	}

	/**
	 * @return the application of this solution, folder (case ignored), host and port, null if none
	 */
	public CTermX3Application getX3App(String aSolution, String aFolder, String aHost, int aPort) {
		for (CTermX3Application wApp : this) {
			// Case is ignored for solution, folder and host, but the port must match exactly; the
			// first match in list order is returned.
			if (wApp.getX3SolutionId().equalsIgnoreCase(aSolution) && wApp.getX3FolderId().equalsIgnoreCase(aFolder)
					&& wApp.getHostName().equalsIgnoreCase(aHost) && wApp.getPortNum() == aPort)
				return wApp;
		}
		return null;
	}
}
