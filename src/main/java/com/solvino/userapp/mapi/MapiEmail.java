/*
 * Provides an email service over native MAPI, covering inbox listing and sending. The static
 * initializer loads the PWP DLLs when the class initializes, which is before any of its native
 * methods can run. Listing uses the shared MapiService refresh path, and makeXmlObject reshapes
 * each row. Sending goes from staticSend, which reads fields from the email element, to send,
 * which runs privateSend through a ThreadCaller. privateSend splits comma lists and calls the
 * native sendMail.
 */
package com.solvino.userapp.mapi;

import com.solvino.userapp.EmailService;
import com.solvino.util.Message;
import com.solvino.util.PwpException;
import com.solvino.util.WindowsDLL;
import com.solvino.util.process.ThreadCaller;
import com.solvino.xml.LazyXmlObject;
import com.solvino.xml.XmlObject;

import java.util.ArrayList;
import java.util.Iterator;

public class MapiEmail  extends MapiService implements EmailService {

	static native boolean isAvailableNativeCheck();

	/**
	 * 
	 * @return true or false
	 */
	public static XmlObject isAvailable() {
		// The native check runs through ThreadCaller. Any result other than Boolean TRUE,
		// including null, yields "false".
		ThreadCaller privateRunner = new ThreadCaller(new ThreadCaller.Callable() {
			public Object run(Object[] params) {
				try {
					return new Boolean(isAvailableNativeCheck());
				}
				catch(java.lang.Error e) {
					// IF the DLL can't be found to connect the the native methods (or maybe some
					// other errors), throw a java.lang.Error.
					// We assume it's because we're on a platform without MAPI and return false in this case.
					Message.logWarning("looking for MAPI contacts gave: "+e);
					return Boolean.FALSE;
				}
			}});
		Object[] params = new Object[0];
		Object res = privateRunner.call(params);
		if(res != null && res instanceof Boolean && ((Boolean) res).booleanValue()) {
			return new XmlObject(null,"true");
		}
		else {
			return new XmlObject(null,"false");
		}
	}

	public static final String [] tagsBasicEmail = 
		new String [] { "id", "subject", "from", "DateUTC" };
	/**
	 * The first four tags are shared with tagsBasicEmail, so expansion adds only SenderEmail and
	 * body.
	 */
	public static final String [] tagsFullEmail  = 
		new String [] { "id", "subject", "from", "DateUTC", "SenderEmail", "body" };

	public String getDefaultFolderName() {
		return "Windows Default Inbox";
	}

	static native Object [] getBasicEmails(int max);
	static native Object [] getFullEmail(String eid);

	public Object[] getBasicItemsModule() {
		setMaxInFolder();
		return getBasicEmails( maxInFolder);
	}

	public String[] getFullItemModule(String eid) {
		return (String[]) getFullEmail(eid);
	}

	public MapiEmail(MapiDataApp pmda) {
		super(pmda);
		tagsBasic = tagsBasicEmail;
		tagsFull = tagsFullEmail;
		module = "email";
		itemTag = "email";
	}

	static {
		WindowsDLL.loadPwpDlls();
	}

	public XmlObject makeXmlObject(String[] basicStrings) {
		XmlObject xo = super.makeXmlObject(basicStrings);
		// The DateUTC text is copied into a nested date/utc element before the DateUTC child is
		// removed. Reversing these two steps would lose the value.
		xo.add(new XmlObject("date",new XmlObject("utc",xo.getChildText("DateUTC"))),
				3 | LazyXmlObject.STAY_LAZY);
		xo.removeChildXmlObject("DateUTC",LazyXmlObject.STAY_LAZY);
		// Every listed message is marked read with a fixed "true".
		xo.add(new XmlObject("read","true"),3 | LazyXmlObject.STAY_LAZY);
		return xo;
	}

	public void save(XmlObject itemToSave) {
		throw new PwpException("Saving MAPI item not supported yet");
	}

	public XmlObject send(XmlObject x) {
		return staticSend(x);
	}

	public static XmlObject staticSend(XmlObject x) {
		// A null email returns null rather than a "true"/"false" element.
		if(x == null) return null;
		// Missing fields or text become empty strings, so parseRecipientList receives "" rather
		// than null.
		String to = getXmlFieldSafely(x,"to");
		String cc = getXmlFieldSafely(x,"cc");
		String es = getXmlFieldSafely(x,"subject");
		String em = getXmlFieldSafely(x,"body");
		String attach = getXmlFieldSafely(x,"attachments");
		Message.message("Sending message about '"+es+"' to '"+to+"';\n"+x+
				"' attached: '"+attach+"'");
		boolean b = send(to,cc,es,em,attach);
		if(b) {
			return new XmlObject(null,"true");
		}
		else {
			return new XmlObject(null,"false");
		}
	}

	public static boolean send(final String recipientList, final String ccList, final String subject,
			final String message, final String attachments) {
		ThreadCaller privateRunner = new ThreadCaller(new ThreadCaller.Callable() {
			public Object run(Object[] params) {
				return new Boolean(privateSend((String)params[0],(String)params[1],(String)params[2],(String)params[3],(String)params[4]));
			}});
		Object[] params = new Object[] {recipientList,ccList,subject,message,attachments};
		// Only a Boolean TRUE result counts as sent. Null or any other object gives false.
		Object res = privateRunner.call(params);
		if(res != null && res instanceof Boolean && ((Boolean) res).booleanValue()) {
			return true;
		}
		else {
			return false;
		}

	}

	private static boolean privateSend(String recipientList, String ccList, String subject, String message,
			String attachments) {
		// to, cc and attachments are split on commas. Subject and body are passed through
		// unchanged.
		boolean b = sendMail(
				parseRecipientList(recipientList),
				parseRecipientList(ccList),
				subject, message,
				parseRecipientList(attachments));
		if(b) Message.message("Email message successfully queued for sending.");
		else Message.logWarning("Email message could not be sent (DLL returned false)");
		return b;
	}

	private static String getXmlFieldSafely(XmlObject x, String s) {
		if(x == null) return "";
		XmlObject o = x.getChild(s);
		if(o == null) return "";
		String r = o.getText();
		if(r == null) return "";
		return r;
	}

	/**
	 * Splits on commas and trims each piece. For example, " ann , bob" gives ["ann","bob"], and
	 * "a,,b" keeps the empty middle piece, giving three entries. Input that equals "" or "null"
	 * gives an empty array.
	 */
	static String [] parseRecipientList(String recipientList) {
		ArrayList recipientArray = new ArrayList();
		String list  = recipientList;
		while(list.indexOf(',')!=-1) {
			recipientArray.add(list.substring(0,list.indexOf(',')).trim());
			list = list.substring(list.indexOf(',')+1);
		}
		recipientArray.add(list.trim());
		String [] retval;
		if(recipientList.equals("") || recipientList.equals("null")) {
			retval = new String[0];
		}
		else {
			retval = new String [recipientArray.size()];
			int i=0;
			for(Iterator it = recipientArray.iterator();it.hasNext();i++) {
				retval[i] = (String) it.next();
			}
		}
		return retval;
	}

	/**
	 * Manual check: fetches up to five basic emails, then the full row of the first one.
	 */
	public static void main(String [] args) {
		Object [] emails = null;
		emails = getBasicEmails(5);
		getFullEmail(((String [])emails[0])[0]);

		System.out.println("got "+emails.length+" emails:");
		System.exit(0);
	}


}
