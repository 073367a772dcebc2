package com.solvino.util;

import com.solvino.server.Session;
import com.solvino.xml.XmlObject;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Conversions between Java dates, COM (VB) dates and the UTC milliseconds the pages use. */
public class DateRoutines {

	static final double MS_PER_DAY = 24 * 60 * 60 * 1000.0;
	/** 1899-12-30, day zero of a VB date, as Java milliseconds (UTC) */
	static final long VB_EPOCH = -2209161600000L;

	/** a VB date (days since 1899-12-30, local time) as a Java date */
	public static Date VBDateToJavaDate(double vbDate) {
		// VB day 0 is local midnight: 1.5 is 1899-12-31 12:00 local. The zone offset is then
		// subtracted to get UTC.
		long local = VB_EPOCH + Math.round(vbDate * MS_PER_DAY);
		return new Date(local - java.util.TimeZone.getDefault().getOffset(local));
	}

	/** Java milliseconds as a VB date */
	public static double JavaDateToVBDate(double ms) {
		long t = (long) ms;
		// In UTC, ms 0 gives 25569.0, the days from 1899-12-30 to 1970-01-01.
		return (t + java.util.TimeZone.getDefault().getOffset(t) - VB_EPOCH) / MS_PER_DAY;
	}

	/** the time now in UTC milliseconds, as a tag-less object */
	public static XmlObject getCurrentUTC(XmlObject x, Session s) {
		return new XmlObject(null, Long.valueOf(System.currentTimeMillis()));
	}

	/** a MAPI date ("yyyy/MM/dd HH:mm:ss", local time) as UTC milliseconds */
	public static Long getUTCFromMAPIDate(XmlObject date) {
		try {
			// Parsed in the default time zone. Any failure, including a null date, becomes a
			// PwpException.
			return Long.valueOf(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(date.getText().trim()).getTime());
		} catch (Exception e) {
			throw new PwpException(e, "bad MAPI date");
		}
	}
}
