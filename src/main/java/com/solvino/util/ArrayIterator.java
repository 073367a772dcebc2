package com.solvino.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

public class ArrayIterator {

	/** an iterator over the array; an empty one for null */
	public static Iterator iterator(Object[] a) {
		// A null array gives an empty iterator. The list is a view of the array, so its iterator
		// cannot remove.
		return a == null ? Collections.emptyIterator() : Arrays.asList(a).iterator();
	}
}
