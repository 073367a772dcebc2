package com.solvino.server;

import com.solvino.xml.XmlObject;

import java.util.Iterator;
import java.util.Map;

/**
 * One request: its parameters are children of variable powaform and, unless they would hide
 * a setting (a variable of the global session), variables (a name with '/' sets a path);
 * p names the page. Every request goes through dc first.
 */
public class HttpRequestSession extends Session {

	public static DoubleChecker dc;

	public HttpRequestSession(UserHttpSession user, Map params, XmlObject postedForm) {
		super(user, "request", "request");
		XmlObject form = postedForm != null ? postedForm : new XmlObject("powaform", null);
		// The tag is forced so "powaform/..." paths reach the form, whatever root the posted XML
		// had.
		form.setTag("powaform");
		setVariable(form, null);
		Session global = getSessionFromScope("global");
		for (Iterator i = params.entrySet().iterator(); i.hasNext(); ) {
			Map.Entry e = (Map.Entry) i.next();
			String name = (String) e.getKey();
			// Only the first path segment is checked: a parameter "a/b" is skipped when the global
			// session has a variable "a".
			if (global == null || global.getVariableObject(name.split("/")[0]) == null) setVariable(name, e.getValue());
			// p names the page and is kept out of the form.
			if (!"p".equals(e.getKey())) setVariable("powaform/" + e.getKey(), e.getValue());
		}
	}

	/** the wall, then page p; the page's answer */
	public XmlObject process() {
		if (dc != null) dc.check(this);
		String page = getVariable("p");
		// A missing or empty p runs page "main".
		if (page == null || page.length() == 0) page = "main";
		return runPowaFile(page);
	}
}
