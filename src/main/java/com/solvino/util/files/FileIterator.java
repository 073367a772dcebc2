package com.solvino.util.files;

import com.solvino.util.ArrayIterator;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;

/** Iterates over the machine's drives (roots) or over the files of a folder, by name. */
public class FileIterator {

	public static Iterator iterator() {
		return ArrayIterator.iterator(File.listRoots());
	}

	public static Iterator iterator(String folder) {
		// listFiles gives null for a missing folder or a file, which yields an empty iterator.
		// Sorting is by path name.
		File[] files = new File(folder).listFiles();
		if (files != null) Arrays.sort(files);
		return ArrayIterator.iterator(files);
	}
}
