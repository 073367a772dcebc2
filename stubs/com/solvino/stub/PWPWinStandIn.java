package com.solvino.stub;

/*
 * Stands in for PWPWin.dll, PocketHub's Windows library (registry, shell folders and links,
 * launch, MAPI mail and contacts, TAPI modems, dial-in server, WAP gateway, home relay start).
 * stubs/native/PWPWin.c, built by Maven into target/native/libPWPWin.so, hands each native
 * method of the tree on to the static method of the same name here. Its files, under PWP_HOME:
 *   server/registry.properties  the registry: "<hkey in hex>\<key>\<name>=value"; none is shipped
 *   server/pwpwin.properties    settings: modems=<name>|<line id>;<name>|<line id>...
 *                               relay.server=host:port (default localhost:8080), relay.exchange=host:port,
 *                               relay.user, relay.key: the home relay started by startHomeRelay
 *   mapi/                       its presence means MAPI is available
 *   mapi/inbox.xml              <inbox><email><id>1</id><subject/><from><name/><address/></from>
 *                               <date>yyyy/MM/dd HH:mm:ss</date><body/></email>...</inbox>
 *   mapi/contacts.xml           <contacts><contact><id>c1</id><FullName/><LastName/><email/>... (the
 *                               tags of MapiContacts.tagsFullContacts)</contact>...</contacts>
 *   mapi/outbox/mail*.xml       each mail sent: <email><to/>...<cc/>...<subject/><body/><attachment/>...</email>
 */

import com.solvino.proxy.relay.HomeRelay;
import com.solvino.userapp.mapi.MapiContacts;
import com.solvino.userapp.mapi.MapiEmail;
import com.solvino.util.DateRoutines;
import com.solvino.util.General;
import com.solvino.util.Message;
import com.solvino.xml.XmlObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

public class PWPWinStandIn {

	static final String REGISTRY = "server/registry.properties";
	static final String SETTINGS = "server/pwpwin.properties";

	static File home(String path) {
		return new File(General.getPwpHome(), path);
	}

	static Properties load(File f) {
		Properties p = new Properties();
		try {
			InputStream in = Files.newInputStream(f.toPath());
			try {
				p.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// no file: no values
		}
		return p;
	}

	// ---- registry

	static String regName(int hkey, String key, String name) {
		return Integer.toHexString(hkey) + "\\" + key + "\\" + name;
	}

	public static synchronized String getRegEntry(int hkey, String key, String name) {
		return load(home(REGISTRY)).getProperty(regName(hkey, key, name));
	}

	/** 0 on success, as RegSetValueEx */
	public static synchronized int setRegEntry(int hkey, String key, String name, String value) {
		File f = home(REGISTRY);
		Properties p = load(f);
		p.setProperty(regName(hkey, key, name), value == null ? "" : value);
		f.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(f);
			try {
				p.store(out, "PWPWin stand-in registry");
			} finally {
				out.close();
			}
			return 0;
		} catch (IOException e) {
			Message.logWarning("cannot write registry " + f + ": " + e);
			return 1;
		}
	}

	public static int setGsRegEntry(int hkey, String key, String name, String value) {
		return setRegEntry(hkey, key, name, value);
	}

	// ---- user, folders, links, launch

	public static String getUserName() {
		return System.getProperty("user.name");
	}

	public static String getMyDocuments() {
		return userDir("DOCUMENTS", "Documents");
	}

	public static String getDesktop() {
		return userDir("DESKTOP", "Desktop");
	}

	public static String getMyPictures() {
		return userDir("PICTURES", "Pictures");
	}

	public static String getRecentlyPath() {
		return new File(System.getProperty("user.home"), ".local/share/RecentDocuments").getPath();
	}

	/** the folder named in ~/.config/user-dirs.dirs, else ~/name */
	static String userDir(String xdg, String name) {
		String home = System.getProperty("user.home");
		try {
			List lines = Files.readAllLines(Paths.get(home, ".config", "user-dirs.dirs"));
			for (int i = 0; i < lines.size(); i++) {
				String l = (String) lines.get(i);
				if (l.startsWith("XDG_" + xdg + "_DIR="))
					return l.substring(l.indexOf('=') + 1).replace("\"", "").replace("$HOME", home);
			}
		} catch (IOException e) {
			// no XDG settings
		}
		return new File(home, name).getPath();
	}

	/** a symbolic link's target; other names as given */
	public static String getShellLink(String fn) {
		try {
			Path p = Paths.get(fn);
			if (Files.isSymbolicLink(p)) return p.toRealPath().toString();
		} catch (Exception e) {
			Message.logWarning("cannot resolve link " + fn + ": " + e);
		}
		return fn;
	}

	/** opens the file with the desktop's program: "true", or the error */
	public static String launch(String fn) {
		try {
			Process p = new ProcessBuilder("xdg-open", fn).redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			if (!p.waitFor(10, TimeUnit.SECONDS) || p.exitValue() == 0) return "true";
			return "xdg-open " + fn + " failed (exit " + p.exitValue() + ")";
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	/** the message box on the PC's screen is a line in the log */
	public static String message(String text) {
		Message.message("PWPWin message: " + text);
		return "true";
	}

	public static String getDLLVersion() {
		return build("BuildVersion");
	}

	public static String getDLLNumber() {
		return build("BuildNumber");
	}

	public static String getDLLDate() {
		return build("BuildDate");
	}

	/** the library is built with the server: its build's values */
	static String build(String name) {
		Properties p = new Properties();
		try {
			InputStream in = PWPWinStandIn.class.getResourceAsStream("/build.properties");
			try {
				p.load(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Message.logWarning("no build.properties: " + e);
		}
		return p.getProperty(name);
	}

	// ---- associated processes

	static boolean dialin;

	public static int notifyDllOnWebServerStart() {
		Message.message("PWPWin stand-in: web server start noted");
		return 1;
	}

	public static int startWapGateway() {
		Message.message("PWPWin stand-in: no WAP gateway on this machine");
		return 0;
	}

	public static synchronized int startPowaDialinServer() {
		Message.message("PWPWin stand-in: dial-in server started; no line is answered on this machine");
		dialin = true;
		return 1;
	}

	/** 1 if the dial-in server ran */
	public static synchronized int stopPowaDialinServer() {
		int was = dialin ? 1 : 0;
		dialin = false;
		return was;
	}

	public static int startHomeRelay() {
		Properties p = load(home(SETTINGS));
		String[] server = p.getProperty("relay.server", "localhost:8080").split(":");
		String[] exchange = p.getProperty("relay.exchange", "").split(":");
		String user = p.getProperty("relay.user");
		if (exchange.length != 2 || user == null) {
			Message.logWarning("no relay.exchange=host:port and relay.user in " + home(SETTINGS) + ": home relay not started");
			return 0;
		}
		Thread t = new Thread(new HomeRelay(server[0], Integer.parseInt(server[1]), exchange[0],
				Integer.parseInt(exchange[1]), user, p.getProperty("relay.key", "")), "Home-Relay");
		t.setDaemon(true);
		t.start();
		return 1;
	}

	/** name and line id of each modem, in pairs */
	public static Object[] getModems() {
		ArrayList l = new ArrayList();
		String[] modems = load(home(SETTINGS)).getProperty("modems", "").split(";");
		for (int i = 0; i < modems.length; i++) {
			String m = modems[i];
			if (m.trim().length() == 0) continue;
			String[] nl = (m + "|").split("\\|", -1);
			l.add(nl[0].trim());
			l.add(nl[1].trim());
		}
		return (String[]) l.toArray(new String[0]);
	}

	// ---- MAPI

	public static boolean isMapiAvailable() {
		return home("mapi").isDirectory();
	}

	public static boolean isAvailableNativeCheck() {
		return isMapiAvailable();
	}

	static XmlObject mapiFile(String name) {
		File f = home("mapi/" + name);
		if (!f.isFile()) return new XmlObject();
		try {
			Reader r = Files.newBufferedReader(f.toPath());
			try {
				return new XmlObject(r);
			} finally {
				r.close();
			}
		} catch (IOException e) {
			Message.logWarning("cannot read " + f + ": " + e);
			return new XmlObject();
		}
	}

	/** each message of the inbox as XML */
	public static Object[] getInboxString() {
		ArrayList l = new ArrayList();
		for (Iterator i = mapiFile("inbox.xml").getChildrenIterator(); i.hasNext(); ) l.add(i.next().toString());
		return (String[]) l.toArray(new String[0]);
	}

	public static Object[] getBasicEmails(int max) {
		return items("inbox.xml", max, MapiEmail.tagsBasicEmail);
	}

	public static Object[] getFullEmail(String id) {
		return item("inbox.xml", id, MapiEmail.tagsFullEmail);
	}

	public static Object[] getBasicContacts(int max) {
		return items("contacts.xml", max, MapiContacts.tagsBasicContacts);
	}

	public static Object[] getFullContact(String id) {
		return item("contacts.xml", id, MapiContacts.tagsFullContacts);
	}

	/** the values of those fields for the first max items (all for max < 0) */
	static Object[] items(String file, int max, String[] tags) {
		ArrayList l = new ArrayList();
		for (Iterator i = mapiFile(file).getChildrenIterator(); i.hasNext() && (max < 0 || l.size() < max); )
			l.add(fields((XmlObject) i.next(), tags));
		return l.toArray();
	}

	static Object[] item(String file, String id, String[] tags) {
		for (Iterator i = mapiFile(file).getChildrenIterator(); i.hasNext(); ) {
			XmlObject x = (XmlObject) i.next();
			if (field(x, "id").equals(id)) return fields(x, tags);
		}
		return null;
	}

	static String[] fields(XmlObject x, String[] tags) {
		String[] values = new String[tags.length];
		for (int i = 0; i < tags.length; i++) values[i] = field(x, tags[i]);
		return values;
	}

	static String field(XmlObject x, String tag) {
		if (tag.equals("DateUTC")) return DateRoutines.getUTCFromMAPIDate(x.getChild("date")).toString();
		String path = tag.equals("entryid") ? "id" : tag.equals("from") ? "from/name"
				: tag.equals("SenderEmail") ? "from/address" : tag;
		String s = x.getChildText(path);
		return s == null ? "" : s;
	}

	/** writes the mail to mapi/outbox; false without recipients or with a missing attachment */
	public static synchronized boolean sendMail(String[] to, String[] cc, String subject, String body, String[] files) {
		if (to.length == 0) return false;
		XmlObject mail = new XmlObject("email", null);
		for (int i = 0; i < to.length; i++) mail.add(new XmlObject("to", to[i]));
		for (int i = 0; i < cc.length; i++) mail.add(new XmlObject("cc", cc[i]));
		mail.add(new XmlObject("subject", subject));
		mail.add(new XmlObject("body", body));
		for (int i = 0; i < files.length; i++) {
			if (!new File(files[i]).isFile()) {
				Message.logWarning("MAPI stand-in: no attachment " + files[i]);
				return false;
			}
			mail.add(new XmlObject("attachment", files[i]));
		}
		try {
			File dir = home("mapi/outbox");
			dir.mkdirs();
			File f = File.createTempFile("mail", ".xml", dir);
			Files.write(f.toPath(), mail.toFormattedString().getBytes(StandardCharsets.UTF_8));
			Message.message("MAPI stand-in: mail written to " + f);
			return true;
		} catch (IOException e) {
			Message.logWarning("MAPI stand-in cannot write mail: " + e);
			return false;
		}
	}
}
