package com.solvino.activex.msexcel9;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;
import com.solvino.activex.DispatchReleaser;

/**  A wrapper for MS Excel's Worksheets collection of a workbook.
 *
 */

public class Worksheets extends DispatchReleaser {

	public Worksheets(Variant v) {
		super(v);
	}

	public int count() {
		return Dispatch.get(this,"Count").toInt();
	}

	/** the i-th sheet, from 1 */
	public Worksheet item(int i) {
		// Item counts from 1; a result without an object makes the Worksheet constructor throw a
		// ComFailException.
		return new Worksheet(Dispatch.call(this,"Item",i));
	}
}
