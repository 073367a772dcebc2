package com.solvino.activex.msoutl9;

import com.jacob.com.Dispatch;
import com.solvino.activex.DispatchReleaser;

/**  A wrapper for an Outlook recipient.
 *
 */

public class Recipient extends DispatchReleaser {

	/**
	 * Unlike the Variant constructors, this one does not check that d holds an object.
	 */
	public Recipient(Dispatch d) {
		super(d);
	}
}
