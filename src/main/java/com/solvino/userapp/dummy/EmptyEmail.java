/*
 * An email service with no mail store behind it. Each operation logs a warning. Folder refresh
 * replaces the given list with a single folder whose id is "default", and send returns null.
 */
package com.solvino.userapp.dummy;

import com.solvino.userapp.EmailService;
import com.solvino.util.Message;
import com.solvino.xml.XmlObject;

public class EmptyEmail implements EmailService {


	public void refreshFolders(XmlObject folders) {
		Message.logWarning("Using EmptyEmail!");
		XmlObject folder = new XmlObject("folder",null);
		folder.addAttribute("id","default");
		folder.add(new XmlObject("name","PocketHub Null Email"));
		// Existing entries are cleared, so the list ends up holding only this one folder.
		folders.clearContents();
		folders.add(folder);
	}

	public void refreshInFolder(XmlObject folderToRefresh) {
		Message.logWarning("Using EmptyEmail!");
	}

	public String getDefaultFolderID() {
		return "default";
	}

	public void save(XmlObject itemToSave) {
		Message.logWarning("Using EmptyEmail!");
	}

	public XmlObject send(XmlObject emailToSend) {
		Message.logWarning("Using EmptyEmail!");
		return null;
	}

}
