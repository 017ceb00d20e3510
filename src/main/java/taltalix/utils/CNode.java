/*
 * Links owner objects into a tree through parent, first and last child, and sibling pointers, so
 * appending at the end and unlinking any node take constant time. appendChild and removeChild both
 * go through detach, which keeps the parent's first and last child pointers consistent, so a node
 * has at most one parent at a time.
 */
package taltalix.utils;

/**
 * Node of a tree, owned by an object: the tree of the owners is held by their nodes.
 * Children are kept as a doubly linked list of siblings.
 */
public class CNode {

	private final Object pOwner;
	private CNode pParent = null;
	private CNode pFirstChild = null;
	private CNode pLastChild = null;
	private CNode pPrevious = null;
	private CNode pNext = null;

	/**
	 * @param aOwner the object this node stands for in the tree
	 */
	public CNode(Object aOwner) {
		pOwner = aOwner;
	}

	public Object getOwnerObject() {
		return pOwner;
	}

	public CNode getParentNode() {
		return pParent;
	}

	public CNode getFirstChild() {
		return pFirstChild;
	}

	public CNode getPreviousSibling() {
		return pPrevious;
	}

	public CNode getNextSibling() {
		return pNext;
	}

	/** @return true when the node has no parent */
	public boolean isRoot() {
		return pParent == null;
	}

	/**
	 * Appends a child as the last one, after detaching it from its former parent.
	 * @return the child
	 */
	public CNode appendChild(CNode aChild) {
		// Detaching first keeps the node in a single sibling list; appending a node to its own
		// parent moves it to the end.
		aChild.detach();
		aChild.pParent = this;
		aChild.pPrevious = pLastChild;
		if (pLastChild == null) pFirstChild = aChild;
		else pLastChild.pNext = aChild;
		pLastChild = aChild;
		return aChild;
	}

	/**
	 * Removes a child of this node; a node that is not a child is left as it is.
	 * @return the child
	 */
	public CNode removeChild(CNode aChild) {
		if (aChild.pParent == this) aChild.detach();
		return aChild;
	}

	/** Takes the node (and its subtree) out of its parent. */
	public void detach() {
		if (pParent != null) {
			// A first child passes the parent's first pointer to its next sibling, and a last
			// child passes the last pointer to its previous one; an only child clears both.
			if (pPrevious == null) pParent.pFirstChild = pNext;
			else pPrevious.pNext = pNext;
			if (pNext == null) pParent.pLastChild = pPrevious;
			else pNext.pPrevious = pPrevious;
		}
		// The node's own children are left attached, so its whole subtree moves with it.
		pParent = null;
		pPrevious = null;
		pNext = null;
	}
}
