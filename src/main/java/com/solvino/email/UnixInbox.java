package com.solvino.email;

import com.solvino.server.Session;
import com.solvino.util.Message;
import com.solvino.xml.XmlObject;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;

/*
** Turns a unix inbox (usually /var/spool/mail/username) into XML.
** The file name is resolved through the session; 'inbox' is used
** when no name is given.
**
** The format is:
**
** input file:
**    a series of messages
**
** message:
**    initial line begins "From "
**    remaining lines are headers or extra header
**    first blank line or EOF indicates end of headers
**    non-header lines are EOL terminated
**    EOF without EOL is accepted
**
*/

public class UnixInbox {

  public static XmlObject process (XmlObject x, Session s) {
    // A null or empty value falls back to the file name "inbox".
    String fn = s.getVariable("email/software/UnixFile");
    
      return getInboxXmlObject(fn, s);
    
  }

  /**
   * Returns one message per "From " line, with ids numbered from 1. Lines before the first blank
   * line are headers, and later lines form a body with eol markers. Any failure throws
   * RuntimeException, and the stream is always closed.
   */
  public static XmlObject getInboxXmlObject(String fn, Session sess) {
        String filename = fn;
        FileInputStream inf = null;
        try {
          if (fn == null || fn.equals("")) fn = "inbox";
          filename = sess.findFile(fn);
          inf = new FileInputStream(filename);
          XmlObject x = new XmlObject("emails", null);

          // The setup below makes each whole line one word token, with newline as a separate
          // token.
          StreamTokenizer st = new StreamTokenizer(new InputStreamReader(inf));
          st.resetSyntax();
          st.ordinaryChar(' ');
          st.wordChars(' ', 255);
          // Codes 0-16 are dropped, including '\r', so CRLF lines read like LF lines.
          st.whitespaceChars(0, 16);
          st.ordinaryChar('\t');
          // Tab falls in 0-16, so it must be made a word character again to stay inside lines.
          st.wordChars('\t','\t');
          st.eolIsSignificant(true);

          // Two newlines in a row, a blank line, end the headers.
          int last_tok = -1;
          XmlObject mx = null;
          XmlObject mb = null;
          int messageNum = 0;

          int nextToken;
          while ((nextToken = st.nextToken()) != StreamTokenizer.TT_EOF) {
            String s = st.sval;

            // don't do unknown tokens or eols
            if (nextToken != '\n' && s != null) {

              // if we're starting a new message, wrap it up
              if (s.startsWith("From ")) {
                mx = new XmlObject("message", null);
                x.add(mx);
                messageNum++;
                mx.add(new XmlObject("id", "" + messageNum));
                // Resetting mb makes the new message's lines parse as headers.
                mb = null;

              } else {

                // if we've got a message body going, just add it in
                if (mb != null) {
                  // Undoes one level of mbox quoting, so ">From x" gives "From x".
                  if (s.startsWith(">From")){
                    s = s.substring(1);
                  } 
                  mb.add(s);
                } else {
                  if (s.startsWith("From:")) {
                    mx.add(parseFrom(s));
                  } else {
                    if (s.startsWith("Date:")){
                      // Only the key is cut ("Date:" is 5 chars, "Subject:" 8), so the value keeps
                      // its leading space.
                      mx.add(new XmlObject("date", s.substring(5)));
                    } else {
                      if (s.startsWith("Subject:")){
                        mx.add(new XmlObject("subject", s.substring(8)));
                      } else {
                        // Folded header continuation lines land here as separate entries.
                        mx.add(new XmlObject("extra-header", s));
                      }
                    }
                  }
                }
              }
            } else {

              // \n gets here.  if already in body, record it
              if (nextToken == '\n') {
                if (mb != null) {
                  mb.add(new XmlObject("eol", null));
                } else {

                  // if we just read another \n...
                  if (last_tok == '\n') {

                    // end of this header
                    mb = new XmlObject("body", null);
                    // A line holding only spaces is a word token, so it does not end the headers.
                    mx.add(mb);
                  }
                }
              }
            }
            last_tok = nextToken;
          }
          return x;
        } catch (Exception e) {
          Message.error("email parse error: " + e);
          e.printStackTrace();
          throw new RuntimeException("cannot parse email file " + filename);
        } finally {
          try { if (inf != null) inf.close(); } catch (Exception e) {}
        }
	
    }

    // transforms a "From:" header into a from element holding the
    // email address and, if present, the sender's name
    public static XmlObject parseFrom(String s) {
        // "From: Name <user@host>" gives email "user@host" and name "Name". Without '@' the scan
        // starts at index 0, and a leading space leaves email empty and the rest as name.
        XmlObject x = new XmlObject("from", null);
        String email;
        String name;
        int startIndex;
        int endIndex;

        s = s.substring(5);
        String t = s;

        // find the @ - this is the seed from which the bounds will be grown
        int at = t.indexOf('@');

        // now look for the beginning of the address
        for (startIndex = at;
             startIndex >= 0 && " ()\"".indexOf(t.charAt(startIndex)) == -1;
             startIndex--) {}

        // find the end of the address.
        for (endIndex = Math.max(at, 0);
             endIndex < t.length() && " ()\"".indexOf(t.charAt(endIndex)) == -1;
             endIndex++) {}

        // The address runs from the '@' out to the nearest space, parenthesis or double quote on
        // each side.
        email = t.substring(startIndex + 1, endIndex).trim();

        // strip any nesting of <> () or []
        while ((email.startsWith("<") && email.endsWith(">")) ||
               (email.startsWith("(") && email.endsWith(")")) ||
               (email.startsWith("[") && email.endsWith("]"))) {
          // Wrapping pairs are stripped repeatedly, so "<<a>>" gives "a".
          email = email.substring(1, email.length()-1);
        }


        // remove @, etc. from remainder of t
        t = t.substring(0, startIndex + 1) + t.substring(endIndex);

        // get us a name?
        while (t.startsWith(" ") || t.startsWith("(") ||
               t.startsWith(")") || t.startsWith("\"")) {
          // Whatever remains after the address is cut out, trimmed of spaces, parentheses and
          // quotes, is the name.
          t = t.substring(1);
        }
        while (t.endsWith(" ") || t.endsWith("(") ||
               t.endsWith(")") || t.endsWith("\"")) {
          t = t.substring(0, t.length() - 1);
        }

        name = t;

        x.add(new XmlObject("email",email));
        // The name is left out when nothing remains.
        if (name.length() > 0) x.add(new XmlObject("name", name));

        return x;
  }

    public static void main(String[] args) {
      if (args.length < 1) {
        Message.message("usage is  UnixInbox inbox-file-name");
        return;
      }
      
      XmlObject x = getInboxXmlObject(args[0], Session.createDummySession("UnixInbox main"));
      Message.message(x.toFormattedString());
    }
}
