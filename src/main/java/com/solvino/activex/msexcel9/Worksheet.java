package com.solvino.activex.msexcel9;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;
import com.solvino.activex.DispatchReleaser;
import com.solvino.xml.XmlObject;

/**  A wrapper for an MS Excel worksheet. Rows (y) and columns (x) count from 1.
 *
 */

public class Worksheet extends DispatchReleaser {

	public Worksheet(Variant v) {
		super(v);
	}

	public String getName() {
		return Dispatch.get(this,"Name").toString();
	}

	/** the cell's text as Excel shows it */
	public String getCellText(int x, int y) {
		// Excel's Cells takes the row first, so y and x swap places here.
		return Dispatch.get(Dispatch.call(this,"Cells",y,x).toDispatch(),"Text").toString();
	}

	/** the cells from column x1, row y1 to column x2, row y2 (both included), a &lt;row&gt; for each row */
	public XmlObject getCellsAsXml(int x1, int y1, int x2, int y2) {
		XmlObject cells = new XmlObject("cells",null);
		for (int y = y1;y <= y2;y++) {
			XmlObject row = (XmlObject)cells.add(new XmlObject("row",null));
			row.setAttribute("n",""+y);
			for (int x = x1;x <= x2;x++)
				row.add(getCell(x,y));
		}
		return cells;
	}

	/** the first row's cells, up to the last column in use and at most max */
	public XmlObject getFirstRow(int max) {
		XmlObject row = new XmlObject("row",null);
		row.setAttribute("n","1");
		int n = Math.min(max,lastUsed("Column","Columns"));
		for (int x = 1;x <= n;x++)
			row.add(getCell(x,1));
		return row;
	}

	/** the first column's cells, down to the last row in use and at most max */
	public XmlObject getFirstCol(int max) {
		XmlObject col = new XmlObject("column",null);
		// Always "A", since these are the cells of column 1.
		col.setAttribute("n","A");
		int n = Math.min(max,lastUsed("Row","Rows"));
		for (int y = 1;y <= n;y++)
			col.add(getCell(1,y));
		return col;
	}

	XmlObject getCell(int x, int y) {
		XmlObject cell = new XmlObject("cell",getCellText(x,y));
		// For example x = 28, y = 5 gives ref "AB5".
		cell.setAttribute("ref",getColumnName(x)+y);
		return cell;
	}

	/** the last row or column of the used range */
	int lastUsed(String first, String count) {
		Dispatch used = Dispatch.get(this,"UsedRange").toDispatch();
		// The first row or column of the used range plus its count, minus 1: a used range that
		// starts at column 3 and spans 4 columns ends at 3 + 4 - 1 = 6.
		return Dispatch.get(used,first).toInt()+Dispatch.get(Dispatch.get(used,count).toDispatch(),"Count").toInt()-1;
	}

	/** 1 is A, 27 is AA */
	public static String getColumnName(int x) {
		String name = "";
		// For example x = 28: (27 % 26) gives 'B', then x = 27 / 26 = 1 gives 'A', so "AB". Zero
		// or less gives "".
		for (;x > 0;x = (x-1)/26)
			name = (char)('A'+(x-1)%26)+name;
		return name;
	}
}
