/*
 * Wraps one Outlook note item in a lazily loaded XmlObject tagged "note", with the children
 * LastModifiedDate, subject and body. getBasics loads the first two when the object is created,
 * and the contents iterator fetches any that are missing through COM, each one once, when walked
 * in non-lazy mode.
 */
package com.solvino.userapp.outlook;

import com.solvino.activex.msoutl9.Item;
import com.solvino.util.WindowsCOM;
import com.solvino.xml.LazyXmlObject;
import com.solvino.xml.StaticCheckerIterator;
import com.solvino.xml.XmlObject;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A tentative, hierarchical (XmlObject-based) definition of an MS
 * Outlook note for formatting (extensible, a la displayable ...) by
 * highly pluggable XML subsystem See also XmlObject methodology.
 */

public class NoteXmlObject extends OutlookLazyXmlObject
{
    /**
     * Sets the tag, the item and then the "id" attribute, so the item must be assigned before
     * getID reads it.
     */
    protected NoteXmlObject(OutlookNotes outlookNotes, Item noteItem)
    {
	super.setTag("note");
	super.item = noteItem;
	super.setAttribute("id",getID());
	this.outlookNotes = outlookNotes;
    }
    public void getBasics()
    {
	// With no children yet, it loads LastModifiedDate and subject from Outlook; otherwise it
	// requests them by tag name instead of adding them again.
	if (!this.getChildrenIterator(STAY_LAZY).hasNext())
	{
	    getLastModifiedDate();
	    getSubject();
	}
	else
	{
	    getChild("LastModifiedDate");
	    getChild("subject");
	}
    }

    public Iterator getContentsIterator(int mode)
    {
	return new NoteStaticCheckerIterator(this,super.getContentsIterator(mode),mode);
    }

    int i = 0;
    OutlookNotes outlookNotes = null;

    private String getID()
    {
	return super.item.getID().toString();
    }

    /**
     * Each getter attaches a fresh node read from the item's field, so calling one twice adds a
     * second child.
     */
    private XmlObject getBody() { return (XmlObject)add(item.getFieldAsXmlObject("body","Body"),4|STAY_LAZY); }
    private XmlObject getSubject() { return (XmlObject)add(item.getFieldAsXmlObject("subject","Subject"),4|STAY_LAZY); }

    /**
     * Adds missing note children after the existing ones, using one seen flag per tag; the
     * STAY_LAZY bit in the mode turns fetching off.
     */
    private static class NoteStaticCheckerIterator extends StaticCheckerIterator
    {
	public NoteStaticCheckerIterator(NoteXmlObject note, Iterator iterator, int mode)
	{
	    super(iterator); this.note = note;
	    seenLastModifiedDateStaticTag = false;
	    seenSubjectStaticTag = false;
	    seenBodyStaticTag = false;
	    stayLazy = (mode & LazyXmlObject.STAY_LAZY) == LazyXmlObject.STAY_LAZY;
	}

	/**
	 * Unlike the event iterator, it sets up COM on every call that fetches, and the finally block
	 * releases it even when a fetch throws.
	 */
	protected Object nextStatic()
	{
	    if (!stayLazy) 
	    {
		try
		{
		    WindowsCOM.InitMTA();
		    if (!seenLastModifiedDateStaticTag) { seenLastModifiedDateStaticTag=true; return note.getLastModifiedDate();}
		    if (!seenSubjectStaticTag) { seenSubjectStaticTag=true; return note.getSubject();}
		    if (!seenBodyStaticTag) { seenBodyStaticTag=true; return note.getBody();}
		}
		finally
		{	
		    WindowsCOM.Release();
		}
	    }
	    // Reached in lazy mode or once all three flags are set, which ends the iteration.
	    throw new NoSuchElementException();
	}
	/**
	 * Case-insensitive match; each tag that already exists is marked seen, so it is not fetched
	 * again.
	 */
	protected void checkStatic(String tag)
	{
	    if (stayLazy) return;
	    if (tag.equalsIgnoreCase("LastModifiedDate")) seenLastModifiedDateStaticTag = true;
	    if (tag.equalsIgnoreCase("subject")) seenSubjectStaticTag = true;
	    if (tag.equalsIgnoreCase("body")) seenBodyStaticTag = true;
	}
	protected boolean hasNextStatic()
	{
	    if (!stayLazy)
	    {
		if (!seenLastModifiedDateStaticTag) return true;
		if (!seenSubjectStaticTag) return true;
		if (!seenBodyStaticTag) return true;
	    }
	    return false;
	}
	
	private final NoteXmlObject note;
	boolean stayLazy;
	boolean seenLastModifiedDateStaticTag;
	boolean seenSubjectStaticTag;
	boolean seenBodyStaticTag;
    }

}
