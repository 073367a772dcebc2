package com.solvino.util.files;

import com.solvino.server.Session;
import com.solvino.util.General;

import java.io.File;

/**
 * Paths under PWP_HOME (the server's folder) and under the user's PocketHub folder
 * (PWP_HOME/user unless the setting user/home names another), for a session.
 * getFileFinder() of a session hands out one bound to that session.
 */
public class FileSystemHelper {

	Session session;

	public FileSystemHelper(Session session) {
		this.session = session;
	}

	public String makePwpHomePathFile(String path) {
		return makePwpHomePathFile(path, session);
	}

	public String makePwpPathFile(String path) {
		// Resolves under PWP_HOME, the same as makePwpHomePathFile.
		return makePwpHomePathFile(path, session);
	}

	public String createUserFile(String path) {
		return createUserFile(path, session);
	}

	public static String getPwpHome(Session s) {
		String home = s == null ? null : s.getVariable("PWP_HOME");
		// An unset or empty PWP_HOME variable falls back to General.getPwpHome().
		return home == null || home.length() == 0 ? General.getPwpHome() : home;
	}

	public static String makePwpHomePathFile(String path, Session s) {
		return combine(getPwpHome(s), cleanPaths(path));
	}

	public static String makePwpHomePathFile(String path, String name, Session s) {
		String dir = makePwpHomePathFile(path, s);
		return name == null ? dir : combine(dir, name);
	}

	public static String makePwpUserHomePathFile(String path, Session s) {
		String home = s == null ? null : s.getVariable("user/home");
		// Uses the user/home setting, else PWP_HOME/user.
		if (home == null || home.length() == 0) home = combine(getPwpHome(s), "user");
		return combine(home, cleanPaths(path));
	}

	/** the path of a file in the user's folder, its folders made */
	public static String createUserFile(String path, Session s) {
		File f = new File(makePwpUserHomePathFile(path, s));
		// Only the folders are made; the file itself is not created.
		f.getParentFile().mkdirs();
		return f.getPath();
	}

	/** a name as given when it is a file, else as found in the user's folder or under PWP_HOME; null if none */
	public static String findFile(String name, Session s) {
		if (name == null || name.length() == 0) return null;
		// The order sets priority: the name as given (relative to the working folder), then the
		// user's folder, then PWP_HOME. Folders count as found too.
		String[] tries = { cleanPaths(name), makePwpUserHomePathFile(name, s), makePwpHomePathFile(name, s) };
		for (int i = 0; i < tries.length; i++)
			if (new File(tries[i]).exists()) return new File(tries[i]).getAbsolutePath();
		return null;
	}

	public static String combine(String dir, String name) {
		if (dir == null || dir.length() == 0) return name;
		if (name == null || name.length() == 0) return dir;
		// An absolute name replaces dir: combine("/a", "C:\\x") gives "C:\\x".
		if (isAbsoluteFile(name)) return name;
		char last = dir.charAt(dir.length() - 1);
		// Avoids a doubled separator: ("/a/", "b") gives "/a/b", and ("/a", "b") gives "/a" +
		// separator + "b".
		return (last == '/' || last == '\\' ? dir : dir + File.separator) + name;
	}

	public static String combine(String dir, String name, String extension) {
		return combine(dir, name + "." + extension);
	}

	/** both kinds of separator become this machine's */
	public static String cleanPaths(String path) {
		// "a\\b/c" becomes usable on either platform.
		return path == null ? null : path.replace('\\', File.separatorChar).replace('/', File.separatorChar);
	}

	public static boolean exists(String path) {
		return new File(cleanPaths(path)).exists();
	}

	public static String getExtension(String name) {
		int dot = name.lastIndexOf('.');
		// "x.tar.gz" gives "gz". "dir.d" + separator + "file" gives "", because the dot lies in a
		// folder name.
		return dot < 0 || dot < name.lastIndexOf(File.separatorChar) ? "" : name.substring(dot + 1);
	}

	public static String getOSName() {
		return System.getProperty("os.name");
	}

	public static boolean isAbsoluteFile(String path) {
		// A drive-letter form such as "C:/x" counts as absolute on any operating system.
		return new File(path).isAbsolute() || path.matches("^[A-Za-z]:[\\\\/].*");
	}
}
