/*
 * Builds the global session once: PWP_HOME and APP_NAME are set, then each settings file found
 * under PWP_HOME/config is read into a global variable of the same name. User sessions are kept in
 * a table by id, each made on first request with the global session as its parent, so their
 * lookups fall through to the settings.
 */
package com.solvino.server;

import com.solvino.util.General;
import com.solvino.util.Message;
import com.solvino.util.files.FileSystemHelper;
import com.solvino.util.files.PocketHubPowaPath;
import com.solvino.util.files.PowaPath;
import com.solvino.xml.XmlObject;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.Hashtable;

/**
 * The global session, holding PWP_HOME and the settings read from PWP_HOME/config/NAME.xml
 * (user, devices, pim, version, server, smsconfiglist), and the user sessions by id.
 */
public class SessionFactoryBase extends SessionFactory {

	public static final String[] SETTINGS = { "user", "devices", "pim", "version", "server", "smsconfiglist" };

	Session global;
	Hashtable users = new Hashtable();
	PowaPath powaPath = new PocketHubPowaPath();

	public SessionFactoryBase() {
		global = new Session(null, "global", "global");
		// Must come before the loop: makePwpHomePathFile reads PWP_HOME from the global session to
		// place each config file.
		global.setVariable("PWP_HOME", General.getPwpHome());
		global.setVariable("APP_NAME", "PocketHub");
		for (int i = 0; i < SETTINGS.length; i++) {
			File f = new File(FileSystemHelper.makePwpHomePathFile("config/" + SETTINGS[i] + ".xml", global));
			// A missing settings file is skipped without a message; its variable stays unset.
			if (!f.exists()) continue;
			try {
				Reader r = new FileReader(f);
				try {
					// An element whose tag matches the setting name is stored as it is; otherwise
					// it is wrapped in a new element of that name.
					global.setVariable(SETTINGS[i], new XmlObject(r));
				} finally {
					r.close();
				}
			} catch (Exception e) {
				// A file that cannot be read or parsed is logged, and the remaining settings still
				// load.
				Message.logWarning("cannot read settings " + f + ": " + e);
			}
		}
	}

	public Session getGlobalSession() {
		return global;
	}

	static Session getGlobalSessionIfAny() {
		// Goes through getInstance, so the first call builds the factory and reads the settings.
		return ((SessionFactoryBase) getInstance()).getGlobalSession();
	}

	public PowaPath getPowaPath() {
		return powaPath;
	}

	/**
	 * Synchronized so that the lookup and the put act as one step, and the same id always gets the
	 * same session.
	 */
	public synchronized UserHttpSession getUserSession(String id) {
		UserHttpSession s = (UserHttpSession) users.get(id);
		if (s == null) {
			s = new UserHttpSession(global, id);
			users.put(id, s);
		}
		return s;
	}
}
