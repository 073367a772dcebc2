package com.jacob.com;

/*
 * Stand-in for JACOB's com.jacob.com.Dispatch (net.sf.jacob-project), which needs Windows COM and,
 * as served (1.14.3), lacks Dispatch.get(Object, String). It routes each call to a stand-in COM
 * program (a "host") written in Java.
 *
 * Plug-in contract for hosts:
 * - new Dispatch(progId) finds progId (case-insensitively) in PROGIDS below and makes a new instance of
 *   the class named there through its public no-argument constructor; that class implements ComHost.
 *   A missing class or a constructor that throws fails as COM does for a program not installed:
 *   ComFailException. Hosts live in stubs/comhosts (package comhosts).
 * - Dispatch.get(d, name) and Dispatch.call(d, name, args...) both reach host.call(name, args) (get with
 *   no arguments): COM lets a method without arguments be read as a property (Folders reads GetFirst
 *   with get), so a host answers properties and methods alike in call. Dispatch.put(d, name, value)
 *   reaches host.put(name, value). Names come as the caller spells them: match them ignoring case.
 *   An unknown name or a bad argument: throw ComFailException.
 * - Arguments reach the host as plain Java values: a Variant is unwrapped, a Dispatch becomes its
 *   ComHost, a date is a java.util.Date. Values are put as given: Outlook's code puts the text "false"
 *   for a boolean, so a host converts text to the type it keeps.
 * - A host answers null (empty), a String, Boolean, Number, java.util.Date, or a ComHost for an object;
 *   Dispatch wraps a ComHost so that get(...).toDispatch() and new Wrapper(variant) work. Answering
 *   null where an object is asked for makes a DispatchReleaser built from it throw, which ends the
 *   GetFirst/GetNext loops.
 * - Each new Dispatch(progId) makes a new host; state shared by all instances (one running Outlook)
 *   is the host's own business.
 * - The project's wrapper of an application (com.solvino.activex.*) declares
 *   `public static final String PROGID` and a public constructor taking a Dispatch;
 *   ComPwpHelper.create(WrapperClass.class) makes it, or answers null when the host cannot be made.
 */
public class Dispatch {

	static final String[][] PROGIDS = {
		{"Outlook.Application", "comhosts.OutlookHost"},
		{"Word.Application", "comhosts.WordHost"},
		{"Excel.Application", "comhosts.ExcelHost"},
		{"ACTOLE.DATABASE", "comhosts.ActHost"}};

	/** 0 when this holds no object */
	public int m_pDispatch;

	protected ComHost host;

	public Dispatch() {
	}

	public Dispatch(String progId) {
		for (int i = 0; i < PROGIDS.length; i++) {
			if (PROGIDS[i][0].equalsIgnoreCase(progId)) {
				try {
					setHost((ComHost) Class.forName(PROGIDS[i][1]).getDeclaredConstructor().newInstance());
					return;
				} catch (Throwable t) {
					Throwable cause = t.getCause() != null ? t.getCause() : t;
					throw new ComFailException("Can't create " + progId + ": " + cause);
				}
			}
		}
		// Only the four progIds above can be made here, unlike JACOB, which looks the progId up in
		// the COM registry.
		throw new ComFailException("Can't get object clsid from progid " + progId);
	}

	public Dispatch(ComHost host) {
		setHost(host);
	}

	public Dispatch(Dispatch d) {
		setHost(d == null ? null : d.host);
	}

	protected void setHost(ComHost h) {
		host = h;
		// The "| 1" keeps this nonzero for any host, because 0 means no object. In JACOB this
		// field holds the native interface pointer.
		m_pDispatch = h == null ? 0 : System.identityHashCode(h) | 1;
	}

	static ComHost hostOf(Object d, String name) {
		if (!(d instanceof Dispatch) || ((Dispatch) d).host == null)
			throw new ComFailException("Can't map name to dispid: " + name + " (no object)");
		return ((Dispatch) d).host;
	}

	static Object unwrap(Object o) {
		if (o instanceof Variant) o = ((Variant) o).getValue();
		if (o instanceof Dispatch) o = ((Dispatch) o).host;
		return o;
	}

	public static Variant get(Object d, String name) {
		return call(d, name);
	}

	public static Variant call(Object d, String name, Object... args) {
		ComHost h = hostOf(d, name);
		Object[] a = new Object[args.length];
		for (int i = 0; i < a.length; i++)
			a[i] = unwrap(args[i]);
		return new Variant(h.call(name, a));
	}

	public static void put(Object d, String name, Object value) {
		hostOf(d, name).put(name, unwrap(value));
	}
}
