/*
 * Selects the PDF/PostScript-to-text converter: initialise builds a PdfPsWindows for the session
 * and registers it, and the static helpers convert through that new instance, so each static call
 * adds one more registered converter.
 */
package com.solvino.browse.pdfish;

import com.solvino.browse.general.Provider;
import com.solvino.server.Session;
import com.solvino.xml.XmlObject;

public abstract class PdfPsProvider extends Provider {

  public PdfPsProvider(Session session) {
    super(session);
  }

  public static PdfPsProvider initialise(Session s) {
    return (PdfPsProvider) addProvider(new PdfPsWindows(s));
  }

  public abstract XmlObject getPdfAsXml(String fileName);
  public abstract XmlObject getPsAsXml(String fileName);

  public static XmlObject getPdfAsXmlStatic(Session s,String filename) {
    return initialise(s).getPdfAsXml(filename);
  }
  public static XmlObject getPsAsXmlStatic(Session s,String filename) {
    return initialise(s).getPsAsXml(filename);
  }

}  // end class PdfPsProvider
