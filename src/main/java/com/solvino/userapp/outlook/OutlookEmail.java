package com.solvino.userapp.outlook;

import com.jacob.com.Dispatch;
import com.solvino.activex.msoutl9.Item;
import com.solvino.activex.msoutl9.Items;
import com.solvino.activex.msoutl9.MAPIFolder;
import com.solvino.server.Session;
import com.solvino.userapp.EmailService;
import com.solvino.userapp.mapi.MapiEmail;
import com.solvino.util.Message;
import com.solvino.util.PwpException;
import com.solvino.util.Windows;
import com.solvino.util.WindowsCOM;
import com.solvino.util.process.ThreadCaller;
import com.solvino.xml.LazyXmlObject;
import com.solvino.xml.XmlObject;

/**
 * Email service over the Outlook inbox. Send, reply, forward, delete and mark-as-read run on
 * Outlook's private thread through ThreadCaller.
 */
public class OutlookEmail extends OutlookService implements
EmailService {
	
	public OutlookEmail(WindowsOutlook windowsOutlook) {
		super(windowsOutlook);
		olItemClassType = Items.olMailItem;
		olItemInFolderType = 0;
		module = "email";
		useReverseOrder = true;
	}

	public XmlObject createXmlObjectFromFolder(MAPIFolder f) {
		try {
			WindowsCOM.InitMTA();
			XmlObject xo = super.createXmlObjectFromFolder(f);
			xo.add(new XmlObject("NumberOfUnreadMessages",""+Dispatch.get(f, "UnReadItemCount").toInt()));
			return xo;
		} finally {
			WindowsCOM.Release();
		}
	}

	public void setMaxInFolder() {
		// Falls back to 100 items when the preference is not set.
		maxInFolder = windowsOutlook.session.getVariableInt("email/prefs/MaxInFolder", 100);
	}
    
	public void refreshInFolder(XmlObject folder) {
		try {
			Windows.sessionActive(true);
			// The unread count is taken out before the base refresh and put back as the first
			// child afterwards.
			XmlObject unreadCount = folder.getChild("NumberOfUnreadMessages");
			super.refreshInFolder(folder);
			folder.add(unreadCount,0);
		} finally{
			Windows.sessionActive(false);
		}
	}
	
	public MAPIFolder getDefaultFolder() {
		try {
			WindowsCOM.InitMTA();
			return windowsOutlook.getNameSpace().getDefaultFolder("inbox");
		} finally {
			WindowsCOM.Release();
		}
	}

	public XmlObject createXmlObjectFromItem(Item item) {
		try {
			WindowsCOM.InitMTA();
			// Only messages whose class is exactly "IPM.Note" get the email object. Other message
			// classes use the generic one.
			if ("IPM.Note".equals(item.getMessageClass())) {
				EmailXmlObject exo = new EmailXmlObject(this, item);
				exo.getBasics();
				return exo;
			} else {
				return super.createXmlObjectFromItem(item);
			}
		} finally {
			WindowsCOM.Release();
		}
	}

	public void save(XmlObject email) {
		throw new PwpException("Save email not supported");
	}

	public XmlObject send(XmlObject item) {
		try {
			Windows.sessionActive(true);
			{
				XmlObject xi = item;
				try {
					// Plain XML has no Outlook item behind it. A new item is created in the
					// default folder on the private thread, and the given contents are copied into
					// it lazily.
					if (!(xi instanceof EmailXmlObject)) {
						ThreadCaller c = new ThreadCaller(new ThreadCaller.Callable(){
							public Object run(Object[] params) {
								return new EmailXmlObject((OutlookEmail)params[0], OutlookEmail.this.createItemInDefaultFolder());
							}});
						c.setParams(new Object[]{this});
						xi =  (EmailXmlObject)windowsOutlook.getOutlookApplication().runInPrivateThread(c);
						xi.setContents(item.getContentsIterator(), LazyXmlObject.STAY_LAZY);
					}
					ThreadCaller c = new ThreadCaller(new ThreadCaller.Callable(){
						public Object run(Object[] params) {
							return ((EmailXmlObject)params[0]).send();
						}});
					c.setParams(new Object[]{xi});
					return (XmlObject)windowsOutlook.getOutlookApplication().runInPrivateThread(c);
				} catch (Exception ex) {
					Message.logWarning("Outlook Item.send failed: "+ex+" (trying MAPI)");
					if (xi instanceof EmailXmlObject) {
						delete(windowsOutlook.session,(EmailXmlObject)xi);
						((EmailXmlObject)xi).release();
					}
					return MapiEmail.staticSend(item);
				}
			}
		} finally{
			Windows.sessionActive(false);
		}
	}

	public EmailXmlObject reply(EmailXmlObject x) {
		try {
			try {
				Windows.sessionActive(true);
				ThreadCaller c = new ThreadCaller(new ThreadCaller.Callable(){
					public Object run(Object[] params) {
						Item i = ((EmailXmlObject)params[0]).getItem();
						Item ri = new Item(Dispatch.call(i, "Reply"));
						EmailXmlObject rx = new EmailXmlObject(OutlookEmail.this,ri);
						rx.loadFully();
						XmlObject xto = rx.getChild("to");
						String to = null;
						if (xto!=null) {
							to = xto.getText();
						}
						// A recipient is kept only if the text contains '@'. Otherwise "to" is
						// cleared and rebuilt from the original mail.
						if (to!=null && to.length()>0 && to.indexOf('@')>=0) {
							Message.message("got reply recipients address as set it 'to' field automatically");
						} else {
							if (xto!=null) xto.setContents(null);
							int nr;
							nr = setReplyTo(rx,i);
							// When no address can be found, display names are used instead. The
							// resulting "to" is marked not editable, because names alone cannot be
							// sent to.
							if (nr<=0) {
								nr = setReplyBriefDisplay(rx,i);
								xto = rx.getChild("to");	// the brief display puts a new 'to'
								if (xto!=null) xto.setAttribute("NotEditable", "true");
							}
						}
						return rx;
					}
				});
				c.setParams(new Object[]{x});
				return (EmailXmlObject)windowsOutlook.getOutlookApplication().runInPrivateThread(c);
			} catch (Exception ex) {
				Message.logWarning("Outlook cannot make reply: "+ex);
				return null;
			}
		} finally{
			Windows.sessionActive(false);
		}
	}

	public EmailXmlObject replyAll(EmailXmlObject x) {
		try {
			try {
				Windows.sessionActive(true);
				ThreadCaller c = new ThreadCaller(new ThreadCaller.Callable(){
					public Object run(Object[] params) {
						Item i = ((EmailXmlObject)params[0]).getItem();
						Item ri = new Item(Dispatch.call(i, "ReplyAll"));
						EmailXmlObject rx = new EmailXmlObject(OutlookEmail.this,ri);
						rx.loadFully();
						XmlObject xto = rx.getChild("to");
						// Reply-all recipients are shown only as a summary and cannot be edited.
						// "cc" is locked only when it has contents.
						xto.setAttribute("NotEditable", "true");
						xto.add(new XmlObject("BriefDisplay","Multiple recipients"),LazyXmlObject.STAY_LAZY);
						XmlObject xcc = rx.getChild("cc");
						if (xcc.hasContents()) {
							xcc.setAttribute("NotEditable", "true");
							xcc.add(new XmlObject("BriefDisplay","Multiple recipients"),LazyXmlObject.STAY_LAZY);
						}
						return rx;
					}
				});
				c.setParams(new Object[]{x});
				return (EmailXmlObject)windowsOutlook.getOutlookApplication().runInPrivateThread(c);
			} catch (Exception ex) {
				Message.logWarning("Outlook cannot make reply all: "+ex);
				return null;
			}
		} finally{
			Windows.sessionActive(false);
		}
	}

	public EmailXmlObject forward(EmailXmlObject x) {
		try {
			try {
				Windows.sessionActive(true);
				ThreadCaller c = new ThreadCaller(new ThreadCaller.Callable(){
					public Object run(Object[] params) {
						Item i = ((EmailXmlObject)params[0]).getItem();
						Item ri = new Item(Dispatch.call(i, "Forward"));
						EmailXmlObject rx = new EmailXmlObject(OutlookEmail.this,ri);
						rx.loadFully();
						XmlObject xatt = rx.getChild("attachments");
						try {
							// the attachments are read from the Outlook item and only shown as a note
								Dispatch atts = Dispatch.get(ri, "Attachments").toDispatch();
							// Attachments are shown as a count, for example 3 gives "3 files
							// attached". A count of zero leaves the list empty with no note.
							int ac = Dispatch.get(atts, "count").getInt();
							xatt.clearContents();
							if (ac>0) {
								xatt.setAttribute("NotEditable", "true");
								xatt.add(new XmlObject("BriefDisplay",""+ac+" files attached"));
							}
						} catch (Exception ex) {
							Message.logWarning("OutlookEmail, error looking at attachments to forwarded item: "+ex);
							// If the count cannot be read, the list is still locked so the
							// attachments cannot be edited.
							xatt.setAttribute("NotEditable", "true");
						}
						return rx;
					}
				});
				c.setParams(new Object[]{x});
				return (EmailXmlObject)windowsOutlook.getOutlookApplication().runInPrivateThread(c);
			} catch (Exception ex) {
				Message.logWarning("Outlook cannot make reply all: "+ex);
				return null;
			}
		} finally{
			Windows.sessionActive(false);
		}
	}

	public void delete(Session s, EmailXmlObject x) {
		try {
			try {
				Windows.sessionActive(true);
				ThreadCaller c = new ThreadCaller(new ThreadCaller.Callable(){
					public Object run(Object[] params) {
						Item i = ((EmailXmlObject)params[0]).getItem();
						i.delete();
						return Boolean.TRUE;
					}});
				c.setParams(new Object[]{x});
				// Any result other than TRUE counts as failure. Failures are only logged and never
				// reach the caller.
				if (!Boolean.TRUE.equals(windowsOutlook.getOutlookApplication().runInPrivateThread(c))) {
					throw new PwpException("not deleted");
				}
			} catch (Exception ex) {
				Message.logWarning("Outlook cannot delete email: "+ex);
			}
		} finally {
			Windows.sessionActive(false);
		}
	}

	public void markAsRead(Session s, EmailXmlObject x) {
		try {
			try {
				Windows.sessionActive(true);
				ThreadCaller c = new ThreadCaller(new ThreadCaller.Callable(){
					public Object run(Object[] params) {
						Item i = ((EmailXmlObject)params[0]).getItem();
						Message.message("setting message '"+((EmailXmlObject)params[0]).getText("subject")+"' read");
						Dispatch.put(i, "UnRead", "false");
						((EmailXmlObject)params[0]).add(new XmlObject("read","true"), 4);
						return Boolean.TRUE;
					}});
				c.setParams(new Object[]{x});
				if (!Boolean.TRUE.equals(windowsOutlook.getOutlookApplication().runInPrivateThread(c))) {
					throw new PwpException("not deleted");
				}
			} catch (Exception ex) {
				Message.logWarning("Outlook cannot delete email: "+ex);
			}
		} finally {
			Windows.sessionActive(false);
		}
	}

	// return positive value if ok. else we'll fall back on the brief display
	private int setReplyTo(EmailXmlObject rx,Item i) {
		int nr = rx.putRecipientsInToField();
		if (nr>0) {
			Message.message("got reply recipients address using 'Recipients'");
			return nr;
		}
		Dispatch.get(i,"ReplyRecipientNames").toString();
		Dispatch replyRecipients =  Dispatch.get(i,"ReplyRecipients").toDispatch();
		nr = rx.putRecipientsInToField(replyRecipients, "Address");
		if (nr>0) {
			Message.message("got reply recipients address using orig mail's 'ReplyRecipients'");
			return nr;
		}
		String s = rx.getChild("body").toString();
		if (s.length()>250) s = s.substring(0,250);
		int mti = s.indexOf("mailto:");
		if (mti>0) {
			s = s.substring(mti+7);
			mti = s.indexOf(']');
			if (mti>0) {
				s = s.substring(0,mti);
			} else {
				s = null;
			}
			if (s!=null && s.length()>0) {
				rx.add(new XmlObject("to",s), 4 | LazyXmlObject.STAY_LAZY);
				Message.message("got reply recipients address using mailto");
				return 1;
			}
		}
		return 0;
	}

	private int setReplyBriefDisplay(EmailXmlObject rx, Item orig) {
		return rx.putRecipientsNameInToField();
	}

}
