package com.solvino.xml;

import java.util.Hashtable;
import java.util.Iterator;

public class XmlUtils {

	/** a copy of x whose text has an empty eol element in place of each line break */
	public static XmlObject createXmlObjectWithEol(XmlObject x) {
		XmlObject result = new XmlObject();
		// Takes the tag and attributes, then drops the copied contents so they can be rebuilt
		// below.
		result.setAllFromXmlObject(x);
		result.clearContents();
		for (Iterator i = x.getContentsIterator(); i.hasNext(); ) {
			Object o = i.next();
			if (o instanceof XmlObject || o == null) {
				result.add(o);
				continue;
			}
			// -1 keeps trailing empty pieces, so "a\n" gives "a" and then an eol. "\r\n" counts as
			// one break.
			String[] lines = String.valueOf(o).split("\r\n|\r|\n", -1);
			for (int k = 0; k < lines.length; k++) {
				if (k > 0) result.add(new XmlObject("eol", null));
				if (lines[k].length() > 0) result.add(lines[k]);
			}
		}
		return result;
	}

	/** the children of x that have an id, by id (added to table, or a new one) */
	public static Hashtable buildObjectIdTable(XmlObject x, Hashtable table) {
		if (table == null) table = new Hashtable();
		// Direct children only and without fetching. A later child with the same id replaces an
		// earlier one.
		for (Iterator i = x.getContentsIterator(LazyXmlObject.STAY_LAZY); i.hasNext(); ) {
			Object o = i.next();
			if (o instanceof XmlObject && ((XmlObject) o).getAttribute("id") != null)
				table.put(((XmlObject) o).getAttribute("id"), o);
		}
		return table;
	}

	/** a name made of letters, digits, '-' and '_' from text, at most max characters */
	public static String makeTag(String text, int max, boolean lowerCase) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; text != null && i < text.length() && sb.length() < max; i++) {
			char c = text.charAt(i);
			if (Character.isLetterOrDigit(c) || c == '-' || c == '_') sb.append(c);
			else if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '_') sb.append('_');
		}
		String tag = sb.toString();
		// "3 Pigs!" gives "3_Pigs_" and then "x3_Pigs_". An empty result becomes "x".
		if (tag.length() == 0 || !Character.isLetter(tag.charAt(0))) tag = "x" + tag;
		// The "x" added above can push the name past max, so it is cut again.
		if (tag.length() > max) tag = tag.substring(0, max);
		return lowerCase ? tag.toLowerCase() : tag;
	}
}
