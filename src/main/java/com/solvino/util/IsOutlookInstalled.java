/*
 * Finds out whether Outlook is present and which release it is, mapping its version prefix to a
 * label. The first answer, null included, is cached in static fields for all later calls. COM
 * setup and the Outlook handle are released in a finally block on every path once they are
 * obtained.
 */
package com.solvino.util;

import com.solvino.server.Session;
import com.solvino.util.files.FileSystemHelper;
import com.solvino.xml.XmlObject;

public class IsOutlookInstalled {
    
    /**
     * Cached result; it may be null, meaning Outlook was missing, unreadable or errored.
     */
    private static XmlObject olIsInstalled = null;
    /**
     * Public, so outside code can set it back to false to force a new probe.
     */
    public static boolean useCachedCheck = false;
    
    public static void main(String[] args) {
	Message.message(process(null, null).toFormattedString());
    }
	
    public static XmlObject process(XmlObject input, Session session) {
    	// On non-Windows systems this returns a fixed text node without probing; on Windows it may
    	// return null.
    	if ( FileSystemHelper.getOSName().indexOf("Win") != -1 )
	    return getOutlookObject(session);
	else
	    return new XmlObject(null, "Outlook not installed");
    }
    
    public static boolean ol2000() { return ol2000(null); }
    public static boolean ol2000(Session session) {
    	// True for both the 2000 and XP labels, so it means "2000 or XP" here.
    	return getOutlookObject(session) != null && ("Outlook/2000".equals(getOutlookObject(session).getText()) || "Outlook/XP".equals(getOutlookObject(session).getText()));
    }
    
    public static boolean olXP() { return olXP(null); }
    public static boolean olXP(Session session) {
    	return getOutlookObject(session) != null && "Outlook/XP".equals(getOutlookObject(session).getText());
    }
    
    public static XmlObject getOutlookObject() { return getOutlookObject(null); }
    public static XmlObject getOutlookObject(Session session) {
		// Once set, the cached value is returned whatever session is passed, so a session's
		// Outlook instance is only consulted on the first probe.
		if (useCachedCheck)
		    return olIsInstalled;
		olIsInstalled = _getOutlookObject(session);
		useCachedCheck = true;
		return olIsInstalled;
    }
    
    public static XmlObject _getOutlookObject() { return _getOutlookObject(null); }
    public static XmlObject _getOutlookObject(Session session) {
	int inited = 0;
	com.solvino.activex.msoutl9.OutlookApplication thisApp = null;
	try {
	    // Any Throwable from looking up the session's Outlook instance is swallowed, and the code
	    // falls back to creating a new application.
	    try { 
		// reuse the session's Outlook application if there is one
		if ( com.solvino.userapp.outlook.StaticWindowsOutlook.hasInstance(session) ) 
		    thisApp = com.solvino.userapp.outlook.StaticWindowsOutlook.getInstance(session).getOutlookApplication();
	    } catch ( Throwable t ) {
	    }
	    if ( thisApp == null )
		thisApp = com.solvino.activex.msoutl9.OutlookApplication.create();
		
	    if (thisApp == null) {
		// Outlook isn't installed or is very broken
		return null;
	    }
		
	    // inited counts successful COM initialisation, so the finally block calls Release only
	    // when InitMTA has run.
	    WindowsCOM.InitMTA(); inited++;
	    String version = thisApp.getVersion();
	    Message.message( "Checking Outlook availability:  found version '" + version + "'; " + "product id " + thisApp.getProductCode() );
	    if (version == null) {
		// Outlook exists (thisApp != null) but its version number
		// can't be fetched; fail silently.
		return null;
	    } else if (version.startsWith("10.")) {
		return new XmlObject(null, "Outlook/XP");
	    } else if (version.startsWith("9.")) {
		return new XmlObject(null, "Outlook/2000");
	    } else if (version.startsWith("8.")) {
		return new XmlObject(null, "Outlook/97");
	    } else {
		Message.logWarning("Unknown Outlook type '" + version + "'");
		return new XmlObject(null, "Outlook/?");
	    }
	} catch (Exception e) {
	    Message.logWarning("Outlook returned error " + e);
	    return null;
	} finally {
	    if ( thisApp != null ) thisApp.release();
	    // Cleanup runs on every return and on the catch path, releasing the application object
	    // before the COM initialisation.
	    if ( inited > 0 ) { WindowsCOM.Release(); inited--; }
	}

    }
    
}
