package com.solvino.browse.doc;

import com.solvino.activex.ComPwpHelper;
import com.solvino.activex.msword9.WordApplication;
import com.solvino.browse.general.Provider;
import com.solvino.server.Session;
import com.solvino.util.Message;
import com.solvino.xml.XmlObject;

import java.lang.reflect.Method;

/**
 * Word provider that runs every Word call on the application's private thread by invoking the
 * matching WordCOMInProcess method through reflection. With sharedApp and persistentApp false,
 * each getDocAsXml call starts its own Word instance and quits it afterwards.
 */
public class WordCOM extends WordProvider {
	
	// shared or unshared connection?
	boolean sharedApp = false;

	// if shared, then this is the MS Word server
	static WordApplication appStatic = null;

	// either store the shared application reference or
	// a per-session reference
	boolean persistentApp = false;
	WordApplication app = null;

	private WordCOMInProcess inProc = null;

	static Object staticCreatorLock = new Object();

	protected WordCOM(Session s) {
		super(s);

		inProc = new WordCOMInProcess(s);
		
		if (sharedApp)
			openIfNecessary();
	}

	public XmlObject getDocAsXml(String name) {

		// True only when this call created the app, and only then is it quit in the finally block.
		boolean opened = openIfNecessary();

		try {
			Class[] paramTypes = new Class[] {String.class};
			Method m = inProc.getClass().getMethod("getDocAsXml", paramTypes);
			Object[] params = new Object[] {name};
			// Failures come back to the caller as an "error" element rather than as an exception.
			return (XmlObject)app.runInPrivateThread(m, inProc, params);
		}
		catch (Exception e) {
			Message.logError(e, "WordCOM.getDocAsXml error, returning error message to caller");
			return new XmlObject("error", e.getMessage());
		}
		finally {
			try {
				// Exceptions from quitting are swallowed so they cannot replace the returned
				// result.
				if (opened && !persistentApp) {
					quit();
				}
			}
			catch (Exception ex) {}
		}

	}

	/**
	 * Returns true only when this call created a new app that the caller should quit.
	 */
	private synchronized boolean openIfNecessary() {

		// is there a shared app object?
		if (sharedApp) {
			synchronized (staticCreatorLock) {
				// if the shared app object does not exist,
				// create one now
				if (appStatic == null)
					appStatic =
						(WordApplication)ComPwpHelper.create(WordApplication.class);
			}

			// use the static object that is shared by all sessions
			app = appStatic;
			// inProc must hold the same reference, because the Word calls are made through it.
			inProc.app = app;
		}

		// no app object available, so create it now
		if (app == null) {
			app =
				(WordApplication)ComPwpHelper.create(WordApplication.class);

			// return true to indicate that the app needs to be closed
			inProc.app = app;
			return true;
		}
		return false;
	}

	/**
	 * The COM object is released even if quit fails, then this provider is removed. In shared mode
	 * this also clears appStatic, ending Word for every session.
	 */
	public synchronized void quit() {
		// set the app to null if the app is shared so that it
		// will need to be re-created in the next iteration of
		// openIfNecessary
		if (sharedApp && appStatic == null)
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

				app.runInPrivateThread(m, inProc, params);
			}
			catch (Exception e) {
				Message.logError(e, "WordCOM cannot quit (ignoring)");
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
					// set the app to null to force it to be
					// re-created next time around
					app = null;
					// ensure the shared app is forced to be
					// re-created next time around as well
					if (sharedApp)
						appStatic = null;
					// remove this provider instance
					Provider.removeProvider(this);
				}
			}
		}
	}

}
