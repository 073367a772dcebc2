package com.solvino.server;

import com.solvino.util.Message;
import com.solvino.util.PwpException;
import com.solvino.xml.Expression;
import com.solvino.xml.XmlObject;

import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

/**
 * Runs a page (.powa): XML whose elements are copied to the answer, except
 *   <call class="C" method="m"> or <call object="variable" method="m"> with <arg> children:
 *       calls a public method (static for class), Session parameters getting this session,
 *       the others the args in order, converted by type; its result takes the call's place;
 *   <set name="path" [scope="session"]>contents</set>: sets a variable to the contents;
 *   <require>contents</require>: unless the contents are "true", the page answers only <denied>.
 * A text "$path" stands for that variable (in the answer and in set, its text when it has no child elements),
 * an attribute "$path" for its text.
 */
public class PowaFileSession extends Session {

	/**
	 * Null when made by name; runInProcess then answers an empty XmlObject.
	 */
	XmlObject page;

	public PowaFileSession(Session parent, String name) {
		super(parent, name, "page");
	}

	public PowaFileSession(Session parent, Reader in) {
		super(parent, "page", "page");
		page = new XmlObject(in);
	}

	/** the page that included this one; pages here include no others, so there is nothing to keep */
	public void setPowaParent(Session s) {
	}

	/** the page of that name from the page folders (PowaPath) */
	public static Reader openPage(String name) {
		// Names with ".." are refused before any folder is searched, so a name cannot reach above
		// a page folder.
		if (name.indexOf("..") >= 0) throw new PwpException("bad page name '" + name + "'");
		Vector path = ((SessionFactoryBase) SessionFactory.getInstance()).getPowaPath().get();
		for (Iterator i = path.iterator(); i.hasNext(); ) {
			String dir = (String) i.next();
			// Folders are tried in PowaPath order, and the first that holds the page wins. 10 is
			// the length of "classpath:". The rest is used as a plain prefix, so
			// "classpath:pages/" with "main" looks up "pages/main.powa".
			if (dir.startsWith("classpath:")) {
				InputStream in = PowaFileSession.class.getClassLoader().getResourceAsStream(dir.substring(10) + name + ".powa");
				if (in != null) return new InputStreamReader(in);
			} else {
				File file = new File(dir, name + ".powa");
				try {
					if (file.isFile()) return new FileReader(file);
				} catch (Exception e) {
					Message.logWarning("cannot read page " + file + ": " + e);
				}
			}
		}
		throw new PwpException("no page '" + name + "'");
	}

	public XmlObject runInProcess() {
		if (page == null) return new XmlObject();
		try {
			return (XmlObject) run(page);
		} catch (Denied d) {
			return new XmlObject("denied", "login required");
		}
	}

	static class Denied extends RuntimeException {
	}

	/** the processed copy of x: an XmlObject, or for call and "$" texts whatever they give */
	Object run(Object x) {
		if (!(x instanceof XmlObject)) {
			String text = x.toString().trim();
			// Only a text that is exactly one $path after trimming is replaced: "$a/b" is, "cost:
			// $a" is copied as it stands.
			if (!text.matches("\\$[\\w./-]+")) return x;
			return getVariable(text.substring(1), 0);
		}
		XmlObject e = (XmlObject) x;
		if ("call".equals(e.getTag())) return call(e);
		if ("require".equals(e.getTag())) {
			if (!Expression.booleanValue(String.valueOf(value(e)), 0)) throw new Denied();
			return null;
		}
		if ("set".equals(e.getTag())) {
			Object v = value(e);
			// Without child elements, a set whose content is a $path to a leaf variable stores
			// that variable's text, not the element.
			setVariable(e.getAttribute("name"), e.getChildrenIterator().hasNext() ? v : textIfLeaf(v), e.getAttribute("scope"));
			return null;
		}
		XmlObject out = new XmlObject(e.getTag(), null);
		for (Iterator i = e.getAttributeNames(); i.hasNext(); ) {
			String name = (String) i.next();
			String v = e.getAttribute(name);
			// Only attribute values starting with "$" are evaluated; the others are copied as they
			// are.
			out.setAttribute(name, v.startsWith("$") ? (String) Expression.evaluate(v, this, 0) : v);
		}
		for (Iterator i = e.getContentsIterator(); i.hasNext(); ) {
			Object c = i.next();
			Object o = run(c);
			// Null results (set, require, a call giving null) and objects that are neither
			// XmlObject nor String add nothing. A text replaced by a leaf variable goes in as its
			// text.
			if (o instanceof XmlObject || o instanceof String) out.add(c instanceof String ? textIfLeaf(o) : o);
		}
		return out;
	}

	/** a variable without child elements gives its text */
	static Object textIfLeaf(Object v) {
		// Tag-less containers from value() come back unchanged.
		if (v instanceof XmlObject && ((XmlObject) v).getTag() != null && !((XmlObject) v).getChildrenIterator().hasNext()) return ((XmlObject) v).getText();
		return v;
	}

	/** the processed contents of e: one object or element as it is, else a tag-less element */
	Object value(XmlObject e) {
		XmlObject all = new XmlObject();
		Object single = null;
		int n = 0;
		for (Iterator i = e.getContentsIterator(); i.hasNext(); ) {
			Object o = run(i.next());
			if (o == null) continue;
			single = o;
			n++;
			all.add(o);
		}
		// A single text is still wrapped, so <arg>5</arg> gives a tag-less element holding "5",
		// not the String.
		if (n == 1 && !(single instanceof String)) return single;
		return n == 0 ? null : all;
	}

	Object call(XmlObject e) {
		String methodName = e.getAttribute("method");
		try {
			Object target = null;
			Class c;
			if (e.getAttribute("object") != null) {
				// object names a variable holding any Java object, such as one an earlier call
				// stored with <set>.
				target = getVariable(e.getAttribute("object"), 0);
				if (target == null) throw new PwpException("no object '" + e.getAttribute("object") + "'");
				c = target.getClass();
			} else c = Class.forName(e.getAttribute("class"));
			ArrayList args = new ArrayList();
			for (Iterator i = e.getChildrenIterator(); i.hasNext(); ) {
				XmlObject a = (XmlObject) i.next();
				// Only <arg> children count as arguments; other children are ignored.
				if ("arg".equals(a.getTag())) args.add(value(a));
			}
			Method[] methods = c.getMethods();
			for (int k = 0; k < 2 * methods.length; k++) {	// handlers (with a Session parameter) first
				Method m = methods[k % methods.length];
				// Pass one (k < length) takes methods with a Session parameter, pass two those
				// without. The first method whose name, static-ness and arguments fit is called;
				// among overloads the order is that of getMethods, which Java does not fix.
				if ((k < methods.length) != Arrays.asList(m.getParameterTypes()).contains(Session.class)) continue;
				// A class call can only reach static methods.
				if (!m.getName().equals(methodName) || (target == null && !Modifier.isStatic(m.getModifiers()))) continue;
				Object[] params = convert(m.getParameterTypes(), args);
				if (params == null) continue;
				Object result = m.invoke(target, params);
				// Strings, numbers and booleans become text so they can go into the answer. Other
				// objects are returned for <set>; in the answer, run drops them.
				if (result instanceof XmlObject || result == null) return result;
				if (result instanceof String || result instanceof Number || result instanceof Boolean) return result.toString();
				return result;	// an object, for <set>
			}
			throw new PwpException("no method " + c.getName() + "." + methodName + " for " + args.size() + " arguments");
		} catch (Throwable t) {
			// Any failure, one thrown by the called method included, answers <error> in the call's
			// place, and the rest of the page still runs.
			if (t instanceof InvocationTargetException) t = ((InvocationTargetException) t).getTargetException();
			Message.logError(t, "page call " + methodName + " failed");
			return new XmlObject("error", t.getMessage() == null ? t.toString() : t.getMessage());
		}
	}

	/** the arguments for those parameter types, or null when they don't fit */
	Object[] convert(Class[] types, ArrayList args) {
		// Session parameters do not count against the args; each one gets this session.
		int others = 0;
		for (int i = 0; i < types.length; i++) if (!Session.class.isAssignableFrom(types[i])) others++;
		// The arg count must match the non-Session parameters exactly; otherwise the next method
		// is tried.
		if (others != args.size()) return null;
		Object[] params = new Object[types.length];
		int next = 0;
		for (int i = 0; i < types.length; i++) {
			Class t = types[i];
			if (Session.class.isAssignableFrom(t)) {
				params[i] = this;
				continue;
			}
			Object a = args.get(next++);
			// XmlObject args give all their text. An int parameter with text that is not a number,
			// or with no arg content, throws; call turns that into <error> and tries no other
			// method.
			String text = a == null ? null : a instanceof XmlObject ? ((XmlObject) a).getAllText() : a.toString();
			if (t == XmlObject.class) params[i] = a instanceof XmlObject || a == null ? a : new XmlObject(null, a);
			else if (t == String.class) params[i] = text;
			else if (t == int.class || t == Integer.class) params[i] = Integer.valueOf(text.trim());
			else if (t == boolean.class || t == Boolean.class) params[i] = Boolean.valueOf(Expression.booleanValue(text, 0));
			else if (a == null || t.isInstance(a)) params[i] = a;
			else return null;
		}
		return params;
	}
}
