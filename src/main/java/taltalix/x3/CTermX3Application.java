/*
 * Holds an X3 application as an immutable value of solution, folder, host and port, built from a
 * solution of the X3 world. Solution and folder are upper-cased on the way in. Equality and
 * hashing both go through the address string, compared without regard to case.
 */
package taltalix.x3;

import com.ixvodex.x3web.world.CX3World;

/**
 * An X3 application of the X3 world: a solution and folder of a server (host, port).
 */
public class CTermX3Application {

	private final String pSolution;
	private final String pFolder;
	private final String pHostName;
	private final int pPort;

	public CTermX3Application(CX3World.CX3Solution aSolution) {
		// Upper-cased so that ids built from these fields, such as the cache keys of descriptions,
		// never differ by case.
		pSolution = aSolution.getSolution().toUpperCase();
		pFolder = aSolution.getFolder().toUpperCase();
		pHostName = aSolution.getHost();
		pPort = aSolution.getPort();
	}

	public String getX3SolutionId() {
		return pSolution;
	}

	public String getX3FolderId() {
		return pFolder;
	}

	public String getHostName() {
		return pHostName;
	}

	public int getPortNum() {
		return pPort;
	}

	/**
	 * @return "solution/folder@host:port"
	 */
	public String getAddress() {
		return pSolution + '/' + pFolder + '@' + pHostName + ':' + pPort;
	}

	/**
	 * @return the id the X3 client knows the application by: "solution.folder"
	 */
	public String getAdapiApplicationId() {
		return pSolution + '.' + pFolder;
	}

	/**
	 * Applications of the same solution, folder, host and port are the same.
	 */
	@Override
	public boolean equals(Object aObj) {
		return aObj instanceof CTermX3Application && getAddress().equalsIgnoreCase(((CTermX3Application) aObj).getAddress());
	}

	@Override
	public int hashCode() {
		// Upper-casing keeps the hash in line with equalsIgnoreCase: SOL1/DEMO@Host:17000 and
		// SOL1/DEMO@HOST:17000 are equal and hash alike.
		return getAddress().toUpperCase().hashCode();
	}

	@Override
	public String toString() {
		return getAddress();
	}
}
