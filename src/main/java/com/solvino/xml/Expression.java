package com.solvino.xml;

import com.solvino.server.Session;

import java.util.Objects;

/**
 * The page language's small expressions: "$name/path" is the text of a session variable,
 * anything else is itself; a test compares two of them with "=" or "!=".
 */
public class Expression {

	public static Object evaluate(String expression, Session s, int mode) {
		if (expression == null) return null;
		String e = expression.trim();
		if (e.startsWith("$")) return s == null ? null : s.getVariable(e.substring(1));	// null when missing
		return e;
	}

	public static boolean test(String expression, Session s, int mode) {
		int ne = expression.indexOf("!=");
		if (ne >= 0)
			return !Objects.equals(evaluate(expression.substring(0, ne), s, mode), evaluate(expression.substring(ne + 2), s, mode));
		int eq = expression.indexOf('=');
		if (eq >= 0)
			return Objects.equals(evaluate(expression.substring(0, eq), s, mode), evaluate(expression.substring(eq + 1), s, mode));
		return booleanValue((String) evaluate(expression, s, mode), mode);
	}

	public static boolean booleanValue(String text, int mode) {
		if (text == null) return false;
		String t = text.trim();
		return t.equalsIgnoreCase("true") || t.equalsIgnoreCase("yes") || t.equals("1");
	}
}
