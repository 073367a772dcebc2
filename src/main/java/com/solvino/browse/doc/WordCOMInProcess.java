package com.solvino.browse.doc;

import com.solvino.activex.msword9.Document;
import com.solvino.activex.msword9.Documents;
import com.solvino.activex.msword9.WordApplication;
import com.solvino.server.Session;
import com.solvino.xml.XmlObject;

/**
 * Contains all MS Word code, deliberately isolating
 * this so that it can be run in a special ActiveX
 * private thread.
 */
public class WordCOMInProcess {

	Session session;

	protected WordCOMInProcess (Session session) {
		this.session = session;
	}

	WordApplication app = null;

	/**
	 * Called by reflection on the private thread. app must already be set by
	 * WordCOM.openIfNecessary, or this throws NullPointerException.
	 */
	public XmlObject getDocAsXml(String path) {
		Documents wordDocuments = app.getDocuments();
		Document thisDocument = wordDocuments.open(path);
		return thisDocument.getDocumentAsXML();
	}

	public void quit() {
		app.quit();
	}
}
