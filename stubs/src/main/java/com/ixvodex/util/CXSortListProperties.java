// Replacement of an outside library that cannot be had here: the entries of properties, sorted.
package com.ixvodex.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.Properties;

/**
 * The entries of properties, sorted on their keys or on their values, as text.
 */
public class CXSortListProperties extends ArrayList<Map.Entry<Object, Object>> {

	private static final long serialVersionUID = 1L;

	/**
	 * @param aProp the properties.
	 * @param aOnKeys true: sorted on the keys; false: on the values.
	 * @param aDescending true: in descending order.
	 */
	public CXSortListProperties(Properties aProp, boolean aOnKeys, boolean aDescending) {
		super(aProp.entrySet());
		Comparator<Map.Entry<Object, Object>> wComp = Comparator
				.comparing(wEnt -> String.valueOf(aOnKeys ? wEnt.getKey() : wEnt.getValue()));
		sort(aDescending ? wComp.reversed() : wComp);
	}
}
