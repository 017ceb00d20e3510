// Replacement of an outside library that cannot be had here: the X3 world (the X3 solutions that can be reached).
package com.ixvodex.x3web.world;

import com.ixvodex.tracecli.ITracer;
import com.ixvodex.util.CXFileUtf8;
import com.ixvodex.util.CXListUtils;
import com.ixvodex.util.CXStringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * The X3 solutions that can be reached, read from the file {@value #FILE_NAME} (UTF-8) of the
 * tools directory: for n = 1, 2, ... until a missing "x3sol.n.solution", the keys
 * "x3sol.n.solution", "x3sol.n.folder", "x3sol.n.host" and "x3sol.n.port".
 */
public class CX3World {

	public static final String FILE_NAME = "x3world.properties";

	private final File pFile;
	private final List<CX3Solution> pSolutions = new ArrayList<CX3Solution>();

	/**
	 * One X3 solution: solution, folder, host and port of its server.
	 */
	public static class CX3Solution {
		private final String pFolder;
		private final String pHost;
		private final int pPort;
		private final String pSolution;

		public CX3Solution(String aSolution, String aFolder, String aHost, int aPort) {
			pSolution = aSolution;
			pFolder = aFolder;
			pHost = aHost;
			pPort = aPort;
		}

		public String getFolder() {
			return pFolder;
		}

		public String getHost() {
			return pHost;
		}

		public int getPort() {
			return pPort;
		}

		public String getSolution() {
			return pSolution;
		}

		/**
		 * @return "solution/folder@host:port".
		 */
		@Override
		public String toString() {
			return pSolution + '/' + pFolder + '@' + pHost + ':' + pPort;
		}
	}

	private CX3World(CXFileUtf8 aFile) throws IOException {
		pFile = aFile;
		Properties wProp = CXListUtils.getPropertiesFromFile(aFile);
		for (int i = 1; wProp.getProperty("x3sol." + i + ".solution") != null; i++) {
			String wKey = "x3sol." + i + '.';
			pSolutions.add(new CX3Solution(wProp.getProperty(wKey + "solution").trim(), wProp.getProperty(wKey + "folder", "").trim(),
					wProp.getProperty(wKey + "host", "").trim(), CXStringUtils.strToInt(wProp.getProperty(wKey + "port"), 0)));
		}
	}

	/**
	 * @param aTracer taken for the callers' sake (they give null and trace {@link #toStringDescr()} themselves).
	 * @param aToolsDirPath the tools directory that holds {@value #FILE_NAME}.
	 * @return the X3 world read from the file.
	 */
	public static CX3World getX3World(ITracer aTracer, String aToolsDirPath) throws IOException {
		return new CX3World(new CXFileUtf8(new File(aToolsDirPath), FILE_NAME));
	}

	/**
	 * @return the solutions, in the order of the file (not modifiable).
	 */
	public List<CX3Solution> getSolutions() {
		return Collections.unmodifiableList(pSolutions);
	}

	public String toStringDescr() {
		return "X3World File=[" + pFile.getAbsolutePath() + "] Solutions=" + pSolutions;
	}
}
