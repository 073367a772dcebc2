package com.solvino.browse.doc;

import com.solvino.browse.general.Provider;
import com.solvino.server.Session;
import com.solvino.xml.XmlObject;

/**
 * A Word Provider, a class that encapsulates the task of getting an xml 
 * representation of a Word document.
 * <p>The method uses ActiveX COM interfaces to Microsoft Word
 */
public abstract class WordProvider extends Provider {

	public WordProvider(Session session) {
		super(session);
	}

	/**
	 * Each call registers a new WordCOM. getDocAsXmlStatic therefore creates one provider per
	 * request, which WordCOM.quit removes again.
	 */
	public static WordProvider initialise(Session s) {
		return (WordProvider)Provider.addProvider(new WordCOM(s));
	}
	public abstract XmlObject getDocAsXml(String name);

	public static XmlObject getDocAsXmlStatic(Session s, String name) {
		return WordProvider.initialise(s).getDocAsXml(name);
	}
}
