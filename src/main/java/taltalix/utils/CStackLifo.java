/*
 * A last in, first out stack kept in an ArrayList whose end is the top.
 */
package taltalix.utils;

import java.util.ArrayList;

/**
 * Last in, first out stack.
 * @param <T> type of the items
 */
public class CStackLifo<T> {

	private final ArrayList<T> pItems = new ArrayList<T>();

	public void push(T aItem) {
		pItems.add(aItem);
	}

	/** @return the last pushed item, removed from the stack; null when the stack is empty */
	public T pop() {
		// Null means empty here, so a pushed null reads back like an empty stack.
		return pItems.isEmpty() ? null : pItems.remove(pItems.size() - 1);
	}

	public int size() {
		return pItems.size();
	}
}
