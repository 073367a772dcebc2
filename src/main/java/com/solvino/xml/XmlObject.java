package com.solvino.xml;

import com.solvino.util.PwpException;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An XML element: a tag, attributes in order, and contents (text, child elements and,
 * in session variables, Java objects). An object without a tag prints only its contents,
 * and adding it adds its contents.
 * Tags are matched without regard to case.
 *
 * The mode of add(x, mode): 0 puts x first; 1, 2 and 3 append; 4 replaces the first child
 * with x's tag (appending when there is none). LazyXmlObject.STAY_LAZY may be or'ed in.
 */
public class XmlObject implements Cloneable {

	protected String tag;
	protected Vector attributes = new Vector();	// of String[2]
	protected Vector contents = new Vector();

	public XmlObject() {
	}

	/** body: null, a String, a number, an XmlObject, an exception, or any object to hold */
	public XmlObject(String tag, Object body) {
		this.tag = tag;
		add(body);
	}

	public XmlObject(Reader in) {
		parse(in, this);
	}

	public static XmlObject fromString(String s) {
		return new XmlObject(new StringReader(s));
	}

	// ---- tag and attributes

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getAttribute(String name) {
		for (Iterator i = attributes.iterator(); i.hasNext(); ) {
			String[] a = (String[]) i.next();
			// Attribute names match case-sensitively, unlike tags, and the first match wins.
			if (a[0].equals(name)) return a[1];
		}
		return null;
	}

	public void setAttribute(String name, String value) {
		for (Iterator i = attributes.iterator(); i.hasNext(); ) {
			String[] a = (String[]) i.next();
			if (a[0].equals(name)) {
				a[1] = value;
				return;
			}
		}
		attributes.add(new String[] { name, value });
	}

	public Iterator getAttributeNames() {
		ArrayList names = new ArrayList();
		for (Iterator i = attributes.iterator(); i.hasNext(); ) names.add(((String[]) i.next())[0]);
		return names.iterator();
	}

	/**
	 * The same as setAttribute, so a name is never held twice.
	 */
	public void addAttribute(String name, String value) {
		setAttribute(name, value);
	}

	// ---- adding and setting contents

	/** appends x and returns it */
	public Object add(Object x) {
		return add(x, 1);
	}

	public Object add(Object x, int mode) {
		if (x == null) return null;
		// A tag-less object is never held itself. Its contents are added with the same mode, and x
		// is still returned.
		if (x instanceof XmlObject && ((XmlObject) x).getTag() == null) {	// a tag-less object gives its contents
			add(((XmlObject) x).getContentsIterator(mode), mode);
			return x;
		}
		if (x instanceof Iterator) {
			ArrayList all = new ArrayList();
			for (Iterator i = (Iterator) x; i.hasNext(); ) all.add(i.next());
			// Mode 0 puts each item in front, so the list is reversed first. For [a, b], b goes
			// in, then a in front of it, giving a, b.
			if ((mode & 7) == 0) Collections.reverse(all);	// each goes first: keep their order
			for (Iterator i = all.iterator(); i.hasNext(); ) add(i.next(), mode);
			return x;
		}
		// Numbers and Booleans are held as text. A Throwable is held as its message, or as its
		// toString when the message is null.
		if (x instanceof Number || x instanceof Boolean) x = x.toString();
		else if (x instanceof Throwable) x = String.valueOf(((Throwable) x).getMessage() == null ? x : ((Throwable) x).getMessage());
		// Any mode with bit 4 (4 to 7) replaces the first child whose tag matches, ignoring case.
		// The tag is never null here, because tag-less objects returned above.
		if ((mode & 4) != 0 && x instanceof XmlObject) {
			String t = ((XmlObject) x).getTag();
			for (int i = 0; i < contents.size(); i++) {
				Object o = contents.get(i);
				if (o instanceof XmlObject && sameTag(t, ((XmlObject) o).getTag())) {
					contents.set(i, x);
					return x;
				}
			}
			contents.add(x);
		} else if ((mode & 7) == 0) {
			contents.insertElementAt(x, 0);
		} else {
			contents.add(x);
		}
		return x;
	}

	public void clearContents() {
		contents = new Vector();
	}

	/** replaces the contents with body (as in the constructor); a tag-less object gives its contents */
	public void setContents(Object body) {
		clearContents();
		// A Vector is added element by element, not held as one object.
		add(body instanceof Vector ? ((Vector) body).iterator() : body);
	}

	public void setContents(Iterator i, int mode) {
		clearContents();
		add(i, mode);
	}

	/** takes over tag, attributes and contents of x; returns this */
	public XmlObject setAllFromXmlObject(XmlObject x) {
		tag = x.tag;
		attributes = new Vector();
		// The attribute pairs are copied because setAttribute changes a pair in place. The
		// contents are a shallow copy, so the children are shared with x.
		for (Iterator i = x.attributes.iterator(); i.hasNext(); ) attributes.add(((String[]) i.next()).clone());
		contents = new Vector(x.contents);
		return this;
	}

	public boolean hasContents() {
		// STAY_LAZY, so asking never starts a fetch.
		return getContentsIterator(LazyXmlObject.STAY_LAZY).hasNext();
	}

	// ---- walking the contents

	/** all contents (text and children); lazy subclasses fetch what is missing unless mode has STAY_LAZY */
	public Iterator getContentsIterator(int mode) {
		// The iterator runs over a copy, so callers may add or remove contents while walking.
		return new ArrayList(contents).iterator();
	}

	public Iterator getContentsIterator() {
		return getContentsIterator(0);
	}

	/** the child elements only */
	public Iterator getChildrenIterator(int mode) {
		ArrayList children = new ArrayList();
		for (Iterator i = getContentsIterator(mode); i.hasNext(); ) {
			Object o = i.next();
			if (o instanceof XmlObject) children.add(o);
		}
		return children.iterator();
	}

	public Iterator getChildrenIterator() {
		return getChildrenIterator(0);
	}

	/** all contents, text included */
	public Enumeration getChildrenEnumeration() {
		ArrayList all = new ArrayList();
		for (Iterator i = getContentsIterator(); i.hasNext(); ) all.add(i.next());
		return Collections.enumeration(all);
	}

	static boolean sameTag(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	/** the child at a path of tags ("a/b"); null when there is none */
	public XmlObject getChild(String path) {
		return getChild(path, 0);
	}

	public XmlObject getChild(String path, int mode) {
		if (path == null) return null;
		XmlObject x = this;
		// Empty steps are skipped, so "/a//b/" is the same as "a/b". A null path gives null, and
		// "" gives this object.
		String[] steps = path.split("/");
		for (int s = 0; s < steps.length; s++) {
			String step = steps[s];
			if (step.length() == 0) continue;
			XmlObject found = null;
			// Takes the first matching child at each step with no backtracking. When the first "a"
			// has no "b", a later "a" is not tried.
			for (Iterator i = x.getContentsIterator(mode); found == null && i.hasNext(); ) {
				Object c = i.next();
				if (c instanceof XmlObject && sameTag(step, ((XmlObject) c).getTag())) found = (XmlObject) c;
			}
			if (found == null) return null;
			x = found;
		}
		return x;
	}

	public int countChildren() {
		int n = 0;
		for (Iterator i = getChildrenIterator(); i.hasNext(); i.next()) n++;
		return n;
	}

	/** the n-th child element (from 0); null past the end */
	public XmlObject getChild(int n) {
		Iterator i = getChildrenIterator();
		// Counts elements only, skipping text. A negative n gives null.
		for (int k = 0; i.hasNext(); k++) {
			Object o = i.next();
			if (k == n) return (XmlObject) o;
		}
		return null;
	}

	public String getChildText(String path) {
		XmlObject x = getChild(path);
		return x == null ? null : x.getText();
	}

	public String getText(String path) {
		return getChildText(path);
	}

	public void removeChild(String tag) {
		removeChildXmlObject(tag, 0);
	}

	public void removeChildXmlObject(String tag, int mode) {
		// Looks only at children already held, without fetching, and removes the first match only.
		for (int i = 0; i < contents.size(); i++) {
			Object o = contents.get(i);
			if (o instanceof XmlObject && sameTag(tag, ((XmlObject) o).getTag())) {
				contents.remove(i);
				return;
			}
		}
	}

	// ---- text

	/** the text directly inside this element */
	public String getText() {
		StringBuffer sb = new StringBuffer();
		for (Iterator i = getContentsIterator(); i.hasNext(); ) {
			Object o = i.next();
			if (o == null) continue;
			// Text and held objects are joined by their toString. Child elements are skipped.
			if (!(o instanceof XmlObject)) sb.append(o);
		}
		return sb.toString();
	}

	/** all the text inside this element and its children */
	public String getAllText() {
		StringBuffer sb = new StringBuffer();
		for (Iterator i = getContentsIterator(); i.hasNext(); ) {
			Object o = i.next();
			if (o == null) continue;
			sb.append(o instanceof XmlObject ? ((XmlObject) o).getAllText() : String.valueOf(o));
		}
		return sb.toString();
	}

	/** the contents as XML, without this element's own tag */
	public String getContentsString() {
		StringBuffer sb = new StringBuffer();
		for (Iterator i = getContentsIterator(); i.hasNext(); ) {
			Object o = i.next();
			if (o == null) continue;
			sb.append(o instanceof XmlObject ? o.toString() : escape(String.valueOf(o), false));
		}
		return sb.toString();
	}

	// ---- printing

	public String toString() {
		return print(-1, 0);
	}

	public String toFormattedString() {
		return print(2, 0);
	}

	public String toStrictFormattedString(int indent) {
		return print(indent, 0);
	}

	public void toWriterAsXml(Writer w) throws IOException {
		w.write(toString());
		w.flush();
	}

	/** indent -1 prints on one line */
	String print(int indent, int depth) {
		StringBuffer sb = new StringBuffer();
		// The pad is a line break plus indent*depth spaces, e.g. indent 2 at depth 3 gives "\n"
		// and 6 spaces. With indent -1 it is empty.
		String pad = indent < 0 ? "" : "\n";
		for (int i = 0; i < indent * depth; i++) pad += " ";
		if (tag != null) {
			// The outermost element gets no leading line break.
			sb.append(depth > 0 ? pad : "").append('<').append(tag);
			for (Iterator i = attributes.iterator(); i.hasNext(); ) {
				String[] a = (String[]) i.next();
				sb.append(' ').append(a[0]).append("=\"").append(escape(a[1], true)).append('"');
			}
		}
		StringBuffer inner = new StringBuffer();
		boolean elements = false;
		for (Iterator i = getContentsIterator(); i.hasNext(); ) {
			Object o = i.next();
			if (o == null) continue;
			if (o instanceof XmlObject) {
				elements = true;
				// A tag-less object adds no level, so its children print at its own depth.
				inner.append(((XmlObject) o).print(indent, tag == null ? depth : depth + 1));
			} else {
				inner.append(escape(String.valueOf(o), false));
			}
		}
		if (tag == null) return inner.toString();
		// Contents that print as nothing, such as "", also give "<t/>".
		if (inner.length() == 0) return sb.append("/>").toString();
		sb.append('>').append(inner);
		// The closing tag goes on its own line only after child elements. Text-only elements stay
		// on one line.
		if (elements) sb.append(pad);
		return sb.append("</").append(tag).append('>').toString();
	}

	/**
	 * '"' is escaped only inside attributes, which are always quoted with '"'. Null gives "".
	 */
	static String escape(String s, boolean attribute) {
		if (s == null) return "";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '&') sb.append("&amp;");
			else if (c == '<') sb.append("&lt;");
			else if (c == '>') sb.append("&gt;");
			else if (c == '"' && attribute) sb.append("&quot;");
			else sb.append(c);
		}
		return sb.toString();
	}

	// ---- copying

	public Object clone() {
		// The copy is always a plain XmlObject, even for a subclass. Unfetched lazy children are
		// not fetched. Elements are copied deeply, text and held objects are shared, and nulls are
		// dropped.
		XmlObject copy = new XmlObject();
		copy.tag = tag;
		for (Iterator i = attributes.iterator(); i.hasNext(); ) copy.attributes.add(((String[]) i.next()).clone());
		for (Iterator i = getContentsIterator(LazyXmlObject.STAY_LAZY); i.hasNext(); ) {
			Object o = i.next();
			if (o == null) continue;
			copy.contents.add(o instanceof XmlObject ? ((XmlObject) o).clone() : o);
		}
		return copy;
	}

	// ---- parsing

	static void parse(Reader in, final XmlObject root) {
		try {
			SAXParserFactory f = SAXParserFactory.newInstance();
			f.newSAXParser().parse(new InputSource(in), new DefaultHandler() {
				Vector stack = new Vector();
				StringBuffer text = new StringBuffer();

				// Runs at each start and end tag, so "<a>x<b/>y</a>" gives a the contents "x", b
				// and "y".
				void flushText() {
					// Whitespace-only runs are dropped and other text is kept untrimmed. Text
					// outside the outermost element is dropped.
					if (!stack.isEmpty() && text.toString().trim().length() > 0)
						((XmlObject) stack.lastElement()).contents.add(text.toString());
					text.setLength(0);
				}

				public void startElement(String uri, String local, String qName, Attributes atts) {
					flushText();
					// The outermost element fills the given root itself, not a new object.
					XmlObject x = stack.isEmpty() ? root : new XmlObject();
					x.tag = qName;
					for (int i = 0; i < atts.getLength(); i++) x.setAttribute(atts.getQName(i), atts.getValue(i));
					if (!stack.isEmpty()) ((XmlObject) stack.lastElement()).contents.add(x);
					stack.add(x);
				}

				public void endElement(String uri, String local, String qName) {
					flushText();
					stack.remove(stack.size() - 1);
				}

				public void characters(char[] ch, int start, int length) {
					text.append(ch, start, length);
				}
			});
		} catch (Exception e) {
			// Any parser or read error comes out as a PwpException.
			throw new PwpException(e, "cannot parse XML");
		}
	}
}
