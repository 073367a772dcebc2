/*
 * Wraps Excel's Application object: openFile opens a file through its Workbooks collection and
 * wraps the result as a Workbook, and quit ends Excel.
 */
package com.solvino.activex.msexcel9;

import com.jacob.com.Dispatch;
import com.solvino.activex.DispatchReleaser;

/**  A wrapper for MS Excel's Application.
 *
 */

public class ExcelApplication extends DispatchReleaser {

	public static final String PROGID = "Excel.Application";

	public ExcelApplication(Dispatch d) {
		super(d);
	}

	public Workbook openFile(String filename) {
		return new Workbook(Dispatch.call(Dispatch.get(this,"Workbooks").toDispatch(),"Open",filename));
	}

	public void quit() {
		Dispatch.call(this,"Quit");
	}
}
