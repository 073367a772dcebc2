package com.solvino.util;

import java.util.Iterator;
import java.util.LinkedHashMap;

/** An ordered list of fields: the XML tag of each and the number of the field behind it. */
public class Fields {
	/**
	 * Insertion order sets each tag's index. Adding an existing tag replaces its number but keeps
	 * its position.
	 */
	LinkedHashMap map = new LinkedHashMap();

	public Fields add(String tag, int fieldNum) {
		map.put(tag, Integer.valueOf(fieldNum));
		return this;
	}

	public int get(String tag) {
		Integer i = (Integer) map.get(tag);
		// Matches case exactly and throws on an unknown tag, unlike getTagIndex.
		if (i == null) throw new PwpException("no field '" + tag + "'");
		return i.intValue();
	}

	public Iterator getTagIterator() {
		return map.keySet().iterator();
	}

	public Iterator getFieldNumIterator() {
		return map.values().iterator();
	}

	public int size() {
		return map.size();
	}

	public String getTagAt(int j) {
		Iterator i = getTagIterator();
		// Walks from the start. A j beyond the size throws NoSuchElementException.
		for (int k = 0; k < j; k++) i.next();
		return (String) i.next();
	}

	public int getFieldNumAt(int j) {
		return get(getTagAt(j));
	}

	/** -1 when there is no such tag (tags match without regard to case) */
	public int getTagIndex(String tag) {
		int j = 0;
		for (Iterator i = getTagIterator(); i.hasNext(); j++)
			if (((String) i.next()).equalsIgnoreCase(tag)) return j;
		return -1;
	}
}
