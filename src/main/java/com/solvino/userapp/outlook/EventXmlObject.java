/*
 * Wraps one Outlook calendar item in a lazily loaded XmlObject tagged "event", whose children are
 * read from the item through COM. getBasics fills in the core children (properties, start, end,
 * duration, subject, recurrence) when the object is created. The contents iterator then adds any
 * remaining children, including location and body, the first time the contents are walked in
 * non-lazy mode. Each getter reads fields from the same shared item, builds a child node and
 * attaches it with add, so getters and iterator both grow the same child list.
 */
package com.solvino.userapp.outlook;

import com.jacob.com.Dispatch;
import com.solvino.activex.msoutl9.Item;
import com.solvino.util.DateRoutines;
import com.solvino.util.Message;
import com.solvino.util.WindowsCOM;
import com.solvino.xml.LazyXmlObject;
import com.solvino.xml.StaticCheckerIterator;
import com.solvino.xml.XmlObject;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A tentative, hierarchical (XmlObject-based) definition of an MS
 * Outlook event for formatting (extensible, a la displayable ...) by
 * highly pluggable XML subsystem See also XmlObject methodology.
 */

public class EventXmlObject extends OutlookLazyXmlObject
{
    /**
     * Tags the node "event", keeps the Outlook item that every getter later reads, and sets the
     * "id" attribute from the item's ID, so the item must be set before getID runs.
     */
    protected EventXmlObject(Item eventItem)
    {
	super.setTag("event");
	super.item = eventItem;
	super.setAttribute("id",getID());
    }
    /**
     * Checking children with STAY_LAZY only inspects what is already attached, so a first call
     * loads the six core children from Outlook.
     */
    public void getBasics()
    {
	if (!getChildrenIterator(STAY_LAZY).hasNext())
	{
	    getProperties();
	    getStart();
	    getEnd();
	    getDuration();
	    getSubject();
	    getRecurrence();
	}
	else
	{
	    // Children already exist, so each core child is requested by tag name instead of being
	    // built and added a second time.
	    getChild("properties");
	    getChild("start");
	    getChild("end");
	    getChild("duration");
	    getChild("subject");	    
	    getChild("recurrence");
	}
    }

    /**
     * In non-lazy mode, walking the contents can fetch the remaining children from Outlook as a
     * side effect.
     */
    public Iterator getContentsIterator(int mode)
    {
	return new CalendarStaticCheckerIterator(this,super.getContentsIterator(mode),mode);
    }

    int i = 0;

    private String getID()
    {
	return super.item.getID().toString();
    }

    /**
     * Adds two children, "allDayEvent" ("true"/"false") and "busyStatus" (the integer as text),
     * and returns only the busyStatus node.
     */
    private XmlObject getProperties()
    {
	boolean allDayEvent = Dispatch.get(item,"AllDayEvent").getBoolean();
	int busyStatus = Dispatch.get(item,"BusyStatus").getInt();
	add(new XmlObject("allDayEvent",new Boolean(allDayEvent).toString()),4|LazyXmlObject.STAY_LAZY);
	return (XmlObject)add(new XmlObject("busyStatus",new Integer(busyStatus).toString()),4|LazyXmlObject.STAY_LAZY);
    }

    private XmlObject getStart()
    {
	Date startDate = DateRoutines.VBDateToJavaDate(item.getFieldAsVariant("Start").toDate());
	Calendar startCal = Calendar.getInstance();
	startCal.setTime(startDate);
	XmlObject start = new XmlObject("start",null);
	// The "utc" text is milliseconds since the Java epoch, taken from the converted Date; the
	// Calendar step gives back the same instant.
	start.add(new XmlObject("utc",new Long(startCal.getTime().getTime()).toString()));
	return (XmlObject)add(start,4|LazyXmlObject.STAY_LAZY);
    }
    private XmlObject getEnd()
    {
	Date endDate = DateRoutines.VBDateToJavaDate(item.getFieldAsVariant("End").toDate());
	Calendar endCal = Calendar.getInstance();
	endCal.setTime(endDate);
	XmlObject end = new XmlObject("end",null);
	end.add(new XmlObject("utc",new Long(endCal.getTime().getTime()).toString()));	
	return (XmlObject)add(end,4|LazyXmlObject.STAY_LAZY);
    }

    /**
     * Outlook's Duration is treated as minutes and stored as milliseconds, for example "90"
     * becomes 90*1000*60 = 5400000.
     */
    private XmlObject getDuration()
    {
	XmlObject duration = new XmlObject("duration",null);
	// A Duration whose text is not a whole number makes the Long constructor throw
	// NumberFormatException, and nothing here catches it.
	long dur = new Long(item.getFieldAsVariant("Duration").toString()).longValue()*1000*60;
	duration.add(new XmlObject("utc",new Long(dur).toString()));
	return (XmlObject)add(duration,4|LazyXmlObject.STAY_LAZY);
    }
    private XmlObject getLocation() { return (XmlObject)add(item.getFieldAsXmlObject("location","Location"),
							   4|LazyXmlObject.STAY_LAZY); }
    private XmlObject getSubject() { return (XmlObject)add(item.getFieldAsXmlObject("subject","Subject"),
							   4|LazyXmlObject.STAY_LAZY); }
    private XmlObject getBody() { return (XmlObject)add(item.getFieldAsXmlObject("body","Body"),
							   4|LazyXmlObject.STAY_LAZY); }
    /**
     * Always attaches a "recurrence" node and returns it, even for a non-recurring item (then it
     * is empty) or after a COM error.
     */
    private XmlObject getRecurrence()
    {
	XmlObject result = new XmlObject("recurrence",null);
	try 
	{
	    String isRecurring = item.getFieldAsVariant("IsRecurring").toString();
	    // Pattern details are read only when the IsRecurring text is exactly "-1"; any other value
	    // leaves the recurrence node with no children.
	    if (isRecurring.equals("-1"))
	    {
		Dispatch recurrence = Dispatch.call(item,"GetRecurrencePattern").toDispatch();
		int interval = Dispatch.get(recurrence,"Interval").getInt();
		int type = Dispatch.get(recurrence,"RecurrenceType").getInt();
		Dispatch.get(recurrence,"StartTime").toDate();
		int occurrences = Dispatch.get(recurrence,"Occurrences").getInt();
		boolean noEndDate = Dispatch.get(recurrence,"NoEndDate").getBoolean();
		// patternEndDate is stored as Java epoch milliseconds, like the utc values of start and
		// end.
		long patternEndDate = DateRoutines.VBDateToJavaDate(Dispatch.get(recurrence,"PatternEndDate").toDate()).getTime();
		int dayOfMonth = Dispatch.get(recurrence,"DayOfMonth").getInt();
		int monthOfYear = Dispatch.get(recurrence,"MonthOfYear").getInt();
		int instance = Dispatch.get(recurrence,"Instance").getInt();
		int dayOfWeekMask = Dispatch.get(recurrence,"DayOfWeekMask").getInt();
		result.add(new XmlObject("interval",new Integer(interval).toString()));
		result.add(new XmlObject("type",new Integer(type).toString()));
		result.add(new XmlObject("occurrences",new Integer(occurrences).toString()));
		result.add(new XmlObject("noEndDate",new Boolean(noEndDate).toString()));
		result.add(new XmlObject("patternEndDate",new Long(patternEndDate).toString()));
		result.add(new XmlObject("dayOfMonth",new Integer(dayOfMonth).toString()));
		result.add(new XmlObject("monthOfYear",new Integer(monthOfYear).toString()));		
		result.add(new XmlObject("instance",new Integer(instance).toString()));
		result.add(new XmlObject("dayOfWeekMask",new Integer(dayOfWeekMask).toString()));
	    }
	    // Added only if every step above succeeded; if one fails, isRecurring is missing and the
	    // recurrence node keeps only the fields added before the failure.
	    add(new XmlObject("isRecurring",isRecurring),4|LazyXmlObject.STAY_LAZY);	    
	}
	catch (Exception e) { Message.logWarning("while parsing getRecurrence: " + e); } 
	return (XmlObject)add(result,4|LazyXmlObject.STAY_LAZY);	    	
    }

    /**
     * Adds missing event children after the existing ones, each one once, using one seen flag per
     * tag.
     */
    private static class CalendarStaticCheckerIterator extends StaticCheckerIterator
    {
	public CalendarStaticCheckerIterator(EventXmlObject event, Iterator iterator, int mode)
	{
	    super(iterator); this.event = event;
	    seenLastModifiedDateStaticTag = false;
	    seenPropertiesStaticTag = false;
	    seenSubjectStaticTag = false;
	    seenBodyStaticTag = false;
	    seenStartStaticTag = false;
	    seenEndStaticTag = false;
	    seenDurationStaticTag = false;
	    seenLocationStaticTag = false;
	    seenRecurrenceStaticTag = false;
	    // STAY_LAZY in the mode turns off all fetching, so the iterator then yields only children
	    // that already exist.
	    stayLazy = (mode & LazyXmlObject.STAY_LAZY) == LazyXmlObject.STAY_LAZY;
	}

	/**
	 * Returns the next child that has not been seen, in this order: LastModifiedDate, properties,
	 * subject, end, start, duration, recurrence, location, body.
	 */
	protected Object nextStatic()
	{
	    if (!stayLazy) 
	    {
		boolean inited = false;
		try
		{
		    // COM is set up only while the event is not yet fully loaded, and the finally block
		    // releases it on every exit, including after a fetch throws.
		    if (!event.isLoadedFully())
		    {
			WindowsCOM.InitMTA();
			inited = true;
		    }
		    if (!seenLastModifiedDateStaticTag) { seenLastModifiedDateStaticTag=true;return event.getLastModifiedDate();}
		    if (!seenPropertiesStaticTag) { seenPropertiesStaticTag=true;return event.getProperties();}
		    if (!seenSubjectStaticTag) { seenSubjectStaticTag=true;return event.getSubject();}
		    if (!seenEndStaticTag) { seenEndStaticTag=true;return event.getEnd();}
		    if (!seenStartStaticTag) { seenStartStaticTag=true;return event.getStart();}
		    if (!seenDurationStaticTag) { seenDurationStaticTag=true;return event.getDuration();}
		    if (!seenRecurrenceStaticTag) { seenRecurrenceStaticTag=true;return event.getRecurrence();}
		    if (!seenLocationStaticTag) { seenLocationStaticTag=true;return event.getLocation();}
		    if (!seenBodyStaticTag) { seenBodyStaticTag=true;return event.getBody();}
		    // Reached only after all nine flags are set; the event is then marked fully loaded, so
		    // later iterators skip COM setup, and the NoSuchElementException below ends the
		    // iteration.
		    event.setLoadedFully(true);
		}
		finally
		{
		    if (inited) WindowsCOM.Release();
		}
	    }
	    throw new NoSuchElementException();
	}
	/**
	 * Tags are matched case-insensitively, so a child that already exists stops the same child
	 * from being fetched again. Unknown tags are ignored.
	 */
	protected void checkStatic(String tag)
	{
	    if (stayLazy) return;
	    if (tag.equalsIgnoreCase("LastModifiedDate")) seenLastModifiedDateStaticTag = true;
	    if (tag.equalsIgnoreCase("properties")) seenPropertiesStaticTag = true;
	    if (tag.equalsIgnoreCase("subject")) seenSubjectStaticTag = true;
	    if (tag.equalsIgnoreCase("end")) seenEndStaticTag = true;
	    if (tag.equalsIgnoreCase("start")) seenStartStaticTag = true;
	    if (tag.equalsIgnoreCase("duration")) seenDurationStaticTag = true;
	    if (tag.equalsIgnoreCase("Recurrence")) seenRecurrenceStaticTag = true;
	    if (tag.equalsIgnoreCase("location")) seenLocationStaticTag = true;
	    if (tag.equalsIgnoreCase("body")) seenBodyStaticTag = true;
	}
	/**
	 * Reports more elements while any of the nine flags is still false; in lazy mode it always
	 * reports none.
	 */
	protected boolean hasNextStatic()
	{
	    if (!stayLazy)
	    {
		if (!seenLastModifiedDateStaticTag) return true;
		if (!seenPropertiesStaticTag) return true;
		if (!seenSubjectStaticTag) return true;
		if (!seenStartStaticTag) return true;
		if (!seenEndStaticTag) return true;
		if (!seenDurationStaticTag) return true;
		if (!seenRecurrenceStaticTag) return true;
		if (!seenLocationStaticTag) return true;
		if (!seenBodyStaticTag) return true;
	    }
	    return false;
	}
	
	private final EventXmlObject event;
	boolean stayLazy;
	boolean seenLastModifiedDateStaticTag;
	boolean seenPropertiesStaticTag;
	boolean seenSubjectStaticTag;
	boolean seenBodyStaticTag;
	boolean seenStartStaticTag;
	boolean seenEndStaticTag;
	boolean seenDurationStaticTag;
	boolean seenLocationStaticTag;
	boolean seenRecurrenceStaticTag;
    }

}
