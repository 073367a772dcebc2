/*
 * Holds one session's open Excel workbook and current worksheet, and runs the Excel calls that
 * ExcelCOM invokes by reflection on the application's private thread. openFile must run first,
 * because every page and cell method reads the workbook it stores. The cell methods fall back to
 * sheet 1 when no sheet has been chosen.
 */
package com.solvino.browse.excel;

import com.solvino.activex.msexcel9.ExcelApplication;
import com.solvino.activex.msexcel9.Workbook;
import com.solvino.activex.msexcel9.Worksheet;
import com.solvino.server.Session;
import com.solvino.xml.XmlObject;

public class ExcelCOMInProcess {
	Session session;

	protected ExcelCOMInProcess (Session session) {
		this.session = session;
	}

	/**
	 * ExcelCOM.openIfNecessary assigns this before each forwarded call, so it stays null until
	 * then.
	 */
	ExcelApplication app = null;

	protected Workbook workbook = null;
	
	public void openFile(String filename) {

		workbook = app.openFile(filename);
	}

	public XmlObject getPages() {

		return workbook.getSheetNames();
	}

	public int getNumPages() {
		return workbook.getWorksheets().count();
	}

	protected Worksheet worksheet = null;

	/**
	 * Replaces the current sheet, so later cell and first row or column calls read from sheet i.
	 */
	public void setPage(int i) {
		worksheet = workbook.openWorksheet(i);
	}

	public XmlObject getFirstCol() {
		if (worksheet == null)
			setPage(1);
		return worksheet.getFirstCol(36);
	}

	public XmlObject getFirstRow() {
		if (worksheet == null)
			setPage(1);
		return worksheet.getFirstRow(36);
	}

	public XmlObject getCells(int x1, int y1, int x2, int y2) {
		if (worksheet == null)
			setPage(1);
		return worksheet.getCellsAsXml(x1, y1, x2, y2);
	}

	public void quit() {
		app.quit();
	}
}
