package taltalix.sessions;

import java.util.Comparator;

import taltalix.common.CTermObject;

/**
 * Orders sessions by their number ("2" before "10").
 */
public class CTermSessComparator<T extends CTermObject> implements Comparator<T> {

	@Override
	public int compare(T aSess1, T aSess2) {
		return Long.compare(Long.parseLong(aSess1.getSessionId()), Long.parseLong(aSess2.getSessionId()));
	}
}
