package com.solvino.userapp.outlook;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;
import com.solvino.activex.msoutl9.Item;
import com.solvino.activex.msoutl9.Items;
import com.solvino.activex.msoutl9.MAPIFolder;
import com.solvino.userapp.CalendarService;
import com.solvino.util.DateRoutines;
import com.solvino.util.WindowsCOM;
import com.solvino.xml.XmlObject;

public class OutlookCalendar extends OutlookService implements CalendarService
{
	public OutlookCalendar(WindowsOutlook outlook)
	{
		super(outlook);
		olItemClassType = Items.olAppointmentItem;
		olItemInFolderType = 1;
		module = "calendar";
	}
	protected Item getOrCreateItem(String id,XmlObject xo)
	{
	    // This call nests inside the InitMTA of callers such as save. Each init here is paired
	    // with its own Release.
	    try { WindowsCOM.InitMTA(); return super.getOrCreateItem(id,xo); } finally { WindowsCOM.Release(); }
	}
    /** the default MAPIFolder for calendar items.
     */

    public MAPIFolder getDefaultFolder()
    {
	    try { WindowsCOM.InitMTA(); return windowsOutlook.getNameSpace().getDefaultFolder("calendar"); } finally { WindowsCOM.Release(); }
    }

    /** convenience method to provide a single XmlObject given an MS
     * Activex Item. Calendar items become an 'event' tag with its
     * basic children loaded; other items are handled by the base class.
     * @param item an MS Outlook activeX Object, see tlbimp-generated MS Outlook classes
     * @return XmlObject representing the item
     */

    public XmlObject createXmlObjectFromItem(Item item)
    {
	try 
	{ 
	    WindowsCOM.InitMTA();
	    // Only appointment items become EventXmlObject with their basics loaded.
	    if (item.getOlClassType() == olItemClassType)
	    {
		EventXmlObject exo = new EventXmlObject(item);
		exo.getBasics();
		return exo;
	    }
	    return super.createXmlObjectFromItem(item); 
	}
	finally { WindowsCOM.Release(); }
    }

    public void save(XmlObject event)
    {
	try
	{
	    WindowsCOM.InitMTA();
	    Variant start = new Variant();
	    // Both the start and end instants come from the start and duration utc children, which are
	    // epoch milliseconds. The end child is not read. A missing child throws before anything is
	    // written to Outlook.
	    start.putDate(DateRoutines.JavaDateToVBDate(new Double(event.getChild("start").getChildText("utc"))));
	    Variant end = new Variant();
	    // End is start plus duration. For example, 1000000 plus 3600000 gives 4600000.
	    end.putDate(DateRoutines.JavaDateToVBDate(new Double(event.getChild("start").getChildText("utc")).doubleValue()+(new Double(event.getChild("duration").getChildText("utc")).doubleValue())));
	    Item calendarItem = getOrCreateItem(event.getAttribute("id"),event);
	    calendarItem.addField("Subject", event.getChildText("subject"));
	    calendarItem.addField("Body", event.getChildText("body"));     
	    calendarItem.addField("Location", event.getChildText("location"));
	    Dispatch.put(calendarItem,"Start",start);
	    Dispatch.put(calendarItem,"End",end);
	    // Any existing recurrence is removed, so every saved event is a single occurrence.
	    Dispatch.call(calendarItem,"ClearRecurrencePattern");
	    calendarItem.save();
	    calendarItem.close();
	}
	finally 
	{
	    WindowsCOM.Release();
	}
    }
}
