/*
 * Wraps Word's Application object, giving its Documents collection and quit.
 */
package com.solvino.activex.msword9;

import com.jacob.com.Dispatch;
import com.solvino.activex.DispatchReleaser;

/**  A wrapper for MS Word's Application.
 *
 */

public class WordApplication extends DispatchReleaser {

	/**
	 * This is the ProgID a COM Dispatch is made from; ComPwpHelper reads it by reflection, which
	 * needs it public and static.
	 */
	public static final String PROGID = "Word.Application";

	public WordApplication(Dispatch d) {
		super(d);
	}

	public Documents getDocuments() {
		return new Documents(Dispatch.get(this,"Documents"));
	}

	public void quit() {
		Dispatch.call(this,"Quit");
	}
}
