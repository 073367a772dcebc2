/*
 * Base class for MAPI-backed services that expose a single folder with id "default". Subclass
 * constructors set module, itemTag, tagsBasic and tagsFull, and subclasses supply native fetches
 * for basic and full rows. refreshInFolder validates the folder, then updateFolderXmlObject
 * replaces its contents with one element per basic row built by makeXmlObject. expandXmlObject
 * adds the fields beyond tagsBasic from a full fetch. activeRefreshs stops the same folder from
 * being refreshed by two calls at once.
 */
package com.solvino.userapp.mapi;

import com.solvino.util.Message;
import com.solvino.util.PwpException;
import com.solvino.util.Windows;
import com.solvino.util.process.ThreadCaller;
import com.solvino.xml.LazyXmlObject;
import com.solvino.xml.XmlObject;

import java.util.Iterator;
import java.util.Vector;

public abstract class MapiService {
	
	static {
		Windows.init(); 
	}

	MapiDataApp dataApp;
	String module;
	String itemTag;
	public MapiService(MapiDataApp pmda) {
		dataApp = pmda;
	}
	/**
	 * Reads the maximum number of items to load from the session preferences.
	 */
	public void setMaxInFolder() {
		// The key is the module plus "/prefs/MaxInFolder", e.g. "contacts/prefs/MaxInFolder". The
		// value is -1 when the session has none.
		maxInFolder = dataApp.session.getVariableInt(module+"/prefs/MaxInFolder",-1);
	}
	
	//	how many to retrieve?
	protected int maxInFolder = -1;
	 	
	static native boolean sendMail(String [] to,String [] cc,String subject,String msg, String [] files);

	public static native Object [] getInboxString();

	public String getDefaultFolderID() {
		return "default";
	}

	public abstract String getDefaultFolderName();

	public void refreshFolders(XmlObject folders) {
		folders.clearContents();
		folders.add(getDefaultFolder());
	}

	public XmlObject getDefaultFolder() {
		XmlObject result = new XmlObject();
		result.setTag("folder");
		result.setAttribute("id",getDefaultFolderID());
		result.add(new XmlObject("name",getDefaultFolderName()));
		return result;
	}

	public void refreshInFolder(XmlObject xo) {
		setMaxInFolder();
		// Only an element tagged folder (any case) with id "default" is accepted. Anything else
		// throws PwpException.
		if(xo.getTag().equalsIgnoreCase("folder") == false) {
			throw new PwpException("MapiService object loading in folder, didn't get a folder parameter");
		}
		String id = xo.getAttribute("id");
		if("default".equals(id)) {
			updateFolderXmlObject(xo);
		}
		else {
			throw new PwpException("MapiService object only supports default folder, not '"+id+"'");
		}
	}

	/**
	 * Folders currently being refreshed, so that the same folder is not
	 * refreshed twice at the same time.
	 */
	Vector activeRefreshs = new Vector();

	/**
	 * Returns false if o is already present. The check and the add run under the instance lock, so
	 * two threads cannot both start on the same folder. Vector.contains uses equals to decide
	 * sameness.
	 */
	synchronized boolean addActiveRefresh(Object o) {
		if(activeRefreshs.contains(o)) return false;
		activeRefreshs.add(o);
		return true;
	}

	synchronized void doneActiveRefresh(Object o) {
		activeRefreshs.remove(o);
	}

	public void updateFolderXmlObject(XmlObject xo) {
		if(addActiveRefresh(xo) == false) {
			Message.logWarning("skipping refresh of MAPI items, already active");
			return;
		}
		// The finally block removes the folder from activeRefreshs even when loading fails, so a
		// later refresh is not blocked.
		try {
			Object [] messageList = new Object[0];
			try {
				messageList = getBasicItems();
			}
			catch(Exception e) {
				Message.error(""+e+"; cannot load MAPI items.");
				throw new PwpException(e, "cannot load MAPI items");
			}
			// The name is saved before clearContents and re-added afterwards, so the folder keeps
			// its name while old items are dropped.
			String folderName = xo.getChildText("name");
			xo.clearContents();
			xo.add(new XmlObject("name",folderName));
			// With a null list, the folder is left holding only its name.
			if(messageList == null) {
				Message.logWarning("MapiService got null message list when updating folder '"+folderName+"'");
				return;
			}
			for(int i=0;i<messageList.length;i++) {
				try {
					XmlObject xoi = makeXmlObject((String [])messageList[i]);
					try {
						// An empty LastName is filled with the last space-separated word of
						// FullName, e.g. "Ann Lee Smith" gives "Smith". A name without a space is
						// copied whole, because lastIndexOf returns -1.
						String ln = xoi.getChild("LastName",LazyXmlObject.STAY_LAZY).getText();
						if(ln == null || ln.length() == 0) {
							String fn = xoi.getChild("FullName",LazyXmlObject.STAY_LAZY).getText();
							if(fn.length() > 0) {
								int lns = fn.lastIndexOf(' ');
								Message.message("manually set LastName of contact "+fn);
								xoi.getChild("LastName").setContents(fn.substring(lns+1));
							}
						}
					}
					catch(Exception e) {
						// items without name fields are stored unchanged
					}
					xo.add(xoi);
				}
				catch(Exception e) {
					// A row that fails to convert is logged and skipped, and the remaining rows
					// still load.
					Message.message("Warning, couldn't read message "+i+": "+e);
				}
			}
		}
		finally {
			doneActiveRefresh(xo);
		}
	}

	public XmlObject makeXmlObject(String[] basicStrings) {
		XmlObject message = new TwoPartXmlObject(this); // this will try to do lookups. safely.
		message.setTag(itemTag);
		// Row index 0 becomes the id attribute. Indexes from 1 onward pair with tagsBasic,
		// stopping at the shorter of the two arrays.
		message.setAttribute("id",basicStrings[0]);
		for(int i=1;i<tagsBasic.length && i<basicStrings.length;i++) {
			message.add(
				new XmlObject(tagsBasic[i],basicStrings[i]),
				3 | LazyXmlObject.STAY_LAZY
			);
		}
		return message;
	}

	public abstract Object[] getBasicItemsModule();

	public Object[] getBasicItems() {
		ThreadCaller privateRunner = new ThreadCaller(new ThreadCaller.Callable() {
			public Object run(Object[] params) {
				return getBasicItemsModule();
		}});
		Object[] params = new Object[0];
		return (Object []) privateRunner.call(params);
	}

	public abstract String[] getFullItemModule(String eid);

	public String [] getFullItem(final String eid) {
		ThreadCaller privateRunner = new ThreadCaller(new ThreadCaller.Callable() {
			public Object run(Object[] params) {
				return getFullItemModule((String)params[0]);
		}});
		Object[] params = new Object[] {eid};
		return (String []) privateRunner.call(params);
	}

	/**
	 * Fetches the full row for the element's id and appends fields from index tagsBasic.length up
	 * to the shorter of tagsFull and the row. For contacts, that is FirstName through Body. A null
	 * row adds nothing and yields an empty iterator.
	 */
	protected Iterator expandXmlObject(XmlObject objToExpand) {
		String [] fVals = getFullItem(objToExpand.getAttribute("id"));

		XmlObject expansion = new XmlObject();
		if(fVals == null) {
			Message.logWarning("MapiService got null for full item '"+objToExpand.getAttribute("id")+"'");
			return expansion.getContentsIterator();
		}

		for(int i=tagsBasic.length;i<tagsFull.length && i < fVals.length;i++) {
			expansion.add(new XmlObject(tagsFull[i],fVals[i]),
				6);
		}
		Iterator it = expansion.getContentsIterator();
		while (it.hasNext()) {
			objToExpand.add(it.next());
		}
		return expansion.getContentsIterator();
	}

	/**
	 * Set by subclass constructors. tagsFull must begin with the entries of tagsBasic, since
	 * expansion skips that many.
	 */
	public String[] tagsBasic;
	public String[] tagsFull;

}
