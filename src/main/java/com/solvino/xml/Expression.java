package com.solvino.xml;

import com.solvino.server.Session;

/**
 * The page language's small expressions: "$name/path" is the text of a session variable,
 * anything else is itself; a test compares two of them with "=".
 */
public class Expression {

	public static Object evaluate(String expression, Session s, int mode) {
		if (expression == null) return null;
		String e = expression.trim();
		if (e.startsWith("$")) return s == null ? null : s.getVariable(e.substring(1));	// null when missing
		return e;
	}

	/**
	 * Splits at the first '=' only, so "a=b=c" compares "a" with "b=c". A variable missing on both
	 * sides counts as equal.
	 */
	public static boolean test(String expression, Session s, int mode) {
		int eq = expression.indexOf('=');
		if (eq >= 0) {
			Object left = evaluate(expression.substring(0, eq), s, mode);
			Object right = evaluate(expression.substring(eq + 1), s, mode);
			return left == null ? right == null : left.equals(right);
		}
		// Without '=', only "true", "yes" (in any case) or "1" are true, after trimming.
		return booleanValue((String) evaluate(expression, s, mode), mode);
	}

	public static boolean booleanValue(String text, int mode) {
		if (text == null) return false;
		String t = text.trim();
		return t.equalsIgnoreCase("true") || t.equalsIgnoreCase("yes") || t.equals("1");
	}
}
