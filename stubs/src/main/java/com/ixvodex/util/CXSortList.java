// Replacement of an outside library that cannot be had here: a list kept sorted.
package com.ixvodex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A list whose {@link #add(Object)} keeps the elements sorted by the comparator; equal elements
 * keep their order of addition.
 */
public class CXSortList<T> extends ArrayList<T> {

	private static final long serialVersionUID = 1L;

	private final Comparator<? super T> pComparator;

	public CXSortList(Comparator<? super T> aComparator) {
		pComparator = aComparator;
	}

	@Override
	public boolean add(T aElmt) {
		int wIdx = Collections.binarySearch(this, aElmt, pComparator);
		if (wIdx < 0) {
			wIdx = -wIdx - 1;
		}
		// After the last equal element.
		while (wIdx < size() && pComparator.compare(get(wIdx), aElmt) == 0) wIdx++;
		add(wIdx, aElmt);
		return true;
	}
}
