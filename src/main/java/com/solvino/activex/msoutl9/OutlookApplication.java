/*
 * Wraps Outlook's Application object. create goes through ComPwpHelper, which reads PROGID and
 * calls the Dispatch constructor by reflection, so both must stay public.
 */
package com.solvino.activex.msoutl9;

import com.jacob.com.Dispatch;
import com.solvino.activex.ComPwpHelper;
import com.solvino.activex.DispatchReleaser;

/**  A wrapper for Outlook's Application object.
 *
 */

public class OutlookApplication extends DispatchReleaser {

	public static final String PROGID = "Outlook.Application";

	public OutlookApplication(Dispatch d) {
		super(d);
	}

	/** null when Outlook can't be started */
	public static OutlookApplication create() {
		// The helper logs a warning and answers null on any failure, so callers must check for
		// null.
		return (OutlookApplication) ComPwpHelper.create(OutlookApplication.class);
	}

	/**
	 * The type string is passed straight to Outlook's GetNamespace.
	 */
	public NameSpace getNameSpace(String type) {
		return new NameSpace(Dispatch.call(this, "GetNamespace", type));
	}

	public String getVersion() {
		return Dispatch.get(this, "Version").toString();
	}

	public String getProductCode() {
		return Dispatch.get(this, "ProductCode").toString();
	}
}
