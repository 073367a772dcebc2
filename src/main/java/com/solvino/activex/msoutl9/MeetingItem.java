/*
 * Wraps an Outlook meeting item with readers for its body and sender name; only toString turns a
 * COM failure into an empty string, while the two getters let the failure propagate.
 */
package com.solvino.activex.msoutl9;

import com.jacob.com.ComFailException;
import com.jacob.com.Dispatch;

public class MeetingItem extends Item {

	public MeetingItem(Dispatch i) {
		super(i);
	}

	public String getBody() {
		return Dispatch.get(this,"Body").toString();
  }

	public String getSenderName() {
		return Dispatch.get(this,"SenderName").toString();
  }



	public String toString() {
		try {
			return Dispatch.get(this,"SenderName").toString();
		} catch (ComFailException cfe) {
		}
		return "";
	}

}
