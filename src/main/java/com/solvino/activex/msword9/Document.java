package com.solvino.activex.msword9;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;
import com.solvino.activex.DispatchReleaser;
import com.solvino.xml.XmlObject;
import com.solvino.xml.XmlUtils;

/**  A wrapper for an MS Word document.
 *
 */

public class Document extends DispatchReleaser {

	public Document(Variant v) {
		super(v);
	}

	public String getName() {
		return Dispatch.get(this,"Name").toString();
	}

	/**
	 * The document's paragraphs in order: &lt;document name="..."&gt;&lt;p&gt;text&lt;/p&gt;...;
	 * a line break within a paragraph becomes &lt;eol/&gt;.
	 */
	public XmlObject getDocumentAsXML() {
		XmlObject doc = new XmlObject("document",null);
		doc.setAttribute("name",getName());
		Dispatch paragraphs = Dispatch.get(this,"Paragraphs").toDispatch();
		int n = Dispatch.get(paragraphs,"Count").toInt();
		for (int i = 1;i <= n;i++) {
			Dispatch range = Dispatch.get(Dispatch.call(paragraphs,"Item",i).toDispatch(),"Range").toDispatch();
			doc.add(XmlUtils.createXmlObjectWithEol(new XmlObject("p",cleanText(Dispatch.get(range,"Text").toString()))));
		}
		return doc;
	}

	/** drops the paragraph mark; a manual line break (vertical tab) becomes a new line, other control characters spaces */
	static String cleanText(String text) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0;i < text.length();i++) {
			char c = text.charAt(i);
			if (c == '\u000b' || c == '\n') sb.append('\n');
			else if (c < ' ' && c != '\t') sb.append(i == text.length()-1 ? "" : " ");
			else sb.append(c);
		}
		return sb.toString();
	}
}
