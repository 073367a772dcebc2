/*
 * Lazy XML view of an Outlook item. Full loading is wrapped in the session flag and a COM
 * apartment, and toString forces that load first. The item's LastModificationTime is converted
 * from a VB date to epoch milliseconds and added as a LastModifiedDate element with a utc child.
 * updateLastModifiedDate parses that text back.
 */
package com.solvino.userapp.outlook;

import com.solvino.activex.msoutl9.Item;
import com.solvino.util.DateRoutines;
import com.solvino.util.Releaseable;
import com.solvino.util.Windows;
import com.solvino.util.WindowsCOM;
import com.solvino.xml.LazyXmlObject;
import com.solvino.xml.XmlObject;

import java.util.Calendar;
import java.util.Date;

public class OutlookLazyXmlObject extends LazyXmlObject implements Releaseable {
 
	public void loadFully() {
		try {
			Windows.sessionActive(true);
			WindowsCOM.InitMTA();
			super.loadFully();
		} finally {
			WindowsCOM.Release();
			Windows.sessionActive(false);
		}
	}
	
	public OutlookLazyXmlObject() {
	}

	public String toString() {
		loadFully();
		return super.toString();
	}

    /**
     * release sets this to null, so any later release call, including the one from finalize, skips
     * it.
     */
    Item item = null;
	
    // returns the item's last modification time in ms, or -1 if it cannot be read
    public long updateLastModifiedDate() {
    	try {
    		WindowsCOM.InitMTA();
    		try {
    			return Long.parseLong(getLastModifiedDate().getChildText("utc"));
    		} catch (Exception ex) {
    		}
    		return -1;
    	} finally {
    		WindowsCOM.Release();
    	}
    }
	
	protected XmlObject getLastModifiedDate() {
    	 try {
             Date lastMod = DateRoutines.VBDateToJavaDate(item.getFieldAsVariant("LastModificationTime").toDate());
             Calendar cal = Calendar.getInstance();
    		 cal.setTime(lastMod);
             XmlObject date = new XmlObject("LastModifiedDate", null);
             date.add(new XmlObject("utc",
                     new Long(cal.getTime().getTime()).toString()));
             return (XmlObject) add(date, 4 | LazyXmlObject.STAY_LAZY);
         } catch (Exception e) {
         }
    	 // On any failure, including a null item, the result is null; the caller's getChildText
    	 // then throws, and the caller returns -1.
    	 return null;
	}

	public void release() {
        if(item != null) {
            item.release();
            item = null;
        }
	}
	
	protected void finalize() throws Throwable {
		release();
		super.finalize();
	}
}
