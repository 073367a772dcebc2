/*
 * Wraps one Outlook mail item as a lazily filled "email" XML element whose children mirror Outlook
 * properties. getBasics fills the common fields. Iterating the contents in non-lazy mode goes
 * through the nested iterator, which first returns the children already present and then fetches
 * each property not yet seen from Outlook, one per call. send works the other way: it copies the
 * editable to, cc, subject, body and attachments children onto the item, then saves and sends it.
 * getAttachments writes attachments to user files and lists them as attachments/item/filename,
 * which is the same shape send reads back.
 */
package com.solvino.userapp.outlook;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;
import com.solvino.activex.msoutl9.Item;
import com.solvino.server.SessionFactory;
import com.solvino.server.SessionFactoryBase;
import com.solvino.util.DateRoutines;
import com.solvino.util.Message;
import com.solvino.util.Windows;
import com.solvino.util.WindowsCOM;
import com.solvino.xml.Expression;
import com.solvino.xml.LazyXmlObject;
import com.solvino.xml.StaticCheckerIterator;
import com.solvino.xml.XmlObject;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class EmailXmlObject extends OutlookLazyXmlObject {

   /**
    * Gives access to the Outlook session and file finder; getAttachments uses it to create the
    * user files that attachments are saved to.
    */
   OutlookEmail outlookEmailService;

   protected EmailXmlObject(OutlookEmail outlookEmailService, Item item) {
      super();
      setTag("email");
      this.outlookEmailService = outlookEmailService;
      outlookEmailService.windowsOutlook.getOutlookApplication();
      super.item = item;
      // The id attribute is set on every construction, so a clone made from the same item carries
      // the same id.
      setAttribute("id", item.getID());
   }
   public void getBasics() {
      // Loads the basic parts of the object.
      if (getChildrenIterator(STAY_LAZY).hasNext()) {
         // the basics may already have been gotten and stored in children (by a .clone),
         // so look them up among the children in that case
         getChild("LastModifiedDate");
         // These tags must match the ones the getter methods create: the unread state is stored
         // under "read", not "UnRead".
         getChild("subject");
         getChild("HasAttachments");
         getChild("date");
         getChild("from");
         getChild("read");
      } else {
         getLastModifiedDate();
         getSubject();
         getHasAttachments();
         getDate();
         getFrom();
         getUnread();
      }
   }
   /**
    * Returns an iterator on the contents of this object. We override this here to use our own Iterator,
    * EmailStaticCheckerIterator, rather than the default StaticCheckerIterator. The custom Iterator
    * returns objects with certain static tags at the end of the iterated set. For more information see
    * StaticCheckerIterator.
    * @param mode determine if we stay lazy or not (whether to populate the XMLObject we contain, or just the
    * very tip).
    * @see com.solvino.xml.StaticCheckerIterator
    */
   public Iterator getContentsIterator(int mode) {
      // The wrapped parent iterator yields the existing children first. The wrapper then produces
      // the missing Outlook fields only when mode lacks STAY_LAZY.
      return new EmailStaticCheckerIterator(this, super.getContentsIterator(mode), mode);
   }

   public Item getItem() {
      return item;
   }

    public int putRecipientsInToField() {
      try {
         // Outlook reports recipients as a COM collection; only the chosen property of each one is
         // used.
         Dispatch rs = Dispatch.get(item, "Recipients").toDispatch();
         return putRecipientsInToField(rs, "Address");
      } catch (Exception e) {
         Message.logWarning("Outlook EmailXmlObject can't expand recipients: " + e);
      }
       return 0;
    }

   public int putRecipientsNameInToField() {
      try {
         Dispatch rs = Dispatch.get(item, "Recipients").toDispatch();
         return putRecipientsInToField(rs, "Name");
      } catch (Exception e) {
         Message.logWarning("Outlook EmailXmlObject can't expand recipients: " + e);
      }
       return 0;
    }

    /**
     * Joins the given property of each recipient into one comma-separated "to" child and returns
     * how many were joined. For example, recipients "a@x", "" and "b@y" give "a@x, b@y" and return
     * 2, because empty values are skipped without adding a separator. If an exception occurs
     * partway through, it is logged and the count so far is returned, but no "to" child is added.
     */
    public int putRecipientsInToField(Dispatch rs, String field) {
      int numAdded = 0;
      try {
         int count = Dispatch.get(rs, "Count").toInt();
         // With no recipients, the method returns 0 and adds no child.
         if (count==0)
            return numAdded;
         StringBuffer sb = new StringBuffer();
         for (int i = 0; i < count; i++) {
            // COM collections are 1-based, so the loop index is shifted by one.
            Dispatch r = Dispatch.call(rs, "Item", new Integer(i + 1)).toDispatch();
            // stop at the first recipient that can't be resolved
            if (r==null || r.m_pDispatch==0)
               break;
            String addr = Dispatch.get(r, field).toString();    // Address or Name
            if (addr != null && addr.length() > 0) {
               if (numAdded>0)
                  sb.append(", ");
               sb.append(addr);
               numAdded++;
            }
         }
         // The "to" child is added only when at least one value was joined.
         if (numAdded>0)
            this.add(new XmlObject("to", sb.toString()), 4|LazyXmlObject.STAY_LAZY);
      } catch (Exception e) {
         Message.logWarning("Outlook EmailXmlObject can't expand recipients: " + e);
      }
      return numAdded;
   }


   /**
    * Sends the email.
    */
    public XmlObject send() {
       // the fields of this XmlObject map to the underlying Outlook fields

       // email recipients
       setForSending("to", "To");
       // Each field is skipped when its child is missing or flagged NotEditable, so the values
       // already on the item stay in place.
       setForSending("cc", "CC");
       // email message
       setForSending("subject", "Subject");

       try {
          // The body is written while the item is in plain-text format and is switched to HTML
          // only after the body and attachments are set. A failure to change the format is
          // ignored.
          Dispatch.put(item, "BodyFormat", new Integer(1));  // set to plain text
       }
       catch (Exception e) {}
       setForSending("body", "Body");

       setAttachmentsForSending();

       try {
          Dispatch.put(item, "BodyFormat", new Integer(2)); // set to html
       }
       catch (Exception e) {}
       // Save and Send are not inside a try, so their exceptions reach the caller. The item is
       // released only after both succeed.
       Dispatch.call(item, "Save");   // save
       Dispatch.call(item, "Send");   // send
       item.release();				// be done
       // Success is reported as a tag-less XmlObject whose text is "true".
       return new XmlObject(	null, "true");
    }

    // copies an editable field of this object into the Outlook item
    private boolean setForSending( String xmlField, String olField )
    {
       try {
          XmlObject x = this.getChild(xmlField);
          if (x!=null
                  && !Expression.booleanValue(x.getAttribute("NotEditable"),0)) {
             Dispatch.put(item, olField, x.getText());
             return true;
          }
       }
       catch (Exception e) {
          Message.logWarning("EmailXmlObject.setForSending("+xmlField+", "+olField+") error--"+e);
       }
       return false;
    }

    /**
     * Returns true only when at least one attachment was added. It returns false when the
     * attachments child is missing or NotEditable, and in that case the existing attachments are
     * left alone.
     */
    private boolean setAttachmentsForSending( )
    {
       // <attachments>filename.txt, and another one</attachments>

       // this clears existing attachments
       // from the Outlook Email client
       // and adds ones as specified
       // in this XmlObject object that called 'send()'
       int i=0;
       try {
          XmlObject x = this.getChild("attachments");
          if (x!=null
                  && !Expression.booleanValue(x.getAttribute("NotEditable"),0)) {
             Message.message("starting 'setAttachmentsForSending'");
             Dispatch attach = item.getFieldAsVariant("Attachments").getDispatch();
             i = Dispatch.get(attach, "count").getInt();
             // Removal runs from the highest index down to 1, so each removal leaves the remaining
             // lower indices valid. A failed removal is logged and the loop still counts down, so
             // i always ends at 0 and is then reused to count the attachments added.
             for (; i>0; i--) {
                 try {
                    Dispatch.call(attach, "remove", new Integer(i));
                 }
                 catch (Exception e) {
                    Message.message("EmailXmlObject removing attachments error (skipping object) -- "+e);
                 }
             }
             String xmlAttachments;
             // An attachments element with item children, as produced by getAttachments, is turned
             // into a list of file names; otherwise its own text is taken as the list.
             if (x.getChild("item")!=null)
                 xmlAttachments = makeAttachmentsCommaList( x );
             else
                xmlAttachments = x.getAllText();

             String file;
             int bp;
             // Splits on commas and trims each part. For "a.txt, , b.txt", the first pass takes
             // "a.txt", the second takes "" and skips it, and the last takes "b.txt" and ends the
             // loop. That leaves i at 2, so the method returns true. A file that fails to attach
             // is logged and not counted.
             while (xmlAttachments!=null&&xmlAttachments.length()>0) {
                  bp = xmlAttachments.indexOf(',');
                  if (bp>=0) {
                     file = xmlAttachments.substring(0, bp).trim();
                     xmlAttachments = xmlAttachments.substring(bp+1).trim();
                  }
                  else {
                     file = xmlAttachments.trim();
                     xmlAttachments = null;
                  }
                  if (file!=null && file.length()>0) {
                     try {
                        Dispatch.call(attach, "Add", file);
                        i++;
                     }
                     catch (Exception e) {
                        Message.message("EmailXmlObject error attaching object '"+file+"', skipping -- "+e);
                     }
                  }
             }
             Message.message("EmailXmlObject sending, set "+i+" attachments");
             return i>0;
          }
       }
       catch (Exception e) {
          Message.logWarning("EmailXmlObject.setAttachmentsForSending--"+e);
       }
       return false;
    }

    /**
     * Tags are compared ignoring case. Children that are not items are ignored, and each item
     * contributes the text of its filename child.
     */
    private String makeAttachmentsCommaList( XmlObject x )
    {
      // joins the filenames of the 'item' children into a comma separated list
      StringBuffer sb = new StringBuffer();
      XmlObject child;
      for (Iterator a=x.getChildrenIterator(); a.hasNext(); ) {
        child = (XmlObject)a.next();
        if ("item".equalsIgnoreCase(child.getTag())) {
          if (sb.length()>0)
            sb.append(", ");
          sb.append(child.getChildText("filename"));
        }
      }
      return sb.toString();
    }

   private String getID() { return item.getID().toString();
   }
   private XmlObject getSubject() {
      return (XmlObject) add(item.getFieldAsXmlObject("subject", "Subject"), 4|STAY_LAZY);
   }
   private XmlObject getDate() {
      // SentOn arrives as a COM date and is converted to a java.util.Date first.
      java.util.Date sent = DateRoutines.VBDateToJavaDate(item.getFieldAsVariant("SentOn").toDate());
      java.util.Calendar cal = java.util.Calendar.getInstance();
      cal.setTime(sent);
      XmlObject date = new XmlObject("date", null);
      // The utc child holds the sent time as decimal milliseconds since the Unix epoch.
      date.add(new XmlObject("utc", (new Long(cal.getTime().getTime())).toString()));
      return (XmlObject) add(date, 4|STAY_LAZY);
   }

   private XmlObject getFromObject() {

      String name=null, email=null;
      try {
         name = item.getField("SenderName");
      } catch (Exception e) {}
      try {
         Item senderItem = new Item(item.getFieldAsVariant("Sender"));
         email = senderItem.getField("Address");
      } catch (Exception e) {}

      XmlObject x = new XmlObject("from", null);
      x.add(new XmlObject("name", name));
      x.add(new XmlObject("email", email));
      // This child is added without STAY_LAZY, unlike the other getters.
      return (XmlObject) add(x);
   }

   private XmlObject getTo() {
      return (XmlObject) add(item.getFieldAsXmlObject("to", "To"), 4|STAY_LAZY);
   }

   private XmlObject getCC() {
      return (XmlObject) add(item.getFieldAsXmlObject("cc", "CC"), 4|STAY_LAZY);
   }

   private XmlObject getBCC() {
       return (XmlObject) add(item.getFieldAsXmlObject("bcc", "BCC"), 4|STAY_LAZY);
   }

   private XmlObject getHasAttachments() {
      int i=0;
      try {
         Variant a = null;
         a = item.getFieldAsVariant("Attachments");
         Object attach = a.getObject();
         // When reading the attachments fails for any reason, i stays 0 and the child reads
         // "false". Otherwise it reads "true" exactly when the count is positive.
         i = Dispatch.get(attach, "count").getInt();
      }
      catch (Exception e) {}
      return (XmlObject) add(new XmlObject("HasAttachments", ""+(i>0)), 4|STAY_LAZY);
   }

   private XmlObject getAttachments() {
      int i, j;
      Variant a = null;
      Object attach;
      Dispatch att;
      String filename, displayName, userPathFilename;
      java.io.File f;
      long size;
      // The local name item shadows the Outlook item field, which is why the field is reached as
      // this.item below.
      XmlObject item, result = new XmlObject( "attachments", null);

      Message.message("starting 'getAttachments'");
      try {
         a = this.item.getFieldAsVariant("Attachments");
         attach = a.getObject();
         i = Dispatch.get(attach, "count").getInt();
         // Attachments are numbered from 1. An attachment that fails is logged and skipped, and
         // the loop goes on to the next one.
         for (j = 1; j<=i; j++) {
            try {
	            att = Dispatch.call( attach, "Item", new Integer( j )).toDispatch();
	            filename = Dispatch.get(att, "FileName").getString();
               Message.message("parsing attachment "+filename);
               // Only the last path component of the Outlook file name is used, so every
               // attachment lands directly under email/attachments in the user area. An invalid
               // name throws here and only that attachment is skipped.
               userPathFilename = outlookEmailService.windowsOutlook.getSession().getFileFinder().createUserFile("email/attachments/"+attachmentBaseName(filename));
	            // The item entry is created only after the file has been saved, so entries exist
	            // only for saved attachments.
	            Dispatch.call(att, "SaveAsFile", userPathFilename);
               item = new XmlObject("item", null);
               result.add(item);
               item.add(new XmlObject("filename", userPathFilename));
               displayName = filename;
               try {
                  // DisplayName falls back to FileName when Outlook does not supply it.
                  displayName = Dispatch.get(att, "DisplayName").getString();  // if can be gotten, use it in UI display
               }
               catch (Exception e) {}
               item.add(new XmlObject("DisplayName", displayName));
               try {
                  f = new java.io.File(userPathFilename);
                  size = f.length();
                  // A size child is added only for a non-empty file on disk.
                  if (size>0)
                     item.add(new XmlObject("size", ""+size));
               }
               catch (Throwable e) {
                  Message.message("unable to get filesize for attachment '"+displayName+"': "+e);
               }
            }
            catch (Exception e) {
               Message.logWarning("while parsing email attachment number "+j+" (of "+i+"): "+e);
            }
         }
      }
      catch (Exception e) {
         Message.logWarning("while parsing email attachments: "+e);
      }
      Message.message("done 'getAttachments'");

      return (XmlObject) add(result, 4|STAY_LAZY);
   }

   // reduces an attachment file name to its last path component
   private static String attachmentBaseName(String filename) {
      // Cuts after the last '/', '\' or ':'. For "C:\dir\report.pdf" the last '\' is at index 6
      // and ':' is at 1, so cut is 6 and the result is "report.pdf". With no separator, cut is -1
      // and the whole trimmed name is kept.
      int cut = Math.max(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')), filename.lastIndexOf(':'));
      String name = filename.substring(cut + 1).trim();
      // Empty names, "." and ".." are rejected, so a name such as "dir\.." cannot resolve outside
      // the attachments folder.
      if (name.length() == 0 || name.equals(".") || name.equals(".."))
         throw new IllegalArgumentException("invalid attachment file name '" + filename + "'");
      return name;
   }


   /**
    * Shared by all instances and read from the global session the first time getFrom sees null.
    * After that, TRUE makes every "from" child empty and FALSE skips the lookup entirely.
    */
   public static Boolean skipSenderName=null;
   // when the server/SkipEmailSenderName variable is set, the sender name is left empty
   private XmlObject getFrom() {
      if (!Boolean.FALSE.equals(skipSenderName)) {
         if (skipSenderName==null) {
            skipSenderName = new Boolean(((SessionFactoryBase)SessionFactory.getInstance()).getGlobalSession().getVariableBoolean("server/SkipEmailSenderName"));
            if (skipSenderName.booleanValue())
               Message.message("Skipping email SenderName field");

         }
         if (Boolean.TRUE.equals(skipSenderName))
            return (XmlObject) add(new XmlObject("from",""), 4|STAY_LAZY);
      }
      return (XmlObject) add(item.getFieldAsXmlObject("from", "SenderName"), 4|STAY_LAZY);
   }

   private XmlObject getUnread() {
      // Outlook's UnRead flag is inverted into the "read" child, so an unread mail gives "false".
      if (item.getBooleanField("UnRead"))
         return (XmlObject) add(new XmlObject("read", "false"));
      else
         return (XmlObject) add(new XmlObject("read", "true"));

   }

   private XmlObject getBody() {
      return (XmlObject) add(item.getFieldAsXmlObject("body", "Body"), 4|STAY_LAZY);
   }


    /**
    * Extension of StaticCheckerIterator which checks the static tags on the way, and for each tag
    * that is associated with an Outlook property and not yet seen, fetches it from Outlook at the end
    * of the Iterator.
    */
   private static class EmailStaticCheckerIterator extends StaticCheckerIterator {

       /**
        * Set from the mode bit. When true, the iterator produces no Outlook fields and only passes
        * through the existing children.
        */
       boolean stayLazy;
       /**
        * Each seen flag marks one static tag that is already present or already fetched, so it is
        * never produced twice.
        */
       boolean seenLastModifiedDateStaticTag;
       boolean seenSubjectStaticTag;
       boolean seenHasAttachmentsStaticTag;
       boolean seenBodyStaticTag;
       boolean seenUnReadStaticTag;
       boolean seenDateStaticTag;
       boolean seenFromStaticTag;
       boolean seenToStaticTag;
       boolean seenCCStaticTag;
       boolean seenBCCStaticTag;
       boolean seenAttachmentStaticTag;

       /**
        * The email whose getter methods are called to fetch and add missing fields.
        */
       private final EmailXmlObject emailXmlObject;

       public EmailStaticCheckerIterator(EmailXmlObject emailXmlObject, Iterator i, int mode) {
            super(i);
           this.emailXmlObject = emailXmlObject;
           this.seenLastModifiedDateStaticTag = false;
           this.seenSubjectStaticTag = false;
           this.seenHasAttachmentsStaticTag = false;
           this.seenBodyStaticTag = false;
           this.seenUnReadStaticTag = false;
           this.seenDateStaticTag = false;
           this.seenFromStaticTag = false;
           this.seenToStaticTag = false;
           this.seenCCStaticTag = false;
           this.seenBCCStaticTag = false;
           this.seenAttachmentStaticTag = false;
           stayLazy = ( mode & LazyXmlObject.STAY_LAZY) == LazyXmlObject.STAY_LAZY;
       }

       /**
        * Each call fetches exactly one missing field, in a fixed order from LastModifiedDate
        * through attachments, and adds it to the email. The session is marked active and COM is
        * initialized around the fetch and undone in the finally block even if the getter throws.
        * When lazy, or when every flag is already set, the method throws NoSuchElementException.
        */
       protected Object nextStatic() {
            if (!stayLazy) {
                   try { Windows.sessionActive(true);
                      WindowsCOM.InitMTA();  // initialize every time?
                      if (!seenLastModifiedDateStaticTag) {
                         seenLastModifiedDateStaticTag = true;
                         return emailXmlObject.getLastModifiedDate();
                      }
                      else if (!seenSubjectStaticTag) {
                         seenSubjectStaticTag = true;
                         return emailXmlObject.getSubject();
                      }
                      else if (!seenHasAttachmentsStaticTag) {
                         seenHasAttachmentsStaticTag = true;
                         return emailXmlObject.getHasAttachments();
                      }
                      else if (!seenUnReadStaticTag) {
                         seenUnReadStaticTag = true;
                         return emailXmlObject.getUnread();
                      }
                      else if (!seenDateStaticTag) {
                         seenDateStaticTag = true;
                         return emailXmlObject.getDate();
                      }
                      else if (!seenFromStaticTag) {
                         seenFromStaticTag = true;
                         return emailXmlObject.getFrom();
                      }
                      else if (!seenToStaticTag) {
                         seenToStaticTag = true;
                         return emailXmlObject.getTo();
                      }
                      else if (!seenCCStaticTag) {
                         seenCCStaticTag = true;
                         return emailXmlObject.getCC();
                      }
                      else if (!seenBCCStaticTag) {
                         seenBCCStaticTag = true;
                         return emailXmlObject.getBCC();
                      }
                      else if (!seenBodyStaticTag) {
                         seenBodyStaticTag = true;
                         return emailXmlObject.getBody();
                      }
                      else if (!seenAttachmentStaticTag) {
                         seenAttachmentStaticTag = true;
                         return emailXmlObject.getAttachments();
                      }
                   }
                   finally {
                      WindowsCOM.Release();
                      Windows.sessionActive(false);
                   }
            }

          throw new NoSuchElementException();
       }

       /**
        * Tags match ignoring case, and a tag that matches none of the eleven names changes
        * nothing. In lazy mode the flags are left unset, which is harmless because hasNextStatic
        * and nextStatic check stayLazy first.
        */
       protected void checkStatic(String tag) {
           if (stayLazy)
               return;
           if (tag.equalsIgnoreCase("LastModifiedDate"))
               seenLastModifiedDateStaticTag=true;
           if (tag.equalsIgnoreCase("subject"))
               seenSubjectStaticTag=true;
           if (tag.equalsIgnoreCase("HasAttachments"))
               seenHasAttachmentsStaticTag=true;
           if (tag.equalsIgnoreCase("body"))
               seenBodyStaticTag=true;
           if (tag.equalsIgnoreCase("read"))
               seenUnReadStaticTag=true;
           if (tag.equalsIgnoreCase("date"))
               seenDateStaticTag=true;
           if (tag.equalsIgnoreCase("from"))
               seenFromStaticTag=true;
           if (tag.equalsIgnoreCase("to"))
               seenToStaticTag=true;
           if (tag.equalsIgnoreCase("cc"))
               seenCCStaticTag=true;
           if (tag.equalsIgnoreCase("bcc"))
               seenBCCStaticTag=true;
           if (tag.equalsIgnoreCase("attachments"))
               seenAttachmentStaticTag=true;
       }

       /**
        * Checks the same eleven flags as nextStatic, though in a different order, so the two agree
        * on whether any field is still missing.
        */
       protected boolean hasNextStatic() {
           if (stayLazy)
               return false;
           if (!seenLastModifiedDateStaticTag)
               return true;
           if (!seenSubjectStaticTag)
               return true;
           if (!seenHasAttachmentsStaticTag)
               return true;
           if (!seenBodyStaticTag)
               return true;
           if (!seenUnReadStaticTag)
               return true;
           if (!seenDateStaticTag)
               return true;
           if (!seenFromStaticTag)
               return true;
           if (!seenToStaticTag)
               return true;
           if (!seenCCStaticTag)
               return true;
           if (!seenBCCStaticTag)
               return true;
           if (!seenAttachmentStaticTag)
               return true;
           return false;
       }
   }

   /**
    * Re-implements the clone() method of XMLObject, copying over the children that have already been loaded
    * into the clone.
    */
   @Override
   public Object clone() {
       // The copy shares this object's service and Outlook item, and its constructor sets the tag
       // and id again.
       EmailXmlObject copy = new EmailXmlObject( this.outlookEmailService, this.item );
      // STAY_LAZY makes the iterator yield only children already loaded, with no Outlook calls. A
      // later getBasics on the copy then finds children and looks the basic fields up instead of
      // fetching them.
      copy.add(getContentsIterator(STAY_LAZY), STAY_LAZY);
       return copy;
   }
}
