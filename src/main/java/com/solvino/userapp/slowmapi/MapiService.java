/*
 * Abstract base for the MAPI-backed services: holds the owning data app, the module and item names
 * set by subclasses, and a per-instance set of folders that are being refreshed. It always exposes
 * exactly one folder, the default one.
 */
package com.solvino.userapp.slowmapi;

import com.solvino.util.Windows;
import com.solvino.xml.XmlObject;

import java.util.Vector;

public abstract class MapiService {
    SlowMapiDataApp dataApp;
    String module;
    String itemTag;

    public MapiService(SlowMapiDataApp dataApp) {
	this.dataApp = dataApp;
    }

    /**
     * -1 is the value when no limit has been loaded; setMaxInFolder keeps -1 when the session has
     * no such preference.
     */
    protected int maxInFolder = -1;
    public void setMaxInFolder() {
	// The key is built from module, so a subclass must set module first; for email it reads
	// email/prefs/MaxInFolder.
	maxInFolder = dataApp.session.getVariableInt( module + "/prefs/MaxInFolder" , -1);
    }

    public String getDefaultFolderID() { return "default"; }
    public abstract String getDefaultFolderName();

    /**
     * Membership is checked with Vector.contains, so folders are matched with equals; access goes
     * through the two synchronized methods below.
     */
    Vector activeRefreshs = new Vector();
    static { // initialize native Windows support before any JNI calls
	Windows.init();
    }

    /**
     * Test-and-add runs under the instance lock, so only one of two concurrent callers gets true
     * for the same folder.
     */
    synchronized boolean addActiveRefresh(Object o) {
	if ( activeRefreshs.contains(o) )
	    return false;
	activeRefreshs.add(o);
	return true;
    }

    synchronized void doneActiveRefresh(Object o) {
	activeRefreshs.remove(o);
    }

    public void refreshFolders(XmlObject folders) {
	// Existing children are discarded, so the result always has exactly one folder, the default.
	folders.clearContents();
	folders.add(getDefaultFolder());
    }

    public XmlObject getDefaultFolder()
    {
	// Builds a folder element with id "default" and a name child taken from the subclass.
	XmlObject result = new XmlObject();
	result.setTag("folder");
	result.setAttribute("id", getDefaultFolderID());
	result.add(new XmlObject("name", getDefaultFolderName()));
	return result;
    }

    // refreshes the items held in the given folder
    public abstract void refreshInFolder(XmlObject folder);
}
