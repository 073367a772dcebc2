/*
 * Writes timestamped lines to standard error, each with a kind prefix. message(level, ...) prints
 * only when the level is at or below messageLevel. Warnings, errors and trace lines always print,
 * and trace lines show the milliseconds since class load or the last resetTrace.
 */
package com.solvino.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The server's log: messages, warnings, errors and trace lines on standard error.
 * The level (system property pwp.messageLevel, default 50) filters message(level, ...).
 */
public class Message {

	/**
	 * A missing or non-numeric property gives 50, so message(s) prints by default, while level 60
	 * does not.
	 */
	static int messageLevel = Integer.getInteger("pwp.messageLevel", 50).intValue();
	static long traceStart = System.currentTimeMillis();

	public static int getMessageLevel() {
		return messageLevel;
	}

	public static synchronized void messageNoLine(String s) {
		System.err.print(s);
		System.err.flush();
	}

	public static void message(String s) {
		message(50, s);
	}

	public static void message(int level, String s) {
		if (level <= messageLevel) print("", s);
	}

	public static void logWarning(String s) {
		print("WARNING: ", s);
	}

	public static void logError(Throwable e, String s) {
		print("ERROR: ", s + (e == null ? "" : " (" + e + ")"));
	}

	public static void error(String s) {
		print("ERROR: ", s);
	}

	public static void error(Throwable e, String s) {
		logError(e, s);
	}

	public static void resetTrace(String s) {
		traceStart = System.currentTimeMillis();
		trace(s);
	}

	public static void trace(String s) {
		print("[" + (System.currentTimeMillis() - traceStart) + "ms] ", s);
	}

	/**
	 * Static synchronized, sharing the class lock with messageNoLine, so lines from different
	 * threads do not interleave.
	 */
	static synchronized void print(String kind, String s) {
		System.err.println(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + kind + s);
	}
}
