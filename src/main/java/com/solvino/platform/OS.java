package com.solvino.platform;

import com.solvino.util.Message;
import com.solvino.util.WindowsDLL;

import java.io.File;

/**
 * Loads the platform's native libraries: PWPWin (as WindowsDLL finds it) and libraries
 * named by callers, from their folder or else from java.library.path.
 */
public class OS {

	public static void loadLibraries() {
		// Boolean.TRUE.equals also turns a null answer into false; a failed load leaves the flag
		// false, so the next call tries again.
		if (!WindowsDLL.loadedPwpwinDll)
			WindowsDLL.loadedPwpwinDll = Boolean.TRUE.equals(WindowsDLL.loadDll("PWPWin", WindowsDLL.specialPath));
	}

	/** loads name from dir (as this platform names libraries), else from java.library.path */
	public static void loadLibrary(String name, String dir) {
		// mapLibraryName gives the platform's file name, for example name.dll on Windows or
		// libname.so on Linux.
		File f = dir == null ? null : new File(dir, System.mapLibraryName(name));
		// When dir is null or lacks the file, the library comes from java.library.path. If that
		// fails too, an UnsatisfiedLinkError is thrown before the log line.
		if (f != null && f.isFile()) System.load(f.getAbsolutePath());
		else System.loadLibrary(name);
		Message.message("loaded native library " + name);
	}

	/** loaded libraries stay with the JVM until it ends: there is nothing to free */
	public static void release() {
		Message.message("OS.release: native libraries stay loaded until the JVM ends");
	}
}
