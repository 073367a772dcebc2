/*
 * Adapts an Outlook COM application to the ServiceProvider interface. The constructor creates the
 * COM object and four Outlook-backed services, and each service is given this instance so it can
 * reach the shared application, namespace and session. Calendar, contacts, email and notes are
 * always reported present, and the files service is always refused. Callers should test
 * availability before constructing and call release when done; after release, getNameSpace throws.
 */
package com.solvino.userapp.outlook;

import com.solvino.activex.msoutl9.NameSpace;
import com.solvino.activex.msoutl9.OutlookApplication;
import com.solvino.server.Session;
import com.solvino.userapp.CalendarService;
import com.solvino.userapp.ContactsService;
import com.solvino.userapp.DataInterface;
import com.solvino.userapp.EmailService;
import com.solvino.userapp.FilesService;
import com.solvino.userapp.NoSuchElementException;
import com.solvino.userapp.NotesService;
import com.solvino.userapp.ServiceProvider;
import com.solvino.userapp.ServiceUnavailableException;
import com.solvino.util.IsOutlookInstalled;
import com.solvino.util.Message;
import com.solvino.util.PwpException;
import com.solvino.util.Releaseable;
import com.solvino.util.WindowsCOM;
import com.solvino.xml.XmlObject;

public class WindowsOutlook implements ServiceProvider, Releaseable {

    /**
     * Shared COM handle that every service reaches through getOutlookApplication or getNameSpace;
     * release sets it to null.
     */
    private OutlookApplication outlookApplication;
    
    private OutlookContacts outlookContacts;
    private OutlookEmail outlookEmail;
    private OutlookNotes outlookNotes;
    private OutlookCalendar outlookCalendar;
    
    protected Session session;

    public Session getSession() {
        return session;
    }
    
    /**
     * Returns the MAPI namespace. If the first call fails, it logs a warning and tries exactly
     * once more with COM initialised as multithreaded on the current thread. COM is released
     * afterwards whether or not the retry works, so a second failure propagates to the caller.
     */
    public NameSpace getNameSpace() {
        if (outlookApplication == null) throw new PwpException("WindowsOutlook cannot getNameSpace; outlook is null (couldn't be loaded?");
        try {
            return outlookApplication.getNameSpace("MAPI");
        } catch (Exception e) {
            Message.logWarning("Couldn't get namespace (first try): ".concat(String.valueOf(e)));
            // retry with COM initialised on this thread
            try {
                WindowsCOM.InitMTA();
                return outlookApplication.getNameSpace("MAPI");
            } finally {
                WindowsCOM.Release();
            }
        }
    }

    /**
     * Must check for isAvailable first!
     */
    public WindowsOutlook(Session s) {
        // COM is initialised for the whole of construction and released in the finally block, so
        // it is undone on every path, including both PwpException throws.
        try {
            WindowsCOM.InitMTA();
            if (!isAvailableNativeCheck()) throw new PwpException("Outlook (COM object) is not available.");
        
            session = s;
            outlookApplication = OutlookApplication.create();
            if (outlookApplication == null) throw new PwpException("Outlook (COM object) is null.");
            
            // Reached only once the COM object is non-null; each service receives this provider
            // rather than the bare application.
            outlookContacts = new OutlookContacts(this);
            outlookEmail = new OutlookEmail(this);
            outlookNotes = new OutlookNotes(this);
            outlookCalendar = new OutlookCalendar(this);
        } finally {
            WindowsCOM.Release();
        }
    }

    public void release() {
        getOutlookApplication().release();
        outlookApplication = null;
    }

    public OutlookApplication getOutlookApplication() {
        return outlookApplication;
    }
    
    public boolean hasCalendarService() {
        return true;
    }

    public CalendarService getCalendarService() throws ServiceUnavailableException {
        return outlookCalendar;
    }

    public boolean hasContactsService() {
        return true;
    }

    public ContactsService getContactsService() throws ServiceUnavailableException {
        return outlookContacts;
    }

    public boolean hasEmailService() {
        return true;
    }

    public EmailService getEmailService() throws ServiceUnavailableException {
        return outlookEmail;
    }

    public boolean hasNotesService() {
        return true;
    }

    public NotesService getNotesService() throws ServiceUnavailableException {
        return outlookNotes;
    }
    

    public boolean hasFilesService() {
        return false;
    }
    public FilesService getFilesService() throws ServiceUnavailableException {
        throw new ServiceUnavailableException();
    }

    public int getNumberOfInterfaces() {
        return 4;
    }

    /**
     * Index order is 0 notes, 1 email, 2 contacts, 3 calendar, matching the count of 4 above. Any
     * other index, negative included, throws NoSuchElementException, and the files service is
     * never returned here.
     */
    public DataInterface getInterface(int i) throws NoSuchElementException {
        switch (i) {
            case 0: return outlookNotes;
            case 1: return outlookEmail;
            case 2: return outlookContacts;
            case 3: return outlookCalendar;
        }
        throw new NoSuchElementException();
    }

    public static boolean isAvailableNativeCheck() {
        return IsOutlookInstalled.ol2000();
    }
    
    /**
     * Wraps the native check as an XmlObject with a null tag whose text is the string true or
     * false.
     */
    public static XmlObject isAvailable() {
        if (isAvailableNativeCheck()) return new XmlObject(null, "true");
        return new XmlObject(null, "false");
    }

}
