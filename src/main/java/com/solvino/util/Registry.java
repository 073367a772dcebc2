/*
 * Reads and writes values under one fixed key of the local-machine registry hive through the
 * Windows helper, mostly returning them as untagged XmlObjects. The registration, expiry and
 * product getters replace a null, empty or "error"-containing read with a default and log a
 * warning. isExpired depends on getLicenceActivation, so an approved licence skips the date check
 * entirely. setLicenceActivation writes the exact flag text that getLicenceActivation compares
 * against.
 */
package com.solvino.util;

import com.solvino.xml.XmlObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Wrapper class for system specific calls
 *
 * @see Windows
 */
public class Registry
{

  /**
   * Hive handle passed to every registry call in this class; PsToText passes the same number for
   * its Ghostscript entries.
   */
  static int HKEY_LOCAL_MACHINE = -2147483646;
  static String pocketHubKey =   "SOFTWARE\\PocketWatch Systems\\PocketHub";

  /**
   * Reads the same SERIAL_NUMBER value as getSerialNumber, and unlike the getters below it has no
   * fallback for null or error text.
   */
  public static XmlObject getProductKey() {
    return new XmlObject(null, Windows.getRegEntry(HKEY_LOCAL_MACHINE,pocketHubKey, "SERIAL_NUMBER"));
  }
  public static XmlObject getSerialNumber() {
    return new XmlObject(null, Windows.getRegEntry(HKEY_LOCAL_MACHINE,pocketHubKey, "SERIAL_NUMBER"));
  }
  public static XmlObject getRegistrationRequired() {
    String regReq = "true";
    try {
      // If getRegEntry throws, the assignment never happens and the swallowed exception leaves the
      // "true" default in place.
      regReq = Windows.getRegEntry(HKEY_LOCAL_MACHINE,pocketHubKey, "BUILD_REGISTRATION_REQUIRED");
      if (regReq==null || regReq.equals("") || regReq.toLowerCase().indexOf("error")>=0) {
        Message.logWarning("Unable to set 'registration required' field (got '"+regReq+"'), setting to 'true'");
        regReq = "true";
      }
    } catch (Exception e) {}
    return new XmlObject(null, regReq);
  }
  public static XmlObject getExpiresDate() {
    String expDate = "ERROR";
    try {
      // A failed or thrown read leaves "ERROR", which isExpired cannot parse as a date.
      expDate = Windows.getRegEntry(HKEY_LOCAL_MACHINE,pocketHubKey, "BUILD_EXPIRES_DATE");
      if (expDate==null || expDate.equals("") || expDate.toLowerCase().indexOf("error")>=0) {
        Message.logWarning("Unable to set expires field (got '"+expDate+"'), setting to 'ERROR'");
        expDate = "ERROR";
      }
    } catch (Exception e) {}
    return new XmlObject(null, expDate);
  }

  public static XmlObject getExpiresCheck() {
    String expCheck = "";
    try {
      expCheck = Windows.getRegEntry(HKEY_LOCAL_MACHINE,pocketHubKey, "BUILD_EXPIRES_CHECK");
      if (expCheck==null || expCheck.equals("") || expCheck.toLowerCase().indexOf("error")>=0) {
        Message.logWarning("Unable to set expires field (got '"+expCheck+"'), setting to ''");
        expCheck = "";
      }
    } catch (Exception e) {}
    return new XmlObject(null, expCheck);
  }

  /**
   * An approved licence returns false before any date is read; otherwise the expiry text is tried
   * with dashes, then slashes, then as "never", and anything else is logged and treated as not
   * expired.
   */
  public static boolean isExpired() {
    Date d = null;
    if (Registry.getLicenceActivation()==true)
      return false;
    
    try {
      d = new SimpleDateFormat("y-M-d").parse(getExpiresDate().toString());
      // The parsed date is midnight at the start of that day in the default time zone, so expiry
      // begins as soon as that day starts.
      return (new Date().after(d));
    } catch (ParseException e) {}
    
    try {
      d = new SimpleDateFormat("y/M/d").parse(getExpiresDate().toString());
      return (new Date().after(d));
    } catch (ParseException e) {}
    
    if ("never".equalsIgnoreCase(getExpiresDate().toString()))
      return false;
    
    Message.logWarning("unsure what the expiry date is");
    return false;
  }

  /**
   * Builds the value name from hex byte pairs, each shifted by a running offset i = i*233 % 256;
   * Java's % keeps the dividend's sign, so i can go negative, and the +256 before the final %256
   * keeps the sum in 0..255. Any exception, such as a bad hex pair, returns an empty string.
   */
  public static XmlObject getEC() {
    
    String expCheck = "";
    try {
      // the registry value name is stored encoded
      String s = "cfaaa6f17154429d1ddeef2ac09480cd521828";    	  
      char c;
      String s2 = "";
      int i = -5;
      for (int j = 0; j < s.length(); j+=2) {
        c = (char) Integer.parseInt(s.substring(j,j+2),16);
        
        i = i * 233 % 256;
        c = (char) ((c + i + 256) % 256);

        s2 = s2 + c;
    }
      
      expCheck = Windows.getRegEntry(HKEY_LOCAL_MACHINE, pocketHubKey, s2);
      
    } catch (Exception e) {
      
    }
    return new XmlObject(null, expCheck);
  }

/**
 * Same decoding scheme as getEC but with the offset starting at -11, so the same loop yields a
 * different name.
 */
public static XmlObject getED() {
    
    String expCheck = "";
    try {
      // the registry value name is stored encoded
      String s = "45107cb7a77ad82313c44570763a97ccd780";      
      char c;
          String s2 = "";
    int i = -11;
        for (int j = 0; j < s.length(); j+=2) {
    c = (char) Integer.parseInt(s.substring(j,j+2),16);
    
    i = i * 233 % 256;
    c = (char) ((c + i + 256) % 256);

    s2 = s2 + c;
        }
        
      expCheck = Windows.getRegEntry(HKEY_LOCAL_MACHINE, pocketHubKey, s2);
    } catch (Exception e) {}
    return new XmlObject(null, expCheck);
  }
  
  
  public static void setLicenceActivation(String licence) {
    try {
      Windows.setRegEntry(HKEY_LOCAL_MACHINE, pocketHubKey, "LICENCE_KEY", licence);
      // The flag is stored with surrounding spaces; getLicenceActivation accepts only that exact
      // text.
      Windows.setRegEntry(HKEY_LOCAL_MACHINE, pocketHubKey, "LICENCE_KEY_APPROVED", " true ");
    } catch (Exception e) {
      Message.logWarning("Error approving licence key "+licence+", "+e);
    }
  }
  
  /**
   * Anything other than exactly " true ", including plain "true", null or a read error, counts as
   * not approved.
   */
  public static boolean getLicenceActivation() {
    try {
      String s = Windows.getRegEntry(HKEY_LOCAL_MACHINE, pocketHubKey, "LICENCE_KEY_APPROVED");
      if (s==null)
        return false;
      if (s.equals(" true "))
        return true;
      else
        return false;
    } catch (Exception e) {
      Message.logWarning("Error retrieving licence key, "+e);
      return false;
    }
  }
  public static void refreshal (String s) {
    // Drops the last character before adding "_TYPE", e.g. "USERS" becomes "USER_TYPE", the value
    // getLA reads; an empty string throws here and null throws a NullPointerException.
    s=s.substring(0,s.length()-1);
    Windows.setRegEntry(HKEY_LOCAL_MACHINE, pocketHubKey, s+"_TYPE", getRefreshal());
  }
  
  public static String getLA() {
	  return Windows.getRegEntry(HKEY_LOCAL_MACHINE, pocketHubKey, "USER_TYPE");
  }
  public static String getRefreshal() {
	  return "activated";
  }
  
  public static XmlObject getProductType() {
    String prod = "0";
    try {
      prod = Windows.getRegEntry(HKEY_LOCAL_MACHINE,pocketHubKey, "PRODUCT");
      // A failed read falls back to product type "0".
      if (prod==null || prod.equals("") || prod.toLowerCase().indexOf("error")>=0) {
        Message.logWarning("Unable to set product type (got '"+prod+"'), setting to 0");
        prod = "0";
      }
    } catch (Exception e) {}
    return new XmlObject(null, prod);
  }

  /**
   * Get the pwp customer id, if exists
   */
  public static XmlObject getCustomerID() {
    // Returns the raw read with no fallback, so an error or null result passes straight to the
    // XmlObject.
    return new XmlObject(null, Windows.getRegEntry(HKEY_LOCAL_MACHINE,pocketHubKey, "CUSTOMER_ID"));
  }
  
  /**
   * Set the pwp customer id. 
   */
  public static void setCustomerID(String newId ) {
    Windows.setRegEntry(HKEY_LOCAL_MACHINE, pocketHubKey, "CUSTOMER_ID", newId);
  }
  


}
