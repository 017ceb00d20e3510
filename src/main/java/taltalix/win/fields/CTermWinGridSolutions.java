/*
 * Lists the configured X3 applications as table rows, loaded once when the grid is built. The same
 * list then maps between one-based table lines and application objects in both directions, so that
 * a selected line can be turned into an application and back.
 */
package taltalix.win.fields;

import taltalix.win.windows.CTermWinBlockTab;
import taltalix.x3.CTermX3Application;
import taltalix.x3.CTermX3ApplicationList;

/**
 * The X3 applications as table rows: solution, folder and server (host:port), line N (from 1)
 * being the application N of the list.
 */
public class CTermWinGridSolutions extends CTermWinGrid {

	private static final int COL_SOLUTION = 0;
	private static final int COL_FOLDER = 1;
	private static final int COL_SERVER = 2;

	private CTermX3ApplicationList pApps = null;

	public CTermWinGridSolutions(CTermWinBlockTab aBlock) throws Exception {
		super(aBlock);
		if (traceOn()) traceBeginStep("Load X3 applications");
		// The list is kept in pApps. The row order built below must match it for the line lookups
		// to hold.
		pApps = CTermX3ApplicationList.getX3ApplicationList(getCtx());
		for (int i = 0; i < pApps.size(); i++) {
			CTermX3Application wApp = pApps.get(i);
			CTermWinGridRow wRow = appendRow();
			// Rows take the zero-based list index i, while the lookups below use one-based lines.
			// Application i therefore shows on line i + 1.
			wRow.createLocalField(i, COL_SOLUTION, wApp.getX3SolutionId());
			wRow.createLocalField(i, COL_FOLDER, wApp.getX3FolderId());
			wRow.createLocalField(i, COL_SERVER, wApp.getHostName() + ":" + wApp.getPortNum());
		}
		if (traceOn()) traceEndStep();
	}

	/**
	 * @return the application of the line (from 1), null when the line has none
	 */
	public CTermX3Application getX3Application(int aLine) {
		return (aLine >= 1 && aLine <= pApps.size()) ? pApps.get(aLine - 1) : null;
	}

	/**
	 * @return the line (from 1) of the application, 1 when it is not in the list
	 */
	public int getX3ApplicationLine(CTermX3Application aApp) {
		int wIdx = pApps.indexOf(aApp);
		return wIdx == -1 ? 1 : wIdx + 1;
	}
}
