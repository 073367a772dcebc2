package comhosts;

import com.jacob.com.ComFailException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.usermodel.Range;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;

/**
 * Stand-in for Microsoft Word's COM server ("Word.Application"), the part PocketHub reads:
 * Application.Documents, Quit; Documents.Open(path); Document.Name, Paragraphs;
 * Paragraphs.Count, Item(i); Paragraph.Range; Range.Text (ending in Word's paragraph mark "\r").
 * Open reads a real .doc (Word 97-2003) or .docx file with Apache POI.
 */
public class WordHost extends OfficeHost {

	public Object call(String name, Object[] args) {
		// Documents answers only Open; Word's Documents collection also has Count, Item, Add and
		// Close.
		if (name.equalsIgnoreCase("Documents")) return new OfficeHost() {
			public Object call(String n, Object[] a) {
				if (!n.equalsIgnoreCase("Open")) throw unknown(n);
				return new Document(new File(arg(a, 0).toString()));
			}
		};
		if (name.equalsIgnoreCase("Quit")) return null;
		throw unknown(name);
	}

	static class Document extends OfficeHost {
		final String name;
		final List paragraphs = new ArrayList();

		Document(File file) {
			name = file.getName();
			if (!file.isFile()) throw new ComFailException("This file could not be found. (" + file + ")");
			try {
				InputStream in = FileMagic.prepareToCheckMagic(new FileInputStream(file));
				try {
					if (FileMagic.valueOf(in) == FileMagic.OOXML) {
						XWPFDocument doc = new XWPFDocument(in);
						// getParagraphs gives only body-level paragraphs, so a .docx loses the
						// paragraphs inside tables, which Word's Paragraphs collection includes.
						List l = doc.getParagraphs();
						for (int i = 0; i < l.size(); i++) paragraphs.add(new Text(((XWPFParagraph) l.get(i)).getText() + "\r"));
						doc.close();
					} else {
						HWPFDocument doc = new HWPFDocument(in);
						Range r = doc.getRange();
						for (int i = 0; i < r.numParagraphs(); i++) paragraphs.add(new Text(Range.stripFields(r.getParagraph(i).text())));
						doc.close();
					}
				} finally {
					in.close();
				}
			} catch (Exception e) {
				throw new ComFailException("Word cannot open " + file + ": " + e.getMessage());
			}
		}

		public Object call(String n, Object[] args) {
			if (n.equalsIgnoreCase("Name")) return name;
			if (!n.equalsIgnoreCase("Paragraphs")) throw unknown(n);
			return new OfficeHost() {
				public Object call(String m, Object[] a) {
					if (m.equalsIgnoreCase("Count")) return paragraphs.size();
					if (!m.equalsIgnoreCase("Item")) throw unknown(m);
					int i = intArg(a, 0);
					if (i < 1 || i > paragraphs.size()) throw new ComFailException("The requested member of the collection does not exist.");
					return paragraphs.get(i - 1);
				}
			};
		}
	}

	/** a paragraph, and its Range */
	static class Text extends OfficeHost {
		final String text;

		Text(String text) {
			this.text = text;
		}

		public Object call(String name, Object[] args) {
			if (name.equalsIgnoreCase("Range")) return this;
			if (name.equalsIgnoreCase("Text")) return text;
			throw unknown(name);
		}
	}
}
