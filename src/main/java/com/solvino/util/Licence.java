/*
 * Checks licence keys and formats them. Keys are normalised to lowercase base-36 characters.
 * Characters 0-11 are folded into an integer, and the last of 15 characters must equal a checksum
 * computed from that integer. isApproved records a key that passes.
 */
package com.solvino.util;

import com.solvino.server.Session;

/**
 * Utilities to test the validity of licences.
 */

public class Licence
{
    /**
     * Check for validity of a licence.
     */
    public static boolean isValid(String licence)
    {
	// Separators and symbols are dropped and uppercase is lowered, so only the 15 alphanumerics
	// count; a null licence throws here.
	String stripped = stripString(licence);
	if ( stripped.length() != 15 ) return false;
	int ikey = folding1(stripped);
	String chk = stripped.substring(14, 15);
	// The 15th character is read as a base-36 digit, so '0'-'9' give 0-9 and 'a'-'z' give 10-35,
	// the same range as checksum2's results.
	int ichk = Integer.parseInt(chk, 36);
	int checksum = checksum2(ikey);
	return ( ichk == checksum );
    }

    public static String cleanLicence(String licence) {
	StringBuffer result = new StringBuffer();
	// Stops at 17 characters. Dashes go in when the length reaches 5 and 11, giving the
	// xxxxx-xxxxx-xxxxx layout; at 17 no dash is added since 17 < 17 fails.
	for ( int i = 0; i < licence.length() && result.length() < 17; i++ ) {
	    char c = cleanChar(licence.charAt(i));
	    if ( c != 0 ) {
		result.append(c);
		if ( result.length() % 6 == 5 && result.length() < 17 )
		    result.append('-');
	    }
	}
	return result.toString();
    }

    /**
     * Remove nondigits, lower case letters.
     */
    private static String stripString(String text)
    {
	StringBuffer result = new StringBuffer();
	for ( int i = 0; i < text.length(); i++ ) {
	    char c = cleanChar(text.charAt(i));
	    if ( c != 0 ) result.append(c);
	}
	return result.toString();
    }

    /**
     * Clean a character such that it is a lowercase letter or digit, or 0 if not a valid key character.
     */
    private static char cleanChar(char c) 
    { 
	if ( c >= 'A' && c <= 'Z' ) c = (char) ((c-'A')+'a');
	if (! ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z')) ) return 0;
	return c;
    }

    // folding using mixed arithmetic
    private static int folding1(String text)
    {
	String tag = text.substring(0,5);
	String key = text.substring(5,10);
	String res = text.substring(10,12);
	// Two five-digit base-36 parts reach at most 60466175 each, plus 36 times a two-digit part, so
	// the sum stays well inside int range.
	int ikey = Integer.parseInt(tag, 36) + Integer.parseInt(key, 36) + 36 * Integer.parseInt(res, 36);
	return ikey;
    }

    private static int mod2 = 36;
    private static int key2 = 5;

    private static int checksum2(int ikey)
    {
	int ochk = 0;
	int okey = ikey;
	// Ten rounds, each mixing the key into the running value and then dropping a base-36 digit.
	// For ikey 1 the rounds give 1, 5, 25, 17, 13, 29, 1, 5, 25, 17, so the checksum is 17.
	for ( int i = 0; i < 10; i++ ) {
	    ochk = (ochk * key2 + okey) % mod2;
	    okey = okey / mod2;
	}
	return ochk;
    }

    public static String isApproved(Session session, String licence) { 
    	
    	// Returns the text "true" on success or an error message, not a boolean, so callers must
    	// compare the string.
    	if (!isValid(licence))
    	{
    	    return "The licence key is not valid."; 
    	}
    	
    	Registry.setLicenceActivation(licence);
		
		Registry.refreshal("USER.");
	    	
    	return "true";	
    }
    
    public static void main(String[] args)
    {
	System.out.println( isValid("phf20-3ycoh-7auio") );
    }
}
