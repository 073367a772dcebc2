package comhosts;

import com.jacob.com.ComFailException;
import com.jacob.com.ComHost;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * Stand-in for Microsoft Outlook 2000 ("Outlook.Application") behind the stand-in JACOB
 * (contract in com.jacob.com.Dispatch). Its folders and items live in the XML file named by the
 * system property pwp.outlook.file; without that file Outlook counts as not installed.
 *   <outlook Version="9.0.0.2711" CurrentUser="Ann Smith &lt;ann@example.com&gt;">
 *     <folder Name="Inbox" Default="6" DefaultItemType="0">      (Default: an olDefaultFolders number)
 *       <item MessageClass="IPM.Note"><Subject>Hi</Subject><UnRead>true</UnRead>
 *         <SentOn>2002-06-01 10:00</SentOn><Attachment FileName="a.txt">base64</Attachment></item>
 *       <item MessageClass="IPM.Appointment">...<Recurrence RecurrenceType="1" Interval="1"/></item>
 *       <folder ...>a subfolder</folder></folder></outlook>
 * Item properties are child elements named as in Outlook's object model (dates "yyyy-MM-dd HH:mm[:ss]",
 * local time); EntryIDs are given to folders and items that have none, and times of creation and
 * change default to the loading of the file. Save, Close, Delete, Send and
 * a change of UnRead write the file back; Send moves mail to Sent Items (Default 5), Delete to
 * Deleted Items (Default 3) or, from there, out of the file.
 */
public class OutlookHost implements ComHost {

	static Document doc;
	static File file;
	static Date loaded;

	static final String[] CLASSES = {"IPM.Note", "43", "IPM.Appointment", "26", "IPM.Contact", "40", "IPM.StickyNote", "44"};
	static final String BOOLEANS = ",UnRead,AllDayEvent,NoEndDate,ReminderSet,";
	static final String DATES = ",Start,End,SentOn,ReceivedTime,CreationTime,LastModificationTime,PatternStartDate,PatternEndDate,StartTime,EndTime,";
	static final String NUMBERS = ",BusyStatus,Color,Importance,Sensitivity,BodyFormat,Duration,RecurrenceType,Interval,Occurrences,DayOfMonth,MonthOfYear,Instance,DayOfWeekMask,";

	public OutlookHost() {
		synchronized (OutlookHost.class) {
			String name = System.getProperty("pwp.outlook.file");
			if (name == null || !new File(name).isFile()) throw new ComFailException("Outlook is not installed (no pwp.outlook.file)");
			if (doc == null || !file.equals(new File(name))) {
				try {
					doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(name));
				} catch (Exception e) {
					throw new ComFailException("Outlook can't read " + name + ": " + e);
				}
				file = new File(name);
				loaded = new Date();
			}
		}
	}

	public void put(String n, Object v) {
		unknown(n);
	}

	public Object call(String n, Object[] a) {
		synchronized (OutlookHost.class) {
			return get(n, a);
		}
	}

	Object get(String n, Object[] a) {
		Element root = doc.getDocumentElement();
		if (is(n, "Version")) return attr(root, "Version", "9.0.0.2711");
		if (is(n, "ProductCode")) return attr(root, "ProductCode", "{00000409-78E1-11D2-B60F-006097C998E7}");
		if (is(n, "GetNamespace") && a.length == 1 && "MAPI".equalsIgnoreCase("" + a[0])) return new Space();
		return unknown(n);
	}

	/** what every Outlook object shares: calls answered one at a time, by name */
	abstract static class Obj implements ComHost {

		public Object call(String name, Object[] args) {
			synchronized (OutlookHost.class) {
				return get(name, args);
			}
		}

		public void put(String name, Object value) {
			synchronized (OutlookHost.class) {
				set(name, value);
			}
		}

		abstract Object get(String n, Object[] a);

		void set(String n, Object v) {
			unknown(n);
		}
	}

	static class Space extends Obj {
		Object get(String n, Object[] a) {
			if (is(n, "Folders")) return new Folders(doc.getDocumentElement());
			if (is(n, "CurrentUser")) return new Person(attr(doc.getDocumentElement(), "CurrentUser", "Outlook User"));
			if (is(n, "GetDefaultFolder")) return new Folder(defaultFolder(num(a[0]), false));
			if (is(n, "GetFolderFromID")) return new Folder(find("folder", "" + a[0]));
			if (is(n, "GetItemFromID")) {
				Element e = find("item", "" + a[0]);
				return new Item(e, (Element) e.getParentNode());
			}
			return unknown(n);
		}
	}

	static class Folders extends Obj {
		Element parent;
		int next;

		Folders(Element parent) {
			this.parent = parent;
		}

		Object get(String n, Object[] a) {
			List l = children(parent, "folder");
			if (is(n, "Count")) return l.size();
			// Item takes only a position here, and GetNext goes on from it; Outlook's Folders.Item
			// also accepts a folder name, and raises an error for an index past the end, where
			// this stub returns null.
			if (is(n, "GetFirst")) next = 0;
			else if (is(n, "Item")) next = num(a[0]) - 1;
			else if (!is(n, "GetNext")) return unknown(n);
			return next < l.size() ? new Folder((Element) l.get(next++)) : null;
		}
	}

	static class Folder extends Obj {
		Element f;

		Folder(Element f) {
			this.f = f;
		}

		Object get(String n, Object[] a) {
			if (is(n, "Name")) return attr(f, "Name", "");
			if (is(n, "Description")) return attr(f, "Description", "");
			if (is(n, "EntryID")) return id(f);
			if (is(n, "DefaultItemType")) return itemType(f);
			if (is(n, "Items")) return new Items(f);
			if (is(n, "Folders")) return new Folders(f);
			if (is(n, "UnReadItemCount")) {
				int c = 0;
				List l = children(f, "item");
				for (int i = 0; i < l.size(); i++)
					c += bool(text((Element) l.get(i), "UnRead")) ? 1 : 0;
				return c;
			}
			return unknown(n);
		}
	}

	static class Items extends Obj {
		Element f;
		List list = new ArrayList();
		int next;

		Items(Element f) {
			this.f = f;
		}

		Object get(String n, Object[] a) {
			if (is(n, "Count")) return children(f, "item").size();
			if (is(n, "Add")) {
				// The type argument is required here, and types 3, 4 and 6 become mail notes;
				// Outlook makes task, journal and post items for them and uses the folder's
				// default type when the argument is left out.
				int type = num(a[0]);
				Element e = doc.createElement("item");
				e.setAttribute("MessageClass", type == 1 ? "IPM.Appointment" : type == 2 ? "IPM.Contact" : type == 5 ? "IPM.StickyNote" : "IPM.Note");
				id(e);
				return new Item(e, f);
			}
			if (is(n, "GetFirst")) {
				list = children(f, "item");
				next = 0;
			} else if (is(n, "Item")) {
				list = children(f, "item");
				// Only a position is accepted; Outlook's Items.Item also finds an item by its
				// subject.
				next = num(a[0]) - 1;
			} else if (!is(n, "GetNext")) return unknown(n);
			return next < list.size() ? new Item((Element) list.get(next++), f) : null;
		}
	}

	static class Item extends Obj {
		Element e, folder;

		Item(Element e, Element folder) {
			this.e = e;
			this.folder = folder;
		}

		Object get(String n, Object[] a) {
			String mc = e.getAttribute("MessageClass");
			if (is(n, "MessageClass")) return mc;
			if (is(n, "EntryID")) return id(e);
			if (is(n, "Class")) {
				for (int i = 0; i < CLASSES.length; i += 2)
					if (CLASSES[i].equalsIgnoreCase(mc)) return Integer.valueOf(CLASSES[i + 1]);
				return 0;
			}
			if (is(n, "Recipients")) return new Recipients(this);
			// Always empty here; Outlook's ReplyRecipients holds whatever recipients were added
			// for replies.
			if (is(n, "ReplyRecipients")) return new Recipients(null);
			if (is(n, "Attachments")) return new Attachments(e);
			if (is(n, "IsRecurring")) return child(e, "Recurrence") != null;
			if (is(n, "GetRecurrencePattern")) {
				if (child(e, "Recurrence") == null) e.appendChild(doc.createElement("Recurrence"));
				return new Recurrence(child(e, "Recurrence"));
			}
			if (is(n, "ClearRecurrencePattern")) {
				if (child(e, "Recurrence") != null) e.removeChild(child(e, "Recurrence"));
				return null;
			}
			if (is(n, "Save") || is(n, "Close") && (a.length == 0 || num(a[0]) == 0)) {
				save();
				return null;
			}
			if (is(n, "Close")) return null;
			if (is(n, "Delete")) {
				Element deleted = defaultFolder(3, true);
				if (e.getParentNode() != null) e.getParentNode().removeChild(e);
				if (folder != deleted) (folder = deleted).appendChild(e);
				write();
				return null;
			}
			if (is(n, "Send")) return send();
			if (is(n, "Reply") || is(n, "ReplyAll") || is(n, "Forward")) return answer(n);
			if (is(n, "To") || is(n, "CC") || is(n, "BCC")) {
				String names = "";
				List l = Person.list(text(e, n));
				for (int i = 0; i < l.size(); i++)
					names += (names.length() > 0 ? "; " : "") + ((Person) l.get(i)).name;
				return names;
			}
			if (is(n, "Duration") && child(e, "Start") != null && child(e, "End") != null)
				return (int) ((date(text(e, "End")).getTime() - date(text(e, "Start")).getTime()) / 60000);
			if (is(n, "Subject") && is(mc, "IPM.StickyNote"))
				return text(e, "Body").split("\r?\n")[0];
			if (is(n, "FullName") && child(e, "FullName") == null)
				return (text(e, "FirstName") + " " + text(e, "LastName")).trim();
			if (is(n, "FileAs") && child(e, "FileAs") == null)
				return text(e, "LastName") + (child(e, "FirstName") != null ? ", " + text(e, "FirstName") : "");
			if ((is(n, "HomeAddress") || is(n, "BusinessAddress")) && child(e, n) == null) {
				String s = "";
				String[] parts = {"Street", "City", "State", "PostalCode", "Country"};
				for (int i = 0; i < parts.length; i++)
					if (text(e, n + parts[i]).length() > 0) s += (s.length() > 0 ? "\n" : "") + text(e, n + parts[i]);
				return s;
			}
			// Any other name read without arguments gives the child element's text as its typed
			// value, or an empty string when the element is absent; Outlook raises an error for a
			// property the item does not have.
			if (a.length > 0) return unknown(n);
			return typed(n, text(e, n));
		}

		void set(String n, Object v) {
			Element c = child(e, n);
			// Any name is stored, read-only ones such as EntryID or Class too, where Outlook
			// refuses them; an EntryID stored this way becomes a child element and leaves the
			// attribute that EntryID reads unchanged.
			if (c == null) c = (Element) e.appendChild(doc.createElement(n));
			c.setTextContent(v instanceof Date ? format((Date) v) : BOOLEANS.contains("," + n + ",") ? "" + bool(v) : "" + v);
			if (is(n, "UnRead") && e.getParentNode() != null) write();
		}

		void save() {
			String now = format(new Date());
			if (child(e, "CreationTime") == null) set("CreationTime", now);
			set("LastModificationTime", now);
			if (e.getParentNode() == null) folder.appendChild(e);
			write();
		}

		Object send() {
			List to = Person.list(text(e, "To") + ";" + text(e, "CC") + ";" + text(e, "BCC"));
			if (to.isEmpty()) throw new ComFailException("There must be at least one name or distribution list in the To, Cc, or Bcc box.");
			for (int i = 0; i < to.size(); i++)
				if (((Person) to.get(i)).address.indexOf('@') < 0) throw new ComFailException("Outlook does not recognize one or more names.");
			Person me = new Person(attr(doc.getDocumentElement(), "CurrentUser", "Outlook User"));
			set("SenderName", me.name);
			set("SenderEmailAddress", me.address);
			set("SentOn", new Date());
			set("UnRead", "false");
			if (e.getParentNode() != null) e.getParentNode().removeChild(e);
			// Mail goes straight to Sent Items and is delivered nowhere; Outlook passes it through
			// the Outbox.
			folder = defaultFolder(5, true);
			save();
			return null;
		}

		Item answer(String how) {
			Element r = doc.createElement("item");
			r.setAttribute("MessageClass", "IPM.Note");
			id(r);
			Item reply = new Item(r, defaultFolder(16, true));
			String from = text(e, "SenderName") + " <" + text(e, "SenderEmailAddress") + ">";
			if (!is(how, "Forward")) {
				String to = from;
				if (is(how, "ReplyAll")) {
					String me = new Person(attr(doc.getDocumentElement(), "CurrentUser", "")).address;
					List l = Person.list(text(e, "To"));
					for (int i = 0; i < l.size(); i++)
						if (!((Person) l.get(i)).address.equalsIgnoreCase(me)) to += "; " + ((Person) l.get(i)).spec;
					reply.set("CC", text(e, "CC"));
				}
				reply.set("To", to);
			} else {
				List l = children(e, "Attachment");
				for (int i = 0; i < l.size(); i++)
					r.appendChild(((Node) l.get(i)).cloneNode(true));
			}
			reply.set("Subject", (is(how, "Forward") ? "FW: " : "RE: ") + text(e, "Subject"));
			reply.set("Body", "\n\n-----Original Message-----\nFrom: " + from + "\nSent: " + text(e, "SentOn")
					+ "\nTo: " + text(e, "To") + "\nSubject: " + text(e, "Subject") + "\n\n" + text(e, "Body"));
			return reply;
		}
	}

	static class Person extends Obj {
		String spec, name, address;

		Person(String spec) {
			this.spec = spec.trim();
			int lt = this.spec.indexOf('<');
			name = lt >= 0 ? this.spec.substring(0, lt).trim() : this.spec;
			address = lt >= 0 ? this.spec.substring(lt + 1).replace(">", "").trim() : spec.indexOf('@') >= 0 ? name : "";
			if (name.length() == 0) name = address;
		}

		static List list(String specs) {
			List l = new ArrayList();
			String[] s = specs.split("[;,]");
			for (int i = 0; i < s.length; i++)
				if (s[i].trim().length() > 0) l.add(new Person(s[i]));
			return l;
		}

		Object get(String n, Object[] a) {
			if (is(n, "Name")) return name;
			if (is(n, "Address")) return address;
			return unknown(n);
		}
	}

	static class Recipients extends Obj {
		List list;

		Recipients(Item i) {
			list = Person.list(i == null ? "" : text(i.e, "To") + ";" + text(i.e, "CC") + ";" + text(i.e, "BCC"));
		}

		Object get(String n, Object[] a) {
			if (is(n, "Count")) return list.size();
			// Past the count this gives null; Outlook's Recipients.Item raises an error.
			if (is(n, "Item")) return num(a[0]) <= list.size() ? list.get(num(a[0]) - 1) : null;
			return unknown(n);
		}
	}

	static class Attachments extends Obj {
		Element item;

		Attachments(Element item) {
			this.item = item;
		}

		Object get(String n, Object[] a) {
			List l = children(item, "Attachment");
			if (is(n, "Count")) return l.size();
			if (a.length == 0 || !(is(n, "Item") || is(n, "Remove") || is(n, "Add"))) return unknown(n);
			if (is(n, "Add")) {
				Element at = doc.createElement("Attachment");
				File f = new File("" + a[0]);
				try {
					at.setTextContent(Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath())));
				} catch (Exception ex) {
					throw new ComFailException("Cannot add the attachment " + f + ": " + ex);
				}
				at.setAttribute("FileName", f.getName());
				return new Attachment((Element) item.appendChild(at));
			}
			if (num(a[0]) < 1 || num(a[0]) > l.size()) throw new ComFailException("Array index out of bounds.");
			Element at = (Element) l.get(num(a[0]) - 1);
			if (is(n, "Item")) return new Attachment(at);
			item.removeChild(at);
			return null;
		}
	}

	static class Attachment extends Obj {
		Element at;

		Attachment(Element at) {
			this.at = at;
		}

		Object get(String n, Object[] a) {
			if (is(n, "FileName") || is(n, "DisplayName")) return at.getAttribute("FileName");
			if (is(n, "SaveAsFile")) {
				try {
					Files.write(new File("" + a[0]).toPath(), Base64.getMimeDecoder().decode(at.getTextContent().trim()));
				} catch (Exception ex) {
					throw new ComFailException("Cannot save the attachment: " + ex);
				}
				return null;
			}
			return unknown(n);
		}
	}

	static class Recurrence extends Obj {
		Element r;

		Recurrence(Element r) {
			this.r = r;
		}

		Object get(String n, Object[] a) {
			if (a.length > 0) return unknown(n);
			if (is(n, "NoEndDate")) return !r.hasAttribute("PatternEndDate") && !r.hasAttribute("Occurrences");
			return typed(n, attr(r, n, NUMBERS.contains("," + n + ",") ? "0" : ""));
		}

		void set(String n, Object v) {
			r.setAttribute(n, v instanceof Date ? format((Date) v) : "" + v);
		}
	}

	// ---- the file

	static Element defaultFolder(int which, boolean create) {
		List l = all("folder");
		for (int i = 0; i < l.size(); i++)
			if (((Element) l.get(i)).getAttribute("Default").equals("" + which)) return (Element) l.get(i);
		if (!create) throw new ComFailException("The default folder " + which + " does not exist.");
		Element f = doc.createElement("folder");
		f.setAttribute("Name", which == 3 ? "Deleted Items" : which == 5 ? "Sent Items" : "Drafts");
		f.setAttribute("Default", "" + which);
		return (Element) doc.getDocumentElement().appendChild(f);
	}

	static int itemType(Element f) {
		if (f.hasAttribute("DefaultItemType")) return Integer.parseInt(f.getAttribute("DefaultItemType"));
		String d = f.getAttribute("Default");
		// A folder without DefaultItemType gets 0 (mail) unless it is the calendar, contacts or
		// notes folder; Outlook gives the tasks folder (13) type 3 and the journal (11) type 4.
		return d.equals("9") ? 1 : d.equals("10") ? 2 : d.equals("12") ? 5 : 0;
	}

	static Element find(String tag, String id) {
		List l = all(tag);
		for (int i = 0; i < l.size(); i++)
			if (id.equals(((Element) l.get(i)).getAttribute("EntryID"))) return (Element) l.get(i);
		throw new ComFailException("The operation failed. An object could not be found.");
	}

	static List all(String tag) {
		List l = new ArrayList();
		NodeList nl = doc.getElementsByTagName(tag);
		for (int i = 0; i < nl.getLength(); i++)
			l.add((Element) nl.item(i));
		return l;
	}

	static String id(Element x) {
		if (!x.hasAttribute("EntryID")) x.setAttribute("EntryID", UUID.randomUUID().toString().replace("-", "").toUpperCase());
		return x.getAttribute("EntryID");
	}

	static void write() {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.transform(new DOMSource(doc), new StreamResult(file));
		} catch (Exception ex) {
			throw new ComFailException("Outlook can't write " + file + ": " + ex);
		}
	}

	// ---- values

	static List children(Element p, String tag) {
		List l = new ArrayList();
		for (Node c = p.getFirstChild(); c != null; c = c.getNextSibling())
			if (c instanceof Element && c.getNodeName().equals(tag)) l.add((Element) c);
		return l;
	}

	static Element child(Element p, String tag) {
		for (Node c = p.getFirstChild(); c != null; c = c.getNextSibling())
			if (c instanceof Element && c.getNodeName().equalsIgnoreCase(tag)) return (Element) c;
		return null;
	}

	static String text(Element p, String tag) {
		Element c = child(p, tag);
		return c == null ? "" : c.getTextContent();
	}

	static String attr(Element x, String name, String dflt) {
		return x.hasAttribute(name) ? x.getAttribute(name) : dflt;
	}

	/** a stored text as the type Outlook gives that property */
	static Object typed(String n, String s) {
		if (BOOLEANS.contains("," + n + ",")) return bool(s);
		if (DATES.contains("," + n + ",") && s.length() == 0) return n.startsWith("Creation") || n.startsWith("LastMod") ? loaded : date("4501-01-01 00:00");
		if (DATES.contains("," + n + ",")) return date(s);
		if (NUMBERS.contains("," + n + ",")) return s.length() == 0 ? 0 : Integer.parseInt(s.trim());
		return s;
	}

	static boolean bool(Object v) {
		String s = ("" + v).trim();
		return s.equalsIgnoreCase("true") || s.equals("-1") || s.equals("1");
	}

	static int num(Object v) {
		if (v instanceof Number) return ((Number) v).intValue();
		try {
			return Integer.parseInt(("" + v).trim());
		} catch (NumberFormatException ex) {
			throw new ComFailException("Type mismatch: " + v);
		}
	}

	static Date date(String s) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss".substring(0, s.trim().length())).parse(s.trim());
		} catch (Exception ex) {
			throw new ComFailException("Type mismatch: date " + s);
		}
	}

	static String format(Date d) {
		return new SimpleDateFormat(d.getTime() % 60000 == 0 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd HH:mm:ss").format(d);
	}

	static boolean is(String n, String name) {
		return n.equalsIgnoreCase(name);
	}

	static Object unknown(String n) {
		throw new ComFailException("Can't map name to dispid: " + n);
	}
}
