/*
 * Adapts ITraverser callbacks to a single process method and keeps the first exception it throws.
 * After that, process is no longer called, and each later visit returns false if the exception is
 * a CTermLogicalException and true otherwise. Callers must call checkException after the traversal
 * to rethrow it.
 */
package taltalix.x3;

import com.ixvodex.util.ITraverser;

import taltalix.common.CTermException;
import taltalix.common.CTermLogicalException;

public abstract class CTermX3ReplyTraverser implements ITraverser {
	private Exception pExcep = null;

	//--------------------------------------------------------------------------

	public boolean doWhenTraverse(Object aValue, int aIdx, When aWhen) {
		// The When argument is ignored; both callbacks behave the same.
		return doWhenTraverse(aValue, aIdx);
	}

	//--------------------------------------------------------------------------

	public boolean doWhenTraverse(Object aValue, int aIdx) {
		try {
		// Once an exception is stored, later values are not processed, and the same result is
		// returned for each of them.
		if (pExcep != null) return !(pExcep instanceof CTermLogicalException);
		else return process(aValue);
		} catch(Exception aEx) {
			pExcep = aEx;
			return !(pExcep instanceof CTermLogicalException);
		}
	}

	//--------------------------------------------------------------------------

	public void assertNotNull(Object aObj) throws Exception {
		// errPostMsg throws a plain CTermException, so a null value is not recorded as a logical
		// exception.
		if (aObj == null) errPostMsg("NULL OBJECT");
	}

	//--------------------------------------------------------------------------

	public void errPostMsg(String aMsg) throws Exception {
		throw new CTermException(aMsg);
	}

	//--------------------------------------------------------------------------

	public void checkException() throws Exception {
		if (pExcep != null) throw pExcep;
	}

	//--------------------------------------------------------------------------

	public abstract boolean process(Object aValue) throws Exception;

}
