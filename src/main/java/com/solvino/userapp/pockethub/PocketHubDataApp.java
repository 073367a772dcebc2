/*
 * Builds a fixed set of data services for the pocket hub. Contacts, notes and calendar are
 * XML-file services bound back to this provider, and so to its session; email is an empty
 * implementation, and files come from a WindowsComputer. Each non-null service is also kept in
 * serviceList, which drives indexed getInterface access. The has and get pairs check the
 * individual fields, and get throws ServiceUnavailableException where a field is null.
 */
package com.solvino.userapp.pockethub;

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
import com.solvino.userapp.computer.WindowsComputer;
import com.solvino.userapp.dummy.EmptyEmail;

import java.util.ArrayList;

/**
 * A PocketHubDataApp implements ServiceProvider to give pocket hub
 * data apps access to data stores through the same interface that
 * laptops and desktops have.
 */


public class PocketHubDataApp implements ServiceProvider {

    private ContactsService contactsService;
    private NotesService notesService;
    private EmailService emailService;
    private FilesService filesService;
    private CalendarService calendarService;
    private ArrayList serviceList;

    /**
     * Package-visible so the XML services can resolve the user's home path through dataApp.session
     * when they list or save items.
     */
    Session session;

    public PocketHubDataApp(Session s) {
        session = s;
        WindowsComputer windowsComputer = new WindowsComputer();

        contactsService = new XmlContacts(this);
        notesService = new XmlNotes(this);
        calendarService = new XmlCalendar(this);
        emailService = new EmptyEmail();
        // This is the only service here that can be null, depending on WindowsComputer; the has
        // and get methods below cover that case.
        filesService = windowsComputer.getFilesService();

        // The insertion order below fixes the getInterface indexes: 0 contacts, 1 notes, 2 email,
        // 3 calendar, 4 files. A null service is skipped, so later entries shift down and leave no
        // gap.
        serviceList = new ArrayList(3);

        addService(contactsService);
        addService(notesService);
        addService(emailService);
        addService(calendarService);
        addService(filesService);

    }

    protected void addService(DataInterface service) {
        if (service != null) serviceList.add(service);
    }

    protected void checkServiceAvailable(DataInterface service) throws ServiceUnavailableException {
        if (service == null) throw new ServiceUnavailableException();
    }

    public boolean hasContactsService() {
        return contactsService != null;
    }

    public ContactsService getContactsService() throws ServiceUnavailableException {
        checkServiceAvailable(contactsService);
        return contactsService;
    }

    public boolean hasEmailService() {
        return emailService != null;
    }

    public EmailService getEmailService() throws ServiceUnavailableException {
        checkServiceAvailable(emailService);
        return emailService;
    }

    public boolean hasNotesService() {
        return notesService != null;
    }

    public NotesService getNotesService() throws ServiceUnavailableException {
        checkServiceAvailable(notesService);
        return notesService;
    }

    public boolean hasFilesService() {
        return filesService != null;
    }

    public FilesService getFilesService() throws ServiceUnavailableException {
        checkServiceAvailable(filesService);
        return filesService;
    }

    public boolean hasCalendarService() {
        return calendarService != null;
    }

    public CalendarService getCalendarService() throws ServiceUnavailableException {
        checkServiceAvailable(calendarService);
        return calendarService;
    }


    public int getNumberOfInterfaces() {
        return serviceList.size();
    }

    /**
     * Bounds checking is left to the list: any index outside 0 to size minus one, negative
     * included, becomes NoSuchElementException.
     */
    public DataInterface getInterface(int i) throws NoSuchElementException {
        try {
            return (DataInterface) serviceList.get(i);
        } catch (IndexOutOfBoundsException e) {
            throw new NoSuchElementException();
        }
    }

}
