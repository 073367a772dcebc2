/*
 * Wraps an Excel workbook. Each call reaches its sheets through a new Worksheets wrapper, and
 * getSheetNames lists their names as XML numbered from 1.
 */
package com.solvino.activex.msexcel9;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;
import com.solvino.activex.DispatchReleaser;
import com.solvino.xml.XmlObject;

/**  A wrapper for an MS Excel workbook.
 *
 */

public class Workbook extends DispatchReleaser {

	/**
	 * The base constructor throws when the variant holds no object, so a Workbook always wraps a
	 * real object.
	 */
	public Workbook(Variant v) {
		super(v);
	}

	public Worksheets getWorksheets() {
		return new Worksheets(Dispatch.get(this,"Worksheets"));
	}

	/** the i-th sheet, from 1 */
	public Worksheet openWorksheet(int i) {
		return getWorksheets().item(i);
	}

	/** &lt;sheets&gt;&lt;sheet n="1"&gt;name&lt;/sheet&gt;...&lt;/sheets&gt; */
	public XmlObject getSheetNames() {
		XmlObject sheets = new XmlObject("sheets",null);
		Worksheets worksheets = getWorksheets();
		// The count is read once before the loop; with three sheets the entries get n="1", n="2"
		// and n="3".
		int n = worksheets.count();
		for (int i = 1;i <= n;i++) {
			XmlObject sheet = new XmlObject("sheet",worksheets.item(i).getName());
			sheet.setAttribute("n",""+i);
			sheets.add(sheet);
		}
		return sheets;
	}
}
