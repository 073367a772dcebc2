package com.jacob.com;

import com.solvino.util.DateRoutines;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for JACOB's com.jacob.com.Variant: a COM value (empty, text, number, boolean, date or
 * object). Dates are VB dates (days since 1899-12-30, local time) to callers and java.util.Date to
 * hosts; conversions follow COM (a boolean reads as text "-1"/"0", text "false" as a boolean), and getInt,
 * as JACOB's, refuses a date.
 */
public class Variant {

	Object value;

	public Variant() {
	}

	public Variant(Object o) {
		value = o instanceof ComHost ? new Dispatch((ComHost) o) : o instanceof Variant ? ((Variant) o).value : o;
	}

	Object getValue() {
		return value;
	}

	public void putDate(double vbDate) {
		value = DateRoutines.VBDateToJavaDate(vbDate);
	}

	public double toDate() {
		if (value instanceof Date) {
			return DateRoutines.JavaDateToVBDate(((Date) value).getTime());
		}
		return toDouble();
	}

	public double toDouble() {
		if (value instanceof Number) return ((Number) value).doubleValue();
		if (value instanceof Boolean) return toBoolean() ? -1 : 0;
		if (value instanceof Date) return toDate();
		try {
			return value == null ? 0 : Double.parseDouble(value.toString().trim());
		} catch (NumberFormatException e) {
			throw new ComFailException("Type mismatch: '" + value + "' is not a number");
		}
	}

	public int toInt() {
		return (int) Math.round(toDouble());
	}

	/**
	 * Here getInt, getBoolean and getString convert any value but a date. JACOB's throw
	 * IllegalStateException unless the Variant already holds that type.
	 */
	public int getInt() {
		if (value instanceof Date) throw new IllegalStateException("getInt() only legal on Variants of type VariantInt, not VariantDate");
		return toInt();
	}

	public boolean toBoolean() {
		if (value instanceof Boolean) return ((Boolean) value).booleanValue();
		if (value instanceof String) {
			String s = ((String) value).trim();
			if (s.equalsIgnoreCase("true")) return true;
			if (s.equalsIgnoreCase("false") || s.length() == 0) return false;
		}
		return toDouble() != 0;
	}

	public boolean getBoolean() {
		return toBoolean();
	}

	public String getString() {
		return toString();
	}

	public Dispatch toDispatch() {
		return value instanceof Dispatch ? (Dispatch) value : new Dispatch();
	}

	public Dispatch getDispatch() {
		return toDispatch();
	}

	public Object getObject() {
		return value;
	}

	public void release() {
		value = null;
	}

	public String toString() {
		if (value == null) return "";
		if (value instanceof Boolean) return ((Boolean) value).booleanValue() ? "-1" : "0";
		if (value instanceof Date) return new SimpleDateFormat("M/d/yyyy h:mm:ss a").format((Date) value);
		return value.toString();
	}
}
