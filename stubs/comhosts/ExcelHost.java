/*
 * Blank cells that carry only formatting are skipped by UsedRange below, so the used range can
 * come out smaller than in Excel, whose used range includes formatted empty cells.
 */
package comhosts;

import com.jacob.com.ComFailException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Stand-in for Microsoft Excel's COM server ("Excel.Application"), the part PocketHub reads:
 * Application.Workbooks, Quit; Workbooks.Open(path); Workbook.Name, Worksheets;
 * Worksheets.Count, Item(i); Worksheet.Name, Cells(row, column), UsedRange;
 * Range.Text (as Excel shows it), Row, Column, Rows, Columns, Count.
 * Open reads a real .xls or .xlsx file with Apache POI.
 */
public class ExcelHost extends OfficeHost {

	final List workbooks = new ArrayList();

	public Object call(String name, Object[] args) {
		if (name.equalsIgnoreCase("Workbooks")) return new OfficeHost() {
			public Object call(String n, Object[] a) {
				if (!n.equalsIgnoreCase("Open")) throw unknown(n);
				Book b = new Book(new File(arg(a, 0).toString()));
				workbooks.add(b);
				return b;
			}
		};
		if (!name.equalsIgnoreCase("Quit")) throw unknown(name);
		for (int i = 0; i < workbooks.size(); i++) {
			try {
				((Book) workbooks.get(i)).book.close();
			} catch (Exception e) {
			}
		}
		workbooks.clear();
		return null;
	}

	static class Book extends OfficeHost {
		final String name;
		final Workbook book;
		final FormulaEvaluator evaluator;
		final DataFormatter formatter = new DataFormatter();

		Book(File file) {
			name = file.getName();
			if (!file.isFile()) throw new ComFailException("'" + file + "' could not be found.");
			try {
				InputStream in = new FileInputStream(file);
				try {
					book = WorkbookFactory.create(in);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				throw new ComFailException("Excel cannot open " + file + ": " + e.getMessage());
			}
			evaluator = book.getCreationHelper().createFormulaEvaluator();
		}

		public Object call(String n, Object[] args) {
			if (n.equalsIgnoreCase("Name")) return name;
			if (!n.equalsIgnoreCase("Worksheets")) throw unknown(n);
			return new OfficeHost() {
				public Object call(String m, Object[] a) {
					if (m.equalsIgnoreCase("Count")) return book.getNumberOfSheets();
					if (!m.equalsIgnoreCase("Item")) throw unknown(m);
					// Item takes only a number here, and a sheet name is rejected as a type
					// mismatch; Excel's Worksheets.Item also accepts a sheet name.
					int i = intArg(a, 0);
					if (i < 1 || i > book.getNumberOfSheets()) throw new ComFailException("Subscript out of range");
					return new Worksheet(Book.this, book.getSheetAt(i - 1));
				}
			};
		}
	}

	static class Worksheet extends OfficeHost {
		final Book book;
		final Sheet sheet;

		Worksheet(Book book, Sheet sheet) {
			this.book = book;
			this.sheet = sheet;
		}

		public Object call(String name, Object[] args) {
			if (name.equalsIgnoreCase("Name")) return sheet.getSheetName();
			if (name.equalsIgnoreCase("Cells")) {
				int r = intArg(args, 0), c = intArg(args, 1);
				if (r < 1 || c < 1) throw new ComFailException("Application-defined or object-defined error");
				return new Cells(this, r, c, r, c, 0);
			}
			if (!name.equalsIgnoreCase("UsedRange")) throw unknown(name);
			int r1 = 0, c1 = 0, r2 = 0, c2 = 0;
			for (Iterator rows = sheet.rowIterator(); rows.hasNext(); ) {
				for (Iterator cells = ((Row) rows.next()).cellIterator(); cells.hasNext(); ) {
					Cell cell = (Cell) cells.next();
					if (cell.getCellType() == CellType.BLANK) continue;
					int r = cell.getRowIndex() + 1, c = cell.getColumnIndex() + 1;
					if (r1 == 0 || r < r1) r1 = r;
					if (c1 == 0 || c < c1) c1 = c;
					r2 = Math.max(r2, r);
					c2 = Math.max(c2, c);
				}
			}
			return r1 == 0 ? new Cells(this, 1, 1, 1, 1, 0) : new Cells(this, r1, c1, r2, c2, 0);
		}

		String text(int r, int c) {
			Row row = sheet.getRow(r - 1);
			Cell cell = row == null ? null : row.getCell(c - 1);
			return cell == null ? "" : book.formatter.formatCellValue(cell, book.evaluator);
		}
	}

	/** a Range from (r1, c1) to (r2, c2); its Count counts cells (by 0), rows (1) or columns (2) */
	static class Cells extends OfficeHost {
		final Worksheet ws;
		final int r1, c1, r2, c2, by;

		Cells(Worksheet ws, int r1, int c1, int r2, int c2, int by) {
			this.ws = ws;
			this.r1 = r1;
			this.c1 = c1;
			this.r2 = r2;
			this.c2 = c2;
			this.by = by;
		}

		public Object call(String name, Object[] args) {
			// Text is that of the top-left cell for any range; Excel gives Null for a multi-cell
			// range whose cells show different texts, and shows #### where the column is too
			// narrow.
			if (name.equalsIgnoreCase("Text")) return ws.text(r1, c1);
			if (name.equalsIgnoreCase("Row")) return r1;
			if (name.equalsIgnoreCase("Column")) return c1;
			if (name.equalsIgnoreCase("Rows")) return new Cells(ws, r1, c1, r2, c2, 1);
			if (name.equalsIgnoreCase("Columns")) return new Cells(ws, r1, c1, r2, c2, 2);
			if (!name.equalsIgnoreCase("Count")) throw unknown(name);
			int rows = r2 - r1 + 1, cols = c2 - c1 + 1;
			return by == 1 ? rows : by == 2 ? cols : rows * cols;
		}
	}
}
