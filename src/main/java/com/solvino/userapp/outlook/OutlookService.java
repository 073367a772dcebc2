/*
 * Shared engine for reading and writing one kind of Outlook item over COM; subclasses supply the
 * default folder, item types, module name and item-to-XML conversion. Folder refreshes walk the
 * whole folder tree for folders of one default type, and item refreshes rebuild a folder XmlObject
 * in place, reusing earlier objects whose last-modified time has not advanced. Stepping through
 * items and the default folder ID lookup run on the Outlook application's private thread. A set of
 * active refresh targets stops two refreshes of the same XmlObject from overlapping.
 */
package com.solvino.userapp.outlook;

import com.jacob.com.Dispatch;
import com.solvino.activex.msoutl9.Folders;
import com.solvino.activex.msoutl9.Item;
import com.solvino.activex.msoutl9.Items;
import com.solvino.activex.msoutl9.MAPIFolder;
import com.solvino.activex.msoutl9.NameSpace;
import com.solvino.util.Message;
import com.solvino.util.PwpException;
import com.solvino.util.Windows;
import com.solvino.util.WindowsCOM;
import com.solvino.util.process.ThreadCaller;
import com.solvino.xml.LazyXmlObject;
import com.solvino.xml.XmlObject;
import com.solvino.xml.XmlUtils;

import java.util.Hashtable;
import java.util.Vector;

public abstract class OutlookService {
  protected WindowsOutlook windowsOutlook;
  protected int olItemClassType, olItemInFolderType;
  public OutlookService(WindowsOutlook wo) { windowsOutlook = wo; }
  /**
   * Cap on items kept per folder refresh, -1 meaning no limit; reloaded by setMaxInFolder near the
   * start of each refreshInFolder.
   */
  protected int maxInFolder = -1;
  protected String module;
  // objects currently being refreshed, to skip overlapping refreshes of the same object
  Vector activeRefreshs = new Vector();
  /**
   * Returns false when the object is already registered; contains uses equals, and synchronizing
   * with doneActiveRefresh keeps the check and the add atomic.
   */
  synchronized boolean addActiveRefresh(Object o) {
	  if (activeRefreshs.contains(o)) return false;
	  else {
		  activeRefreshs.add(o);
		  return true;
	  }
  }
  synchronized void doneActiveRefresh(Object o) {
	activeRefreshs.remove(o);
  }

  public void refreshFolders(XmlObject folders) {
	if (!addActiveRefresh(folders)) {
		Message.logWarning("skipping refresh of " + module + " folders, already active");
		return;
	}
	try {
		Windows.sessionActive(true);
		
		Message.trace("getting Outlook folders");
		
		// Cleared before the walk, so an exception during it leaves folders empty rather than
		// holding the old list.
		folders.clearContents();
		folders.add(getFoldersOfType(olItemInFolderType));
	
		Message.trace("finished getting Outlook folders");
	}
	finally {
		Windows.sessionActive(false);
		doneActiveRefresh(folders);
	}
  }

  public XmlObject getFoldersOfType(int type) {
	try {
		WindowsCOM.InitMTA();
		XmlObject result = new XmlObject();
		addSubfoldersOfType(result, windowsOutlook.getNameSpace().getFolders(), type);
		return result;
	}
	finally { WindowsCOM.Release(); }
  }

  /**
   * Depth-first: a matching folder is added before those under it, and non-matching folders are
   * still descended into, so matches at every depth land in one flat list.
   */
  private void addSubfoldersOfType(XmlObject dest, Folders ff, int type) {
	try {
		WindowsCOM.InitMTA();
		MAPIFolder fc = ff.getFirst();
		while (fc != null) {
			if (fc.getDefaultType() == type) dest.add(createXmlObjectFromFolder(fc));
			addSubfoldersOfType(dest, fc.getFolders(), type);
			fc = ff.getNext();
		}
	}
	finally { WindowsCOM.Release(); }
  }

  public XmlObject createXmlObjectFromFolder(MAPIFolder f) {
	try {
		WindowsCOM.InitMTA();
		XmlObject result = new XmlObject();
		result.setTag("folder");
		result.setAttribute("id", f.getID());
		result.add(new XmlObject("name", f.getName()));
		return result;
	}
	finally { WindowsCOM.Release(); }
  }

  /**
   * Looked up by this exact name through getMethod in getDefaultFolderID, so renaming it or making
   * it non-public fails only at run time.
   */
  public String _getDefaultFolderID() {
	try {
		WindowsCOM.InitMTA();
		return getDefaultFolder().getID();
	}
	finally { WindowsCOM.Release(); }
  }

  public String getDefaultFolderID() {
	try {
		Windows.sessionActive(true);
		WindowsCOM.InitSTA();
		return (String) windowsOutlook.getOutlookApplication().runInPrivateThread(
			this.getClass().getMethod("_getDefaultFolderID"),
			this,
			new Object[] {}
		);
	} catch (Throwable e) {
		// Any failure, including one on the private thread, reaches the caller as a PwpException.
		throw new PwpException(e);
	} finally { WindowsCOM.Release(); Windows.sessionActive(false); }
  }

  public abstract MAPIFolder getDefaultFolder();

  public NameSpace getNameSpace() { return windowsOutlook.getNameSpace(); }

  public boolean useReverseOrder = false;

  public void refreshInFolder(XmlObject xo) {
	if (!addActiveRefresh(xo)) {
		Message.logWarning("skipping refresh of " + module + " items in folder " + xo.getChildText("name") + ", already active");
		return;
	}
	
	Items items = null;
	Item item = null;
	try {
		WindowsCOM.InitMTA();
		
		setMaxInFolder();

		if (!xo.getTag().equalsIgnoreCase("folder"))
			throw new PwpException("OutlookNotes loading in folder, didn't get a folder parameter");
		String id = xo.getAttribute("id");
		
		MAPIFolder currentFolder = windowsOutlook.getNameSpace().getFolderFromID(id);
		items = currentFolder.getItems();
		// One ThreadCaller serves the whole enumeration: its first target calls getFirst, then the
		// target is swapped to getNext with the same Items as parameter, so every step of the walk
		// runs on Outlook's private thread.
		ThreadCaller c = new ThreadCaller(new ThreadCaller.Callable() {
			public Object run(Object[] params) {
				return ((Items) params[0]).getFirst();
			}});
		Object[] p = { items };
		c.setParams(p);
		item = (Item) windowsOutlook.getOutlookApplication().runInPrivateThread(c); 
		String folderName = xo.getChildText("name");
		
		// index the previous contents by id so unchanged objects can be reused
		XmlObject backup = new XmlObject().setAllFromXmlObject(xo);
		backup.setTag(null);
		Hashtable store = XmlUtils.buildObjectIdTable(backup, null);
		
		xo.setContents(new Vector(0, 20));
		xo.add(new XmlObject("name", folderName));
		
		Message.trace("getting items in Outlook folder " + folderName);
		
		c.target = new ThreadCaller.Callable() {
			public Object run(Object[] params) {
				try {
					return ((Items) params[0]).getNext();
				} catch (Exception e) {
					Message.logError(e, "while OutlookService getting items");
					throw new PwpException(e);
				}				
			}};
		
		int count = 0;
		int numMessages = items.getCount();
		while (item != null) {
			// With 250 items and maxInFolder 100, forward order keeps counts 0 to 99 and reverse
			// order keeps 150 to 249; skipped items are still enumerated, so count reaches the
			// full total.
			if (
					maxInFolder == -1
					|| (useReverseOrder && count >= numMessages - maxInFolder)
					|| (!useReverseOrder && count < maxInFolder))
				xo.add(getUpdatedXmlObjectFromItem(item, store), useReverseOrder ? 0 : 1);
			c.clear();
			item = null;	// handed to its object above (or skipped)
			item = (Item) windowsOutlook.getOutlookApplication().runInPrivateThread(c);
			count++;
			if (count%100 == 0) Message.trace("partway through items (" + count + ")");
		}
		
		if (count < numMessages)
			Message.logWarning("OutlookService only found " + count + " items; expected " + numMessages);
		
		Message.trace("finished getting items (" + count + ")");
		items.release();
		// MEMORY
		long used1 = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		System.gc();
		long used2 = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		Message.message("OutlookService, release and gc: "
				+ (1.0*(int)(used1/10000))/100.0 + "->"
				+ (1.0*(int)(used2/10000))/100.0 + " / "
				+ (1.0*(int)(Runtime.getRuntime().totalMemory()/10000))/100.0 +"mb");
	}
	finally { if (item != null) item.release(); if (items != null) items.release(); WindowsCOM.Release(); doneActiveRefresh(xo); }
  }
  
  public static int countReused = 0;
  /**
   * Reuses the earlier object for this item's ID when it is an OutlookLazyXmlObject whose current
   * last-modified UTC value is not later than the stored one: stored 1000 and current 1000 reuses
   * it, current 1500 rebuilds. A -1, an unparsable value or any other exception in the check
   * forces a rebuild.
   */
  public XmlObject getUpdatedXmlObjectFromItem(Item item, Hashtable store) {
	  XmlObject oldGuy = (XmlObject) store.get(item.getID());
	  
	  if (oldGuy != null && oldGuy instanceof OutlookLazyXmlObject) {
		  try {
			  long utcOldLastMod = Long.parseLong(
					  oldGuy.getChild("LastModifiedDate/utc", LazyXmlObject.STAY_LAZY).getText()
			  );
			  if (utcOldLastMod == -1) throw new Exception();
			  
			  long utcNewLastMod = ((OutlookLazyXmlObject) oldGuy).updateLastModifiedDate();
			  if (utcNewLastMod == -1) throw new Exception();
			  
			  if (utcNewLastMod <= utcOldLastMod) {
				  countReused++;
				  // The cached object is returned, so this newly enumerated item handle is
				  // released.
				  item.release();
				  return oldGuy;
			  } // else fall through and rebuild it
		  } catch (Exception e) {
		  }
		  // the cached object is stale or unusable; release it and build a fresh one
		  ((OutlookLazyXmlObject)oldGuy).release();
		  return createXmlObjectFromItem(item);	    
	  } 
	  
	  else {
		  // we keep the item, so don't call item.release()
		  return createXmlObjectFromItem(item);
	  }
  }
  
  public Item createItemInDefaultFolder() {
	try {
		WindowsCOM.InitMTA();
		MAPIFolder mf = getDefaultFolder();
		Items is = new Items(Dispatch.get(mf, "Items"));
		return com.solvino.activex.msoutl9.Item.makeSpecificType(is.addItem(olItemInFolderType));
	}
	finally { WindowsCOM.Release(); }	
  }

  /**
   * A null id, a failed lookup or a null result creates a new item in the default folder; it is
   * saved before its ID is read, and the ID goes into xo's id attribute so later saves update this
   * item rather than add another.
   */
  protected Item getOrCreateItem(String id, XmlObject xo) {
	try {
		WindowsCOM.InitMTA();
		Item i = null;
		try {
			if (id != null)
				i = getNameSpace().getItemFromID(id);
		}
		catch (Exception e) {
			Message.logWarning("Error trying to load item with id '" + id + "' (" + e.toString() + "); just creating it");
		}
		if (i == null) {
		  i = createItemInDefaultFolder();
		  i.save();
		  xo.setAttribute("id", i.getID());
		}
		return i;
	}
	finally { WindowsCOM.Release(); }	
  }

  /**
   * Fallback for message classes a subclass does not handle: it only logs and returns null.
   */
  public XmlObject createXmlObjectFromItem(Item item) {
	try {
		WindowsCOM.InitMTA();
		Message.message("Unknown item class '" + item.getMessageClass() + "', skipping");
		return null;
	}
	finally { WindowsCOM.Release(); }
  }
  
  public void delete(String id) {
	try {
		WindowsCOM.InitMTA();
		Item i = windowsOutlook.getNameSpace().getItemFromID(id);
		if (i == null) Message.logWarning("Could not find item with id '" + id + "' to delete it; doing nothing.");
		else i.delete();
	}
	finally { WindowsCOM.Release(); }
  }

  public void setMaxInFolder() {
	  // For the notes module this reads notes/prefs/MaxInFolder, with -1 as the default.
	  maxInFolder = windowsOutlook.session.getVariableInt(module + "/prefs/MaxInFolder", -1);
  }
}
