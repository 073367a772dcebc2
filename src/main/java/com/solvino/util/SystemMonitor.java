/*
 * Gathers a machine status report as XML, formats byte counts as megabytes, and handles a reboot
 * command. The status report and the reboot both call native methods from two libraries that are
 * loaded from the extras/sysmon folder under the PWP home. getSystemStatus and reboot each call
 * loadLibraries first. A failed load is only logged there, and the later native call then fails
 * inside their own catch blocks.
 */
package com.solvino.util;

import com.solvino.platform.OS;
import com.solvino.server.Session;
import com.solvino.util.files.FileSystemHelper;
import com.solvino.xml.XmlObject;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class SystemMonitor {

  public static native String getStatusXmlString();

  private static native String rebootComputerNow();
  
  /**
   * Set only once both libraries have loaded, so a failure leaves it false and the next call tries
   * again, loading psapi again too.
   */
  static boolean librariesLoaded = false;
  public static void loadLibraries( Session s) {
    if (!librariesLoaded) {
     try {
        OS.loadLibrary("psapi", 
                   FileSystemHelper.makePwpHomePathFile( "extras/sysmon", null, s));
        OS.loadLibrary("phsysmon", 
                   FileSystemHelper.makePwpHomePathFile( "extras/sysmon", null, s));
        librariesLoaded = true;
      } catch (Throwable t) {
        Message.message("unable to load libraries for SystemMonitor: " + t);
      }
    }
  }
  
  public static XmlObject getSystemStatus( Session s) {
    XmlObject result = new XmlObject("status", null);
    
    XmlObject time = new XmlObject("time", General.makeDateString());
    result.add( time);
 
    // The server's full status is nested under a pockethub element after its own tag is cleared.
    XmlObject serverStatus = StatusGetter.getInstance().getFullStatus( null, s);
    serverStatus.setTag( null);   
    XmlObject pockethub = new XmlObject("pockethub", serverStatus);
    result.add( pockethub);
    
    // native system status (processes, memory info)
    try {
      loadLibraries( s);
      
      XmlObject nativeStatus = XmlObject.fromString( getStatusXmlString().trim());
      // A native root tag of "status" is cleared like the server status above; any other tag is
      // kept.
      if ("status".equals( nativeStatus.getTag())) {
        nativeStatus.setTag( null);
      }
      result.add( nativeStatus);
    } catch (Throwable e) {
      Message.message( "Native status (processes, memory info) not available: " + e.getMessage());
    }
      
    return result;
  }
  
  /** format a value (given in bytes) in megabytes to 'precision' decimal places.
    @param mem value to be formatted
    @param precision number of decimal places
    @return a string ending in " mb"
  */
  public static String formatMemory( long mem, int precision) {
    // The pattern always gives at least one fraction digit with a US '.', so 1572864 bytes becomes
    // "1.5" and the indexOf calls below find the dot.
    String s = new DecimalFormat("0.0###################", new DecimalFormatSymbols(Locale.US)).format(mem/1024.0/1024.0);
    String mb = s.substring( 0, s.indexOf('.'));
    String frac = "";
    // With precision 0 no fraction is kept, so 1572864 bytes gives "1 mb".
    if ((precision > 0) && (s.indexOf('.')>0)) {
      frac = s.substring( s.indexOf('.'));
      // Extra digits are cut, not rounded: 1234567 bytes is 1.1773... mb, so precision 2 gives
      // "1.17 mb".
      if ((frac.length()-1) > precision) {
        frac = frac.substring( 0, 1+precision);
      }
    }
    return "" + mb + frac + " mb";    
  }
  
  /** handles a 'reboot/now' command:  invokes the native reboot and reports its result. */
  public static String reboot( Session s, String param) {
    // Only the exact, case-sensitive string NOW goes on; anything else, including null, gets the
    // error text.
    if (!"NOW".equals( param)) {
      return "Invalid shutdown parameter.";
    }
    try {
      loadLibraries( s);
      String result = rebootComputerNow();
      // A non-empty native reply is wrapped in a message, while null or an empty string is
      // returned unchanged.
      if (result != null && result.length() > 0) {
        result = "Windows returned '" + result + "'.";
      }    
      return result;
    } catch (Throwable t) {
      Message.logWarning( "Call to native reboot gave: " + t);
    }
    return "Restart could not be completed-- either this OS doesn't allow it or is not compatible with these routines.";
  }
  
}
