package com.solvino.browse.excel;

import com.solvino.activex.ComPwpHelper;
import com.solvino.activex.msexcel9.ExcelApplication;
import com.solvino.browse.general.Provider;
import com.solvino.server.Session;
import com.solvino.util.Message;
import com.solvino.util.PwpException;
import com.solvino.xml.XmlObject;

import java.lang.reflect.Method;

/**
 * Excel provider. With sharedApp and persistentApp true, all sessions use the one Excel instance
 * in appStatic. It is created on first use and kept until some session calls quit.
 */
public class ExcelCOM extends ExcelProvider {

	// shared or unshared connection?
	boolean sharedApp = true;

	// either store the shared application reference or
	// a per-session reference
	boolean persistentApp = true;

	// if shared, then this is the MS Excel server
	static ExcelApplication appStatic = null;

	ExcelApplication app = null;

	private ExcelCOMInProcess inProc = null;

	static Object staticCreatorLock = new Object();

	protected ExcelCOM(Session s) {
		super(s);

		inProc = new ExcelCOMInProcess(s);
		
		// Opens the shared app up front so it exists before the first request.
		if (sharedApp)
			openIfNecessary();
	}

	public XmlObject getCells(int x1, int y1, int x2, int y2) {
		openIfNecessary();
		if (app != null) {
			try {
				// getMethod needs the primitive int.class to match the ExcelCOMInProcess
				// signature. Method.invoke unboxes the Integer arguments. Every public method
				// follows this pattern and wraps any failure in PwpException.
				Class[] paramTypes = new Class[] { int.class, int.class, int.class, int.class };
				Method m = inProc.getClass().getMethod("getCells", paramTypes);
				Object[] params = new Object[] {
								new Integer(x1),
								new Integer(y1),
								new Integer(x2),
								new Integer(y2) };
				return (XmlObject)app.runInPrivateThread(m, inProc, params);
			}
			catch (Exception e) {
				throw new PwpException(e);
			}
		}
		else {
			throw(new PwpException("Excel not available"));
		}
	}

	public XmlObject getFirstCol() {
		openIfNecessary();
		if (app != null) {
			try {
				Class[] paramTypes = new Class[] {};
				Method m = inProc.getClass().getMethod("getFirstCol", paramTypes);
				Object[] params = new Object[]{};
				return (XmlObject)app.runInPrivateThread(m, inProc, params);
			}
			catch (Exception e) {
				throw new PwpException(e);
			}
		}
		else {
			throw(new PwpException("Excel not available"));
		}
	}

	public XmlObject getFirstRow() {
		openIfNecessary();
		if (app != null) {
			try {
				Class[] paramTypes = new Class[] {};
				Method m = inProc.getClass().getMethod("getFirstRow", paramTypes);
				Object[] params = new Object[]{};
				return (XmlObject)app.runInPrivateThread(m, inProc, params);
			}
			catch (Exception e) {
				throw new PwpException(e);
			}
		}
		else {
			throw(new PwpException("Excel not available"));
		}
	}

	public int getNumPages() {
		openIfNecessary();
		if (app != null) {
			try {
				Class[] paramTypes = new Class[] {};
				Method m = inProc.getClass().getMethod("getNumPages", paramTypes);
				Object[] params = new Object[]{};
				// The result comes back boxed as an Integer because the call goes through
				// reflection.
				return ((Integer)app.runInPrivateThread(m, inProc, params)).intValue();
			}
			catch (Exception e) {
				throw new PwpException(e);
			}
		}
		else {
			throw(new PwpException("Excel not available"));
		}
	}


	public XmlObject getPages() {
		openIfNecessary();
		if (app != null) {
			try {
				Class[] paramTypes = new Class[] {};
				Method m = inProc.getClass().getMethod("getPages", paramTypes);
				Object[] params = new Object[]{};
				return (XmlObject)app.runInPrivateThread(m, inProc, params);
			}
			catch (Exception e) {
				throw new PwpException(e);
			}
		}
		else {
			throw(new PwpException("Excel not available"));
		}
	}

	public void openFile(String filename) {
		openIfNecessary();
		if (app != null) {
			try {
				Class[] paramTypes = new Class[] {String.class};
				Method m = inProc.getClass().getMethod("openFile", paramTypes);
				Object[] params = new Object[]{filename};
				app.runInPrivateThread(m, inProc, params);
			}
			catch (Exception e) {
				throw new PwpException(e);
			}
		}
		else {
			throw(new PwpException("Excel not available"));
		}
	}

	public void setPage(int i) {
		openIfNecessary();
		if (app != null) {
			try {
				Class[] paramTypes = new Class[] {int.class};
				Method m = inProc.getClass().getMethod("setPage", paramTypes);
				Object[] params = new Object[]{new Integer(i)};
				app.runInPrivateThread(m, inProc, params);
			}
			catch (Exception e) {
				throw new PwpException(e);
			}
		}
		else {
			throw(new PwpException("Excel not available"));
		}
	}

	/**
	 * The method is synchronized only on this instance, so creating the shared app also takes
	 * staticCreatorLock. This stops two sessions from creating two shared instances at once.
	 */
	private synchronized boolean openIfNecessary() {

		// is there a shared app object?
		if (sharedApp) {
			synchronized (staticCreatorLock) {
				// if the shared app object does not exist,
				// create one now
				if (appStatic == null)
					appStatic =
						(ExcelApplication)ComPwpHelper.create(ExcelApplication.class);
			}

			// use the static object that is shared by all sessions
			app = appStatic;
			inProc.app = app;
		}

		// no app object available, so create it now
		if (app == null) {
			app =
				(ExcelApplication)ComPwpHelper.create(ExcelApplication.class);

			// return true to indicate that the app needs to be closed
			inProc.app = app;
			return true;
		}
		return false;
	}

	/**
	 * If another session has already quit or replaced the shared app, this session's reference is
	 * dropped. That way it never quits an instance it no longer shares.
	 */
	public synchronized void quit() {
		// set the app to null if the app is shared but no longer
		// the shared one so that it will need to be re-created in
		// the next iteration of openIfNecessary
		if (sharedApp && appStatic != app)
			app = null;

		// if the app is currently held by this object, close
		// it
		if (app != null) {
			try {
				// If the app is shared by all sessions, then
				// all other sessions are also closed. The session
				// instances will discover this when they next call
				// openIfNecessary, when they will discover that the
				// application COM object has been released

				// create the method 
				Class[] paramTypes = new Class[]{};
				Method m = inProc.getClass().getMethod("quit", paramTypes);
				Object[] params = new Object[]{};

				// Quitting the shared app ends it for all sessions. Each of them gets a new one on
				// its next openIfNecessary.
				app.runInPrivateThread(m, inProc, params);
			}
			catch (Exception e) {
				Message.logError(e, "ExcelCOM cannot quit (ignoring)");
			}
			finally {
				try {
					// Note that it appears to be necessary
					// to release the app after the COM server
					// has been quit or the internal COM references
					// will not be relased, meaning that the
					// server will not end
					app.release();
				}
				finally {
					// ensure the shared app is forced to be
					// re-created next time around as well,
					// unless another session has re-created it
					synchronized (staticCreatorLock) {
						// appStatic is cleared only if it is still the instance just quit. A newer
						// one created by another session is kept.
						if (sharedApp && appStatic == app)
							appStatic = null;
					}
					// set the app to null to force it to be
					// re-created next time around
					app = null;
					// remove this provider instance
					Provider.removeProvider(this);
				}
			}
		}
	}

}
