/*
 * Converts an Outlook appointment, reached through a COM dispatch, into an "event" XML record
 * holding its start and end times, subject and body. Each time is read as a COM date, turned into
 * a java.util.Date by DateRoutines, and then split by a Calendar into date and time fields plus
 * Unix seconds. NoteItem also uses the static day-count conversion here for its timestamps.
 */
package com.solvino.activex.msoutl9;

import com.jacob.com.ComFailException;
import com.jacob.com.Dispatch;
import com.solvino.util.DateRoutines;
import com.solvino.xml.XmlObject;

import java.util.Calendar;
import java.util.Date;

public class AppointmentItem extends Item {

	/**
	 * Adding this to a VB day count turns day 25569.0 into Unix day zero.
	 */
	public static final double VBTimeOffsetFromUnix = -25569.0;
	public static final double DaysToMilliseconds = 24*60*60*1000.0;

	public AppointmentItem(Dispatch i) {
		super(i);
	}

	public XmlObject toXmlObject() {
		XmlObject record = new XmlObject("event",null);

		{
			Date rawDate = DateRoutines.VBDateToJavaDate(Dispatch.get(this,"Start").toDate());
			// Calendar.getInstance uses the default time zone, so year through minute are local
			// clock values, while "utc" below does not depend on the zone.
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(rawDate);				
			XmlObject time = new XmlObject("start",null);			
			time.add(new XmlObject("year",new Integer(calendar.get(Calendar.YEAR))));
			// Calendar.MONTH counts from zero, so January is written as 1.
			time.add(new XmlObject("month",new Integer(calendar.get(Calendar.MONTH)+1)));
			time.add(new XmlObject("day",new Integer(calendar.get(Calendar.DAY_OF_MONTH))));

			time.add(new XmlObject("hour",new Integer(calendar.get(Calendar.HOUR_OF_DAY))));
			time.add(new XmlObject("min",new Integer(calendar.get(Calendar.MINUTE))));

			// Dividing milliseconds by 1000 with integer truncation gives whole seconds since the
			// Unix epoch.
			time.add(new XmlObject("utc",new Long(calendar.getTime().getTime()/1000).toString()));
			record.add(time);
		}

		{
			Date rawDate = DateRoutines.VBDateToJavaDate(Dispatch.get(this,"End").toDate());
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(rawDate);

			XmlObject time = new XmlObject("end",null);			
			time.add(new XmlObject("year",new Integer(calendar.get(Calendar.YEAR))));
			time.add(new XmlObject("month",new Integer(calendar.get(Calendar.MONTH)+1)));
			time.add(new XmlObject("day",new Integer(calendar.get(Calendar.DAY_OF_MONTH))));

			time.add(new XmlObject("hour",new Integer(calendar.get(Calendar.HOUR_OF_DAY))));
			time.add(new XmlObject("min",new Integer(calendar.get(Calendar.MINUTE))));

			time.add(new XmlObject("utc",new Long(calendar.getTime().getTime()/1000).toString()));
			record.add(time);
		}

		record.add(new XmlObject("title", Dispatch.get(this,"Subject").toString()));
		record.add(new XmlObject("body", Dispatch.get(this,"Body").toString()));
		return record;
	}


	/**
	 * A COM failure reading SenderName gives an empty string instead of an exception.
	 */
	public String toString() {
		try {
			return Dispatch.get(this,"SenderName").toString();
		} catch (ComFailException cfe) {
		}
		return "";
	}



	/**
	 * Example: 25570.5 becomes (25570.5 - 25569) * 86400000 = 129600000 ms, one and a half days
	 * after the epoch; the cast to long drops any fractional millisecond.
	 */
	public static Date VBDateToJavaDate(double vbDate) {
		return new Date((long)((vbDate + VBTimeOffsetFromUnix)*DaysToMilliseconds));
	}
}
