package comhosts;

import com.jacob.com.ComFailException;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for ACT! 6's OLE database ("ACTOLE.DATABASE"): DefaultDB, Open(path), Contact; the
 * contact view: MoveFirst, MoveNext, IsEOF, Data(field), Sort(field) (ascending), Seek(field, value).
 * The default database is the file named by the system property pwp.act.file (without that file
 * ACT! counts as not installed): tab-separated text as ACT! exports it, its first line naming the
 * fields, e.g.  Unique ID<TAB>Contact<TAB>Last Name<TAB>Company<TAB>E-mail . Names and field
 * numbers are those of FIELDS; other columns are ignored; without a Unique ID it is the line number.
 */
public class ActHost extends OfficeHost {

	static final String[] FIELDS = {"Unique ID", "Contact", "First Name", "Last Name", "Company", "Title", "Phone",
		"Home Phone", "Mobile Phone", "Fax", "E-mail", "Address 1", "City", "State", "Zip", "Country", "Web Site"};

	final String defaultDb = System.getProperty("pwp.act.file");
	List records;

	public ActHost() {
		if (defaultDb == null || !new File(defaultDb).isFile()) throw new ComFailException("ACT! is not installed (no pwp.act.file)");
	}

	public Object call(String name, Object[] args) {
		if (name.equalsIgnoreCase("DefaultDB")) return defaultDb;
		if (name.equalsIgnoreCase("Open")) {
			records = read(new File(arg(args, 0).toString()));
			return Boolean.TRUE;
		}
		if (!name.equalsIgnoreCase("Contact")) throw unknown(name);
		if (records == null) throw new ComFailException("No database is open");
		return new ContactView(new ArrayList(records));
	}

	static List read(File file) {
		try {
			List lines = Files.readAllLines(file.toPath());
			String[] head = ((String) lines.get(0)).split("\t", -1);
			int[] field = new int[head.length];
			for (int i = 0; i < head.length; i++) {
				field[i] = -1;
				for (int f = 0; f < FIELDS.length; f++) if (FIELDS[f].equalsIgnoreCase(head[i].trim())) field[i] = f;
			}
			List records = new ArrayList();
			for (int l = 1; l < lines.size(); l++) {
				if (((String) lines.get(l)).trim().length() == 0) continue;
				String[] cols = ((String) lines.get(l)).split("\t", -1);
				String[] r = new String[FIELDS.length];
				Arrays.fill(r, "");
				r[0] = String.valueOf(l);
				for (int i = 0; i < Math.min(cols.length, head.length); i++) if (field[i] >= 0) r[field[i]] = cols[i].trim();
				records.add(r);
			}
			return records;
		} catch (Exception e) {
			throw new ComFailException("ACT! can't open " + file + ": " + e);
		}
	}

	static class ContactView extends OfficeHost {
		final List records;
		int pos = 0;

		ContactView(List records) {
			this.records = records;
		}

		public Object call(String name, Object[] args) {
			if (name.equalsIgnoreCase("MoveFirst")) pos = 0;
			else if (name.equalsIgnoreCase("MoveNext")) pos = Math.min(pos + 1, records.size());
			else if (name.equalsIgnoreCase("IsEOF")) return pos >= records.size();
			else if (name.equalsIgnoreCase("Data")) {
				int f = field(args);
				if (pos >= records.size()) throw new ComFailException("No current record");
				return ((String[]) records.get(pos))[f];
			} else if (name.equalsIgnoreCase("Sort")) {
				final int f = field(args);
				Collections.sort(records, new Comparator() {
					public int compare(Object a, Object b) {
						return String.CASE_INSENSITIVE_ORDER.compare(((String[]) a)[f], ((String[]) b)[f]);
					}
				});
				pos = 0;
			} else if (name.equalsIgnoreCase("Seek")) {
				int f = field(args);
				String value = arg(args, 1).toString();
				for (pos = 0; pos < records.size() && !((String[]) records.get(pos))[f].equals(value); pos++);
				return pos < records.size();
			} else throw unknown(name);
			return null;
		}

		static int field(Object[] args) {
			int f = intArg(args, 0);
			if (f < 0 || f >= FIELDS.length) throw new ComFailException("Invalid field " + f);
			return f;
		}
	}
}
