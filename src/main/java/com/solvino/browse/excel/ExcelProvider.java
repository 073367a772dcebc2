package com.solvino.browse.excel;

import com.solvino.browse.general.Provider;
import com.solvino.server.Session;
import com.solvino.xml.XmlObject;

public abstract class ExcelProvider extends Provider {

	public ExcelProvider(Session session) {
		super(session);
	}

	public static ExcelProvider initialise(Session s) {
		return (ExcelProvider)Provider.addProvider(new ExcelCOM(s));
	}

	/**
	 * Registers a new ExcelCOM before opening the file. If openFile throws PwpException, the
	 * provider is already registered.
	 */
	public static ExcelProvider initialise(Session s, String filename) {
		ExcelProvider p =
			(ExcelProvider)Provider.addProvider(new ExcelCOM(s));

		p.openFile(filename);
		return p;
	}

	public abstract void openFile(String filename);

	/**
	 * get a list of all pages (sheets) within the notebook
	 */
	public abstract XmlObject getPages();

	/**
	 * get the number of pages (sheets) in the notebook
	 */
	public abstract int getNumPages();

	/**
	 * set the current page (sheet) by index
	 */
	public abstract void setPage(int i);

	/**
	 * get a rectangular block of cells. Cells are assumed to start
	 * at position x1, y1, and finish at position x2, y2
	 */
	public abstract XmlObject getCells(int x1, int y1, int x2, int y2);

	/**
	 * get a square block of cells starting at position x1, y1
	 */
	public XmlObject getCells(int x1, int y1) {

		// Assume that usually the square requested will be 4x4
		return getCells(x1, y1, x1+3, y1+3);
	}

	/**
	 * this returns an XML object giving details of the first column.
	 */
	public abstract XmlObject getFirstCol();

	/**
	 * this returns an XML object giving details of the first row.
	 */
	public abstract XmlObject getFirstRow();
	
	/**
	 * Converts the leading letters of a cell reference to a 1-based column number and stops at the
	 * first non-letter. Lowercase letters are accepted. Returns "" when the string does not start
	 * with a letter.
	 */
	public String getColNumFromCell(String s) {
		s = s.trim();
		int val = 0;
		for (int i = 0; i < s.length(); i++) {
			if (Character.isLetter(s.charAt(i))) {
				char c = s.toUpperCase().charAt(i);
				// Base 26 with no zero digit, so A=1 and Z=26. For example, "AB12" gives 1*26+2 =
				// 28.
				val = (val*26)+1+(((int)c)-((int)'A'));
			}
			else {
				break;
			}
		}
		
		return val == 0 ? "" : val+"";
	}

	/**
	 * Collects every digit anywhere in the string, not just those after the letters, so "AB12"
	 * gives 12. Returns "" when there are no digits or the number is 0, as in "A0".
	 */
	public String getRowNumFromCell(String s) {
		s = s.trim();
		int val = 0;
		for (int i = 0; i < s.length(); i++) {
			if (Character.isDigit(s.charAt(i))) {
				char c = s.charAt(i);
				val = (val*10)+(((int)c)-((int)'0'));
			}
		}
		
		return val == 0 ? "" : val+"";
	}
}
