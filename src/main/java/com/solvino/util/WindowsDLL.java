/*
 * Loads the jacob and PWPWin native libraries for the process, running each load through a
 * ThreadCaller with a wait limit of 1000 * 15 and treating a null result as a timeout. loadPwpDlls
 * guards the work with the loading flag and a lock on the Windows class, and keeps success per
 * library in two public flags. It returns true only when both are loaded. loadDll tries candidate
 * files in a fixed order and ends with a plain library-path lookup.
 */
package com.solvino.util;

import com.solvino.util.files.FileSystemHelper;
import com.solvino.util.process.ThreadCaller;

public class WindowsDLL {

	/**
	 * True while one thread is inside the locked load, so other callers get false at once instead
	 * of loading again.
	 */
	public static boolean loading = false;

	public static boolean loadedPwpwinDll = false;
	public static boolean loadedJacobDll = false;

	/**
	 * Optional directory that loadDll tries first; null skips straight to the PWP home locations.
	 */
	public static String specialPath = null;

	public static boolean loadPwpDlls() {

		// prevent reentrance (some threads try to do it while waiting for it to load):
		if (loading)
			return false;
		else if (loadedJacobDll && loadedPwpwinDll)
			return true;

		// The checks are repeated under the lock because another thread may have started or
		// finished loading since the first check.
		synchronized (Windows.class) {
			if (loading)
				return false;
			else if (loadedJacobDll && loadedPwpwinDll)
				return true;

			loading = true;

			if (!loadedJacobDll) {
				// Starts as false so that an exception from loadDll leaves jacob marked unloaded
				// and a later call retries it.
				Object loaded = new Boolean(false);

				// loadDll returns null on timeout
				try {
					loaded = loadDll("jacob", specialPath);
				} catch (Exception e) {
					Message.logWarning("Couldn't load jacob.dll from "
							+ System.getProperty("user.dir") + " (path "
							+ System.getProperty("java.library.path") + "): "
							+ e);
				}

				if (loaded == null) {
					Message.logWarning("Timeout loading jacob.dll from "
							+ System.getProperty("user.dir") + " (path "
							+ System.getProperty("java.library.path") + ")");
				} else {
					loadedJacobDll = ((Boolean) loaded).booleanValue();
				}
			} // !loadedJacobDll

			// PWPWin is tried even when jacob failed, and this catch takes any Throwable, Errors
			// included, while the jacob block above catches only Exception.
			if (!loadedPwpwinDll) {
				Object loaded = new Boolean(false);

				try {
					loaded = loadDll("PWPWin", specialPath);
				} catch (Throwable e) {
					Message.logError(e, "Couldn't load PWPWin.dll from "
							+ System.getProperty("user.dir") + " (path "
							+ System.getProperty("java.library.path") + "): "
							+ e);
				}
				if (loaded == null) {
					Message.logWarning("Timeout loading PWPWin.dll from "
							+ System.getProperty("user.dir") + " (path "
							+ System.getProperty("java.library.path") + ")");
				} else {
					loadedPwpwinDll = ((Boolean) loaded).booleanValue();
				}
			} // !loadedPwpwinDll

			// Cleared so that later calls can retry any library still marked unloaded.
			loading = false;
		} // synch

		// Both flags must be true for success.
		return loadedPwpwinDll & loadedJacobDll;
	}

	public static Object loadDll(String lib, final String path) {
		ThreadCaller tc = new ThreadCaller(new ThreadCaller.Callable() {

			public Object run(Object[] params) {
				String lib = (String) params[0];
				String path = (String) params[1];

				// With a special path, this tries path/lib.dll, then path/lib/win/lib.dll, then
				// path/lib/lib.dll, and each miss falls through to the next one and finally to the
				// PWP home locations.
				if (path != null) {
					// standard locations

					try {
						System.load(FileSystemHelper.combine(path, lib + ".dll"));
						Message.message("loaded " + lib + " DLL from path " + path);
						return new Boolean(true);
					} catch (UnsatisfiedLinkError e1) {
						try {
							System.load(FileSystemHelper.combine(path, "lib/win/" + lib
									+ ".dll"));
							Message.message("loaded " + lib + " DLL from path " + path
									+ " lib/win");
							return new Boolean(true);
						} catch (UnsatisfiedLinkError e2) {
							try {
								System.load(FileSystemHelper.combine(path, "lib/" + lib
										+ ".dll"));
								Message.message("loaded " + lib + " DLL from path "
										+ path + "  lib");
								return new Boolean(true);
							} catch (UnsatisfiedLinkError e3) {
							}
						}
					}

				} // path != null

				// and now, locations under PWP_HOME
				try {
					// Under the PWP home the order is server/lib/win, then server/lib, then server
					// itself.
					System.load(FileSystemHelper.combine(General.getPwpHome(),
							"server/lib/win/" + lib + ".dll"));
					Message.message("loaded " + lib
							+ " DLL from PWP_HOME/server/lib/win");
					return new Boolean(true);
				} catch (UnsatisfiedLinkError e1) {
					try {
						System.load(FileSystemHelper.combine(General.getPwpHome(),
								"server/lib/" + lib + ".dll"));
						Message.message("loaded " + lib
								+ " DLL from PWP_HOME/server/lib");
						return new Boolean(true);
					} catch (UnsatisfiedLinkError e2) {
						try {
							System.load(FileSystemHelper.combine(General.getPwpHome(),
									"server/" + lib + ".dll"));
							Message
									.message("loaded " + lib
											+ " DLL from PWP_HOME/server");
							return new Boolean(true);
						} catch (UnsatisfiedLinkError e3) {
							// last resort-- don't specify a directory at all
							try {
								// Last try: System.loadLibrary searches java.library.path by name,
								// and its error is rethrown out of run.
								System.loadLibrary(lib);
								Message.message("loaded " + lib
										+ " DLL from path "
										+ System
												.getProperty("java.library.path"));
								return new Boolean(true);
							} catch (UnsatisfiedLinkError e4) {
								throw e4;
							}
						}
					}
				}
			} // run
		}, lib + "Dll-Loader-Thread");

		// The name and path travel in the params array that run reads back, and the Boolean, or
		// null on timeout, goes back to the caller.
		return tc.call(new String[] { lib, path }, 1000 * 15);
	}

}
