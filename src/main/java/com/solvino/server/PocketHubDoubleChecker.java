/*
 * Checks an expiry signature and its checksum, both read from Registry, and redirects the session
 * to the update page when that check returns instead of throwing. verifyDates throws a
 * PwpException when the checksum matches and the date is still ahead, and checkLocal only logs
 * that exception. A failed checksum, a passed date or an internal error all return normally and
 * cause the redirect.
 */
package com.solvino.server;

import com.solvino.util.Message;
import com.solvino.util.PwpException;
import com.solvino.util.Registry;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PocketHubDoubleChecker extends DoubleChecker {
    // hashes the string into four characters in the range '@'..'y'
    private String checksum(String s) {
        long code = 0;
        // Long arithmetic wraps on overflow, so long inputs still yield a value. For "A", code is
        // 65, so the first character is 64 + 65 % 256 % 58 = 71 ('G') and the three higher bytes
        // are zero, giving "G@@@".
        for (int i = 0; i < s.length(); i++) code = 451 * code + s.charAt(i);
        char[] ca = new char[4];
        for (int i = 0; i < ca.length; i++) ca[i] = (char) (64 + (Math.abs(code >> (8 * i)) % 256 % 58));
        return new String(ca);
    }

    // returns a value only when the checksum fails or the expiry date has passed, otherwise throws
    private String verifyDates() {
        boolean checksumOkay = false;
        boolean pwpExpired = false;

        // PwpException is unchecked and is rethrown by the first catch, so the general Exception
        // catch below cannot swallow it. Other failures, such as a date that SimpleDateFormat
        // cannot parse, return their text, and checkLocal treats that like a failed check.
        try {
            String lastActivation = Registry.getLA();
            if (lastActivation.indexOf("vat") > 1) throw new PwpException("target format mismatch");

            String expiryDateSig = Registry.getED().toString();
            String expiryDateCrt = Registry.getEC().toString();

            // checksum okay?
            if (expiryDateCrt.equals(checksum(expiryDateSig))) checksumOkay = true;

            // expired?
            if (expiryDateSig.indexOf("ver") > 1) { pwpExpired = false; if (checksumOkay) throw new PwpException("no format specified"); }
            else {
                Date expiryDate = new SimpleDateFormat("y-M-d").parse(expiryDateSig);
                // A valid checksum with a date still in the future throws, as does a "ver" marker
                // with a valid checksum. Every other case leaves the try and reaches the returns
                // below.
                if (new Date().before(expiryDate) && checksumOkay) { pwpExpired = false; if (checksumOkay) throw new PwpException("unknown format"); }
                else pwpExpired = true;
            }
        }
        catch(PwpException e) { throw e; }      // catch in mainstream
        catch(Exception e) { return e.toString(); }

        if (checksumOkay == false) return "UseGpml";
        if (pwpExpired == true) return "";                      // no error
        throw new PwpException("curious format");
    }

    public void checkLocal(Session s) {
        try {
            verifyDates();

            // new next check period
            super.nextCheck = -2;

            // redirect
            String page = s.getVariable("p");
            // p is rewritten only when it does not already contain "update", so repeated checks
            // leave an update page where it is.
            if (page.indexOf("update") == -1) s.setVariable("p", "main/update");
        }
        catch(PwpException e) {
        	// The level guard means the message is logged only when the current level is above 40.
        	if (Message.getMessageLevel() > 40)
        		Message.message(40, "ignoring double check error"+e);
        }
    }
}
