package com.solvino.xml;

import java.util.Iterator;

/**
 * An XmlObject whose children are fetched on demand. Subclasses wrap getContentsIterator(mode)
 * in a StaticCheckerIterator that fetches the children not yet there; STAY_LAZY in a mode
 * means "do not fetch".
 */
public class LazyXmlObject extends XmlObject {

	/**
	 * Lies above the low three bits that add() reads, so it can be or'ed into any add mode without
	 * changing it.
	 */
	public static final int STAY_LAZY = 0x100;

	boolean loadedFully = false;

	public LazyXmlObject() {
	}

	/** fetches every child not yet there */
	public void loadFully() {
		if (loadedFully) return;
		// Walks with mode 0, without STAY_LAZY, so that a subclass fetches every missing child on
		// the way.
		for (Iterator i = getContentsIterator(0); i.hasNext(); ) i.next();
		setLoadedFully(true);
	}

	public boolean isLoadedFully() {
		return loadedFully;
	}

	public void setLoadedFully(boolean b) {
		loadedFully = b;
	}
}
