package com.solvino.util;

import com.solvino.server.Session;
import com.solvino.util.process.ThreadCaller;
import com.solvino.util.telephony.TelephonyModule;
import com.solvino.xml.Expression;
import com.solvino.xml.XmlObject;

public class Windows {

	// load PWPWin.dll before we use it
	static {
		// Failure is logged, not thrown, so the class still initializes and the native methods
		// fail only when called.
		try {
			WindowsDLL.loadPwpDlls();
		} catch (Exception e) {
			Message.logError(e, "Couldn't load PWPWin.DLL");
		}
	}

	public static void init() {

	} // to force static loading before we try to use

	public native static String launch(String fn);

	public native static String message(String fn);

	public native static String getDLLVersion();

	public native static String getDLLNumber();

	public native static String getDLLDate();

	public native static String getUserName();

	public native static String getMyDocuments();

	public native static String getDesktop();

	public native static String getMyPictures();

	public native static String getRecentlyPath();

	/** resolves the Windows shell link */
	public native static String getShellLink(String fn);

	public native static void sessionActive(boolean b);

	public native static int setGsRegEntry(int hkey, String key, String valueName, String value);

	public native static String getRegEntry(int hkey, String key, String valueName);

	/** put information in the registry */
	public native static int setRegEntry(int hkey, String key, String valueName, String value);

	/**
	 * launches the file found for the given name; returns "false" if no such file is found,
	 * otherwise the result of the native launch
	 */
	public static XmlObject launch(XmlObject x, Session s) {
		// A name that findFile cannot resolve yields the text "false" and nothing is launched.
		String fn = s.findFile(x.getText());
		if (fn == null) {
			return new XmlObject(null, "false");
		}
		return new XmlObject(null, launch(fn));
	}

	/**
	 * return user name, converting it to local variable "APP_NAME" if it is too generic
	 * (ie. the name is NULL or 'Default') or contains a space
	 */
	public static XmlObject getCleanUserName(Session s) {
		String username = getUserName();
		if (username == null) {
			return new XmlObject(null, s.getVariable("APP_NAME"));
		}
		if (username.equalsIgnoreCase("default")) {
			return new XmlObject(null, s.getVariable("APP_NAME"));
		}
		// An empty name has no space and is returned as is.
		if (username.indexOf(" ") == -1) {
			return new XmlObject(null, username);
		}
		return new XmlObject(null, s.getVariable("APP_NAME"));
	}

	public static XmlObject getUserName(XmlObject x, Session s) {
		return new XmlObject(null, getUserName());
	}

	public static XmlObject getMyDocuments(XmlObject x, Session s) {
		return new XmlObject("MyDocuments", getMyDocuments());
	}

	public static XmlObject getDesktop(XmlObject x, Session s) {
		return new XmlObject("desktop", getDesktop());
	}

	public static XmlObject getMyPictures(XmlObject x, Session s) {
		return new XmlObject("MyPictures", getMyPictures());
	}

	public static XmlObject getRecentlyPath(XmlObject x, Session s) {
		return new XmlObject("RecentlyPath", getRecentlyPath());
	}

	/**
	 * derives file name from shell link (*.lnk) file
	 * 
	 */
	public static XmlObject getShellLink(XmlObject fn, Session s) {
		// The comparison ignores case, so a result differing only in case counts as not derived
		// and gives null.
		String sl = getShellLink(fn.getAllText());
		// only pass on the file name if it differs from the file name passed in (meaning,
		// if
		// the file name was not derived)
		if (sl != null && !sl.equalsIgnoreCase(fn.getAllText()))
			return new XmlObject(null, sl);
		return null;
	}

	/**
	 * test main routine, given a path links and resolves it
	 */
	public static void main(String args[]) {
		Message.resetTrace("starting");
		String s = "C:\\";
		if (args.length > 0)
			s = args[0];
		String t = getShellLink(s);
		Message.trace("got shell link '" + s + "' (" + t + ")");
		String u = getMyPictures();
		Message.trace("u is " + u);
		Message.trace("done");
	}

	/**
	 * notifies the DLL, then starts the tunnel relay or the WAP gateway and dial-in server,
	 * depending on the configured access method.
	 * 
	 */
	public static void startAssociatedProcesses(Session s) {
		// The DLL is notified on its own thread after a 3 s pause; any failure there is only
		// logged.
		new ThreadCaller(new ThreadCaller.Callable() {

			public Object run(Object[] params) {
				try {
					General.sleep(3000);
					Message.message("notifying DLL that web server has started");
					notifyDllOnWebServerStart();

				} catch (Throwable e) {
					Message.message("error notifying DLL: " + e);
				}
				return null;
			}
		}, "Web-Server-Notify-Dll").call(-1);

		// The flags are tested independently: analog or isdn means dial-in, and static means
		// nothing to start. A warning is logged only when no method matches.
		boolean dialin = false;
		boolean tunnel = false;
		boolean no_processes = false;
		if (Expression.test("$user/system/access/method=analog", s, 0)
				|| Expression.test("$user/system/access/method=isdn", s, 0)) {
			dialin = true;
		}
		if (Expression.test("$user/system/access/method=tunnel", s, 0)) {
			tunnel = true;
		}
		if (Expression.test("$user/system/access/method=static", s, 0)) {
			no_processes = true;
		}
		if (!tunnel && !dialin && !no_processes) {
			Message
					.logWarning("No user/system/access/method specified: not starting any associated processes");
		}
		if (tunnel) {
			Message.message("Starting PWS Tunnel Server");
			ThreadCaller tc = new ThreadCaller(new ThreadCaller.Callable() {

				public Object run(Object[] params) {
					// The home relay starts 5 s after this thread begins.
					General.sleep(5000);
					startHomeRelay();
					return null;
				}
			}, "Home-Relay-Starter-Thread");

			tc.call(-1);
		}

		if (dialin) {
			// Dial-in starts two threads, one for the WAP gateway and one for the dial-in server.
			ThreadCaller tc = new ThreadCaller(new ThreadCaller.Callable() {

				public Object run(Object[] params) {
					int i = startWapGateway();
					Message.message("called start WapGateway, result is " + i);
					return null;
				}
			}, "Wap-Gateway-Starter-Thread");

			tc.call(-1);
			tc = new ThreadCaller(new ThreadCaller.Callable() {

				public Object run(Object[] params) {
					int i = TelephonyModule.startPowaDialinServer();
					Message.message("called startPowaDialinServer, result is " + i);
					return null;
				}
			}, "Dialin-Server-Starter-Thread");

			tc.call(-1);

		}

	}

	/**
	 * Only the dial-in server is stopped, and the call is given up to 15 s.
	 */
	public static void stopAssociatedProcesses(Session s) {
		boolean dialin = false;
		boolean tunnel = false;
		boolean no_processes = false;
		if (Expression.test("$user/system/access/method=analog", s, 0)
				|| Expression.test("$user/system/access/method=isdn", s, 0)) {
			dialin = true;
		}
		if (Expression.test("$user/system/access/method=tunnel", s, 0)) {
			tunnel = true;
		}
		if (Expression.test("$user/system/access/method=static", s, 0)) {
			no_processes = true;
		}
		if (dialin) {
			// let this run a while
			ThreadCaller tc = new ThreadCaller(new ThreadCaller.Callable() {

				public Object run(Object[] params) {
					int i = TelephonyModule.stopPowaDialinServer();
					Message.message("called stopPowaDialinServer, result is " + i);
					return null;
				}
			}, "Dialin-Server-Ending-Thread");

			tc.call(1000 * 15);
		}
	}

	/**
	 * Stopping first shuts the dial-in server down, waiting up to 15 s, before the start routine
	 * launches it again.
	 */
	public static void updateAssociatedProcesses(Session s) {
		stopAssociatedProcesses(s);
		startAssociatedProcesses(s);
	}

	public static native int notifyDllOnWebServerStart();

	public static native int startHomeRelay();

	public static native int startWapGateway();
}
