/*
 * Sorts sessions numerically by their session number string; a number that does not parse makes
 * compare throw NumberFormatException.
 */
package taltalix.sessions;

import java.util.Comparator;

/**
 * Orders sessions by their number ("2" before "10"), the number each session keeps, so that a
 * session just closed (its context cleared) still sorts.
 */
public class CTermSessComparator<T extends CTermSessTerminal> implements Comparator<T> {

	@Override
	public int compare(T aSess1, T aSess2) {
		return Long.compare(Long.parseLong(aSess1.getSessionNum()), Long.parseLong(aSess2.getSessionNum()));
	}
}
