package com.solvino.util.files;

import com.solvino.util.General;

import java.util.Vector;

/**
 * The folders where pages (.powa files) are looked up, in order: PWP_HOME/powa, then the
 * pages shipped inside the server (prefix "classpath:").
 */
public class PowaPath {

	public static final String CLASSPATH = "classpath:powa/";

	public PowaPath() {
	}

	public Vector get() {
		Vector v = new Vector();
		// The order sets priority: PWP_HOME/powa comes before the classpath. A fresh Vector is
		// built on each call from the current PWP_HOME.
		v.add(FileSystemHelper.combine(General.getPwpHome(), "powa"));
		v.add(CLASSPATH);
		return v;
	}
}
