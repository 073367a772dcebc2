package com.solvino.xml;

import java.util.Iterator;

/**
 * Walks the children already there (marking each tag as seen with checkStatic), then asks
 * hasNextStatic/nextStatic for the rest, which the subclass fetches and adds to its object.
 */
public abstract class StaticCheckerIterator implements Iterator {

	private Iterator base;

	public StaticCheckerIterator(Iterator base) {
		this.base = base;
	}

	protected Iterator getBaseIterator() {
		return base;
	}

	protected void setBaseIterator(Iterator base) {
		this.base = base;
	}

	public boolean hasNext() {
		// The children already there always come first. A null base gives only the fetched ones.
		return (base != null && base.hasNext()) || hasNextStatic();
	}

	public Object next() {
		if (base != null && base.hasNext()) {
			Object o = base.next();
			// Reports each tag already present so the subclass can skip fetching it later. Text
			// and tag-less objects are never reported.
			if (o instanceof XmlObject && ((XmlObject) o).getTag() != null) checkStatic(((XmlObject) o).getTag());
			return o;
		}
		return nextStatic();
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}

	protected abstract boolean hasNextStatic();

	protected abstract Object nextStatic();

	protected abstract void checkStatic(String tag);
}
