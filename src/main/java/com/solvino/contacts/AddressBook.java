package com.solvino.contacts;

import com.solvino.server.Session;
import com.solvino.util.PwpException;
import com.solvino.util.files.FileSystemHelper;
import com.solvino.xml.XmlObject;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;

/*
** The user's address list: addresses.xml in the user's PocketHub folder,
** <pwpaml><record><FullName>..</FullName><LastName>..</LastName>..</record>..</pwpaml>,
** held in session variable 'addresses' (addresses/pwpaml) for Search, MakeNewCard,
** EditCard and Selection.
*/

public class AddressBook {

    public static final String FILE = "addresses.xml";

    /** loads the list into the user's session, unless it is there already */
    public static void load(Session s) {
        // A list already in the session is kept, with any edits not yet saved, instead of being
        // read again.
        if (s.getVariableObject("addresses/pwpaml") != null)
            return;
        File f = new File(FileSystemHelper.makePwpUserHomePathFile(FILE, s));
        // With no file yet the list starts empty, as <pwpaml/>.
        XmlObject list = new XmlObject("pwpaml", null);
        if (f.exists()) {
            try {
                Reader r = new FileReader(f);
                try {
                    list = new XmlObject(r);
                } finally {
                    r.close();
                }
            } catch (Exception e) {
                // A file that exists but cannot be read fails here. It does not turn into an empty
                // list, which save would then write over the file.
                throw new PwpException(e, "cannot read address list " + f);
            }
        }
        s.setVariable("addresses", list, "session");
    }

    public static void save(Session s) {
        try {
            Writer w = new FileWriter(FileSystemHelper.createUserFile(FILE, s));
            try {
                // Writes the session's copy, so load must have run in this session first.
                s.getVariableObject("addresses/pwpaml").toWriterAsXml(w);
            } finally {
                w.close();
            }
        } catch (Exception e) {
            throw new PwpException(e, "cannot write address list");
        }
    }
}
