package com.solvino.activex.msoutl9;

import com.jacob.com.Dispatch;

/**  An Outlook item of a class the wrappers don't know.
 *
 */

public class UnknownItem extends Item {

	/**
	 * Adds no behaviour; everything comes from Item.
	 */
	public UnknownItem(Dispatch i) {
		super(i);
	}
}
