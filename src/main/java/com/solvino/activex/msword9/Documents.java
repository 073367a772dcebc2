/*
 * Wraps Word's Documents collection. open passes a path to Word's Open and wraps the opened
 * document.
 */
package com.solvino.activex.msword9;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;
import com.solvino.activex.DispatchReleaser;

/**  A wrapper for MS Word's Documents collection.
 *
 */

public class Documents extends DispatchReleaser {

	/**
	 * Throws when the variant holds no object.
	 */
	public Documents(Variant v) {
		super(v);
	}

	public Document open(String path) {
		return new Document(Dispatch.call(this,"Open",path));
	}
}
