/*
 * Keeps the message list of a single MAPI inbox folder as an XML tree, and passes availability
 * checks and sending on to the MapiEmail class in the sibling mapi package. A refresh fetches the
 * inbox as an array of XML strings. It then rebuilds the folder node and adds derived children to
 * each parsed message. The inherited active-refresh set stops two overlapping refreshes of the
 * same folder. The constructor sets module and itemTag, which the base class uses to build
 * preference paths.
 */
package com.solvino.userapp.slowmapi;

import com.solvino.server.Session;
import com.solvino.userapp.EmailService;
import com.solvino.util.DateRoutines;
import com.solvino.util.Message;
import com.solvino.util.PwpException;
import com.solvino.util.WindowsDLL;
import com.solvino.xml.XmlObject;

public class MapiEmail extends MapiService implements EmailService {

    static {
	// The PWP native libraries are loaded once, when the class is first used, before any of its
	// native-backed calls run.
	WindowsDLL.loadPwpDlls();
    }

    public MapiEmail(SlowMapiDataApp dataApp) {
	super(dataApp);
	module = "email";
	itemTag = "email";
    }

    public static XmlObject isAvailable() {
	return com.solvino.userapp.mapi.MapiEmail.isAvailable();
    }

    public String getDefaultFolderName() { return "Windows Default Inbox"; }

    /**
     * Rebuilds the folder in place. The fetch comes first, so if it fails the folder keeps its old
     * contents and a PwpException is thrown.
     */
    private void privateUpdateEmailFolderXmlObject(XmlObject folder) {
	String[] messageList = new String[0];

	try {
	    messageList = (String[]) com.solvino.userapp.mapi.MapiService.getInboxString();
	} catch ( Exception e ) {
	    Message.error("" + e + "; cannot load MAPI mail.");
	    throw new PwpException(e, "cannot load MAPI mail");
	}
    
	// clear the contents and reset the name
	String folderName = folder.getChildText("name");
	// Clearing also removes the name child, so the name is read first and added back.
	folder.clearContents();
	folder.add(new XmlObject("name", folderName));

	for ( int i = 0; i < messageList.length; i++ ) {
	    // Null or empty entries in the native result are skipped rather than parsed.
	    if ( messageList[i] == null || messageList[i].length() <= 0 )
		continue;
	    XmlObject message = XmlObject.fromString(messageList[i]);
	    // Each date gets a utc child computed from the MAPI date node, next to the original date
	    // fields.
	    String utc = DateRoutines.getUTCFromMAPIDate(message.getChild("date")).toString();
	    message.getChild("date").add(new XmlObject("utc", utc));
	    // A tagless child holding the sender's name text is added under from.
	    message.getChild("from").add(new XmlObject(null, message.getChild("from").getChild("name").getText()));
	    // Every fetched message is marked read="true", whatever its state in the mailbox; the 3 is
	    // passed to add as a position argument.
	    message.add(new XmlObject("read", "true"), 3);
	    
	    folder.add(message);
	}

    }
    
    public void refreshInFolder(XmlObject folder) {
	// If a folder equal to this one is already being refreshed, this call returns at once and logs
	// a warning instead of waiting.
	if ( !addActiveRefresh(folder) ) {
	    Message.logWarning("skipping refresh of MAPI items, already active");
	    return;
	}
	
	try {
	    privateUpdateEmailFolderXmlObject(folder);
	} finally {
	    doneActiveRefresh(folder);
	}
    }

    public void save(XmlObject itemToSave) {
	throw new PwpException("Saving MAPI item not supported yet");
    }

    public XmlObject send(XmlObject email) {
	return staticSend(email);
    }

    public static XmlObject staticSend(XmlObject email) {
	return com.solvino.userapp.mapi.MapiEmail.staticSend(email);
    }

    public static boolean send(String recipientList, String ccList, String subject, String message, String attachments) {
	return com.solvino.userapp.mapi.MapiEmail.send(recipientList, ccList, subject, message, attachments);
    }

    /**
     * Manual test: uses a dummy session to build the default folder, refreshes its messages and
     * prints the resulting XML.
     */
    public static void main(String[] args) {
	Session session = Session.createDummySession("MapiEmail-Test");
	XmlObject data = new XmlObject("data", null);
	StaticMapiDataApp.refreshEmailFolders(session, data);
	StaticMapiDataApp.refreshEmailInFolder(session, data.getChild("folder"));

	Message.message("Email is:\n" + data.toFormattedString());
    }
}
