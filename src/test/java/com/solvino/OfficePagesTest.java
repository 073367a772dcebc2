/*
 * Runs the document pages on files built inside each test: a docx and an xls written with Apache
 * POI, a tab-separated contacts export and a bare PDF header. Answers come through
 * DataPagesTest.page using the session made when the instance is created. JUnit creates a new
 * instance for each test, so every test has a session of its own. Files live in a TemporaryFolder
 * rule that removes them after each test.
 */
package com.solvino;

import static org.junit.Assert.*;

import com.solvino.browse.excel.ExcelProvider;
import com.solvino.browse.pdfish.PdfPsWindows;
import com.solvino.server.HttpRequestSession;
import com.solvino.server.Security;
import com.solvino.server.UserHttpSession;
import com.solvino.xml.XmlObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Word, Excel, ACT! and PDF pages on files made here, through the stand-in hosts. */
public class OfficePagesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	UserHttpSession user = user();

	/**
	 * Unlike DataPagesTest.user(), no home is set, because these pages take full file paths.
	 */
	UserHttpSession user() {
		UserHttpSession u = new UserHttpSession(null, "u");
		u.setVariable("security", "true");
		Security.okaySession(u);
		return u;
	}

	XmlObject page(String page, String... pairs) {
		return DataPagesTest.page(user, page, pairs);
	}

	@Test
	public void wordDocumentIsItsParagraphs() throws Exception {
		File f = tmp.newFile("three.docx");
		try (XWPFDocument d = new XWPFDocument(); FileOutputStream out = new FileOutputStream(f)) {
			// The middle paragraph holds an ampersand, which must come back as plain text once
			// parsed.
			for (String t : new String[] { "Agenda", "Budget & plans", "Close" }) d.createParagraph().createRun().setText(t);
			d.write(out);
		}
		XmlObject doc = page("word/document", "file", f.getPath()).getChild("document");
		assertEquals("three.docx", doc.getAttribute("name"));
		assertEquals(3, doc.countChildren());
		assertEquals("Budget & plans", doc.getChild(1).getText());
		// A missing file gives an error element in the answer, not an exception.
		assertTrue(page("word/document", "file", f.getPath() + ".gone").getChildText("error").contains("could not be found"));
	}

	@Test
	public void excelSheetsCellsAndFirstRowAndColumn() throws Exception {
		File f = tmp.newFile("two.xls");
		try (HSSFWorkbook b = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(f)) {
			Sheet people = b.createSheet("People");
			String[][] rows = { { "Name", "Age" }, { "Ann", "31" }, { "Bob", "42" } };
			for (int r = 0; r < rows.length; r++) {
				Row row = people.createRow(r);
				// Every value, the ages too, is stored as a string cell.
				for (int c = 0; c < 2; c++) row.createCell(c).setCellValue(rows[r][c]);
			}
			Sheet sums = b.createSheet("Sums");
			sums.createRow(0).createCell(0).setCellValue(2);
			// A formula rather than a number; the page must answer its value, 2 times 3, which the
			// test expects as 6.
			sums.createRow(1).createCell(0).setCellFormula("A1*3");
			b.write(out);
		}
		XmlObject sheets = page("excel/open", "file", f.getPath()).getChild("sheets");
		assertEquals("<sheets><sheet n=\"1\">People</sheet><sheet n=\"2\">Sums</sheet></sheets>", sheets.toString());

		// Asking for B2 answers the first row and first column as headers. The cells element holds
		// rows of cell elements, with the first row starting at B2 (31) and the next at B3 (42).
		XmlObject sheet = page("excel/cells", "sheet", "1", "cell", "B2");
		assertEquals("NameAge", sheet.getChild("row").getAllText());
		assertEquals("NameAnnBob", sheet.getChild("column").getAllText());
		XmlObject cells = sheet.getChild("cells");
		assertEquals(4, cells.countChildren());
		assertEquals("<cell ref=\"B2\">31</cell>", cells.getChild(0).getChild(0).toString());
		assertEquals("42", cells.getChild(1).getChild(0).getText());
		assertEquals("6", page("excel/cells", "sheet", "2", "cell", "A2").getChild("cells").getChild(0).getChild(0).getText());

		ExcelProvider other = ExcelProvider.initialise(user);
		ExcelProvider.initialise(user).quit();	// quits the Excel that all sessions share
		// other was created before the quit, and opening a file through it afterwards must still
		// list the same sheets.
		other.openFile(f.getPath());
		assertEquals(sheets.toString(), other.getPages().toString());
	}

	@Test
	public void actContactsListedWithFullFieldsFetchedOnce() throws Exception {
		File f = tmp.newFile("act.txt");
		Files.writeString(f.toPath(), "Unique ID\tContact\tLast Name\tCompany\tE-mail\n"
				+ "7\tCy Zane\tZane\tZeta\tcy@z.example\n9\tAnn Bell\tBell\tAcme\tann@a.example\n");
		// The page reads its export path from this property, which is cleared in finally so later
		// tests do not see it.
		System.setProperty("pwp.act.file", f.getPath());
		try {
			// Run directly rather than through page(), so that the answer object itself can be
			// printed a second time after release.
			XmlObject answer = new HttpRequestSession(user, new LinkedHashMap(), null).runPowaFile("act/contacts");
			String listed = answer.toString();
			user.release();	// ends ACT!: a second fetch of a field would fail
			// Equal text after release shows that every field was already in the answer before
			// release.
			assertEquals(listed, answer.toString());
			XmlObject folder = XmlObject.fromString(listed).getChild("folder");
			assertEquals(3, folder.countChildren());
			XmlObject ann = folder.getChild(1);
			assertEquals("39", ann.getAttribute("id"));
			assertEquals("Acme", ann.getChildText("Company"));
			// Splitting on the email counts its occurrences: exactly one, so the fields are not
			// added twice.
			assertEquals(1, listed.split("<Email>ann@").length - 1);
			assertEquals("Zeta", folder.getChild(2).getChildText("Company"));
		} finally {
			System.clearProperty("pwp.act.file");
		}
	}

	@Test
	public void pdfAnswersTheConverterError() throws Exception {
		File f = tmp.newFile("a.pdf");
		Files.writeString(f.toPath(), "%PDF-1.4\n");
		// The conversion works in .PocketHubTemp under the working directory, which is removed
		// afterwards only if the test created it.
		File temp = new File(".PocketHubTemp");
		boolean had = temp.exists();
		try {
			// The page answers the converter's failure message as text instead of throwing.
			assertTrue(page("pdf/text", "file", f.getPath()).getChildText("text").startsWith("Could not execute exec command: "));
		} finally {
			if (!had) {
				new File(temp, "temp.ps").delete();
				temp.delete();
			}
		}
	}

	@Test
	public void pdfConversionsOfTwoSessionsUseTempFilesOfTheirOwn() {
		// Two sessions must get different output files, so their conversions cannot overwrite each
		// other.
		assertNotEquals(new PdfPsWindows(user).getOutputFile(), new PdfPsWindows(user()).getOutputFile());
	}
}
