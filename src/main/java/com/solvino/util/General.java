package com.solvino.util;

import java.io.File;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

/** Small helpers shared by the whole server. */
public class General {

	static Random random = new Random();

	/** PWP_HOME (system property, else environment, else the working folder), ending in a separator */
	public static String getPwpHome() {
		// The system property wins over the environment variable.
		String home = System.getProperty("PWP_HOME", System.getenv("PWP_HOME"));
		// An unset or empty value means the working folder.
		if (home == null || home.length() == 0) home = new File("").getAbsolutePath();
		return home.endsWith(File.separator) ? home : home + File.separator;
	}

	public static String makeDateString() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** "1h 2m 3s" style duration */
	public static String makeTimeString(long ms) {
		// 3723000 ms gives "1h 2m 3s"; 59000 gives "59s". The milliseconds below a second are
		// dropped.
		long s = ms / 1000;
		String r = (s % 60) + "s";
		if (s >= 60) r = ((s / 60) % 60) + "m " + r;
		if (s >= 3600) r = (s / 3600) + "h " + r;
		return r;
	}

	/** the characters of s as hexadecimal, two digits each */
	public static String makeHexString(String s) {
		StringBuffer sb = new StringBuffer();
		// Only the low 8 bits of each character are used. Null gives "".
		for (int i = 0; s != null && i < s.length(); i++) sb.append(toZeroedString(Integer.toHexString(s.charAt(i) & 0xff), 2));
		return sb.toString();
	}

	public static String makeRandomId(int length) {
		String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
		StringBuffer sb = new StringBuffer();
		// Each character comes from a-z and 0-9. A length of 0 gives "".
		for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
		return sb.toString();
	}

	public static String toZeroedString(int i, int digits) {
		return toZeroedString(String.valueOf(i), digits);
	}

	static String toZeroedString(String s, int digits) {
		while (s.length() < digits) s = "0" + s;
		return s;
	}

	/** sleeps; an interrupt (server shut down) becomes a PwpInterruptedException */
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Catching InterruptedException clears the thread's interrupt flag, so the flag is
			// lost and the wrapper is the only sign left of the interrupt.
			throw new PwpInterruptedException(e);
		}
	}

	/** a long-running relay must see the exchange's new address when it moves */
	public static void turnOffDnsCaching() {
		Security.setProperty("networkaddress.cache.ttl", "0");
		// A TTL of 0 turns off caching of failed lookups too.
		Security.setProperty("networkaddress.cache.negative.ttl", "0");
	}

	public static Enumeration makeReverseEnumeration(Enumeration e) {
		Vector v = new Vector();
		while (e.hasMoreElements()) v.insertElementAt(e.nextElement(), 0);
		return v.elements();
	}

	public static class EnumerationIterator implements Iterator {
		Enumeration e;

		public EnumerationIterator(Enumeration e) {
			this.e = e;
		}

		public boolean hasNext() {
			return e.hasMoreElements();
		}

		public Object next() {
			return e.nextElement();
		}
	}
}
