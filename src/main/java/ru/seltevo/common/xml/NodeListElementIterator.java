package ru.seltevo.common.xml;

import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Итератор <code>Element</code> по <code>NodeList</code>
 * 
 */
public class NodeListElementIterator implements Iterator<Element> {

	protected final NodeList list;

	protected final int length;

	protected Element next;

	protected int index;

	public NodeListElementIterator(NodeList list) {
		this.list = list;
		// A null list is treated as empty.
		this.length = list != null ? list.getLength() : 0;
		this.index = 0;
		this.next = null;		
	}

	/**
	 * hasNext does the advancing: it skips non-element nodes and consumes the element it finds, so
	 * call it exactly once before each next.
	 */
	@Override
	public boolean hasNext() {
		Node next = null;
		while (index < length && (next = list.item(index++)) != null && next.getNodeType() != Node.ELEMENT_NODE)
			next = null;
		if (next != null) {
			this.next = (Element)next;
			return true;
		}
		this.next = null;
		return false;
	}

	@Override
	public Element next() {
		return this.next;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

}
