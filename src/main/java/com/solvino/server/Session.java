package com.solvino.server;

import com.solvino.util.Message;
import com.solvino.util.Releaseable;
import com.solvino.util.files.FileSystemHelper;
import com.solvino.xml.Expression;
import com.solvino.xml.XmlObject;

import java.util.Iterator;
import java.util.Vector;

/**
 * A node of the session tree: the global session (settings), a user's session, a request,
 * a page. Variables are XML, may hold Java objects, are named by paths ("user/server/Port"),
 * and are looked up here first, then in the parents.
 */
public class Session implements Releaseable {

	protected Session parent;
	protected String name;
	/** "global", "session" (a user's), "request" or "page" */
	protected String scope;
	protected XmlObject variables = new XmlObject();
	protected Vector releaseHooks = new Vector();

	public Session(Session parent, String name, String scope) {
		this.parent = parent;
		this.name = name;
		this.scope = scope;
	}

	/** a user session under the global session, for tools and tests */
	public static Session createDummySession(String name) {
		return new Session(SessionFactoryBase.getGlobalSessionIfAny(), name, "session");
	}

	/** a user session with no parent and no settings */
	public static Session createDummyEmptySession(String name) {
		return new Session(null, name, "session");
	}

	public Session getParent() {
		return parent;
	}

	public String getName() {
		return name;
	}

	/** the nearest session of that scope, this one included; null if none */
	public Session getSessionFromScope(String scope) {
		// Walks from this session up through its parents. A null scope throws
		// NullPointerException.
		for (Session s = this; s != null; s = s.parent)
			if (scope.equals(s.scope)) return s;
		return null;
	}

	// ---- reading variables

	/** the variable's element, here or in a parent; null if none */
	public XmlObject getVariableObject(String path) {
		// The nearest session wins, so a variable here hides a parent's variable with the same
		// path.
		for (Session s = this; s != null; s = s.parent) {
			XmlObject x = s.variables.getChild(path);
			if (x != null) return x;
		}
		return null;
	}

	/** the Java object a variable holds, else its element; null if none */
	public Object getVariable(String path, int mode) {
		XmlObject x = getVariableObject(path);
		if (x == null) return null;
		Iterator i = x.getContentsIterator(mode);
		if (i.hasNext()) {
			Object o = i.next();
			// Returns the Java object only when the element holds exactly one item and that item
			// is neither text nor an element. In every other case the element itself is returned.
			if (!i.hasNext() && !(o instanceof String) && !(o instanceof XmlObject)) return o;
		}
		return x;
	}

	/** the variable's text; null if none */
	public String getVariable(String path) {
		XmlObject x = getVariableObject(path);
		return x == null ? null : x.getAllText();
	}

	public String getVariableText(String path) {
		return getVariable(path);
	}

	public int getVariableInt(String path, int defaultValue) {
		try {
			// A missing variable gives null, so trim() throws and the default comes back.
			// Non-numeric text also gives the default; " 80 " gives 80.
			return Integer.parseInt(getVariable(path).trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public boolean getVariableBoolean(String path) {
		return Expression.booleanValue(getVariable(path), 0);
	}

	// ---- setting variables

	public void setVariable(String path, Object value) {
		setVariable(path, value, null);
	}

	/** sets path in the session of that scope (this one for null) to a text, an element or an object */
	public void setVariable(String path, Object value, String scope) {
		Session target = scope == null ? this : getSessionFromScope(scope);
		// An unknown scope falls back to this session instead of failing.
		if (target == null) target = this;
		XmlObject parentObj = target.variables;
		String[] steps = path.split("/");
		// Missing steps become empty elements. "user/server/Port" makes "user" and "server" if
		// absent, then sets "Port" inside them.
		for (int i = 0; i < steps.length - 1; i++) {
			XmlObject next = parentObj.getChild(steps[i]);
			if (next == null) next = (XmlObject) parentObj.add(new XmlObject(steps[i], null));
			parentObj = next;
		}
		String last = steps[steps.length - 1];
		XmlObject x;
		// An element whose tag matches the last step (ignoring case) is stored as it is. Anything
		// else is wrapped in a new element.
		if (value instanceof XmlObject && last.equalsIgnoreCase(((XmlObject) value).getTag())) x = (XmlObject) value;
		else x = new XmlObject(last, value);	// a tag-less element gives its contents
		parentObj.add(x, 4);
	}

	/** sets the variable named by x's tag to x */
	public void setVariable(XmlObject x, String scope) {
		setVariable(x.getTag(), x, scope);
	}

	public void deleteVariable(String path) {
		// Only the nearest session holding the path loses it. A parent's variable with the same
		// path then becomes visible.
		for (Session s = this; s != null; s = s.parent) {
			XmlObject x = s.variables.getChild(path);
			if (x == null) continue;
			int cut = path.lastIndexOf('/');
			// For "user/server/Port" the holder is "user/server" and the removed child is "Port".
			XmlObject holder = cut < 0 ? s.variables : s.variables.getChild(path.substring(0, cut));
			holder.removeChild(path.substring(cut + 1));
			return;
		}
	}

	// ---- files and pages

	public FileSystemHelper getFileFinder() {
		return new FileSystemHelper(this);
	}

	/** the full path of a file named absolutely, in the user's folder or under PWP_HOME; null if none */
	public String findFile(String name) {
		return FileSystemHelper.findFile(name, this);
	}

	/** runs a page by name (as in variable p) in a page session under this one */
	public XmlObject runPowaFile(String page) {
		return new PowaFileSession(this, PowaFileSession.openPage(page)).runInProcess();
	}

	// ---- ending

	public void addReleaseHook(Releaseable r) {
		releaseHooks.add(r);
	}

	public void release() {
		// A failing hook is logged and does not stop the rest. Clearing afterwards makes a second
		// release do nothing.
		for (Iterator i = releaseHooks.iterator(); i.hasNext(); ) {
			try {
				((Releaseable) i.next()).release();
			} catch (Exception e) {
				Message.logWarning("session " + name + " release hook failed: " + e);
			}
		}
		releaseHooks.clear();
	}

	public String toString() {
		return scope + " session " + name;
	}
}
