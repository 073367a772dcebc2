/*
 * Adapts the shared Outlook item service to sticky notes: the constructor fixes the item types and
 * the notes module name, sticky-note items become NoteXmlObjects, and save writes a note's body
 * text back to Outlook.
 */
package com.solvino.userapp.outlook;

import com.solvino.activex.msoutl9.Item;
import com.solvino.activex.msoutl9.Items;
import com.solvino.activex.msoutl9.MAPIFolder;
import com.solvino.userapp.NotesService;
import com.solvino.util.WindowsCOM;
import com.solvino.xml.XmlObject;

public class OutlookNotes extends OutlookService implements NotesService {
  public OutlookNotes(WindowsOutlook outlook) {
	  super(outlook);
	  olItemClassType = Items.olNoteItem;
	  olItemInFolderType = 5;
	  module = "notes";
  }

  public MAPIFolder getDefaultFolder() {
	try {
		WindowsCOM.InitMTA();
		return windowsOutlook.getNameSpace().getDefaultFolder("notes");
	}
	finally { WindowsCOM.Release(); }
  }

  public XmlObject createXmlObjectFromItem(Item item) {
	try {
		WindowsCOM.InitMTA();
		// Only items of message class IPM.StickyNote become notes; any other item goes to the base
		// class, which logs and returns null.
		if ("IPM.StickyNote".equals(item.getMessageClass())) {
			NoteXmlObject exo = new NoteXmlObject(this, item);
			exo.getBasics();
			return exo;
		}
		else return super.createXmlObjectFromItem(item);
	}
	finally { WindowsCOM.Release(); }
  }

  public void save(XmlObject note) {
	try {
	  WindowsCOM.InitMTA();
	  Item i = getOrCreateItem(note.getAttribute("id"), note);
      i.addField("Body", note.getChildText("body"));
      i.save();
      i.close();
	}
	finally { WindowsCOM.Release(); }
  }
}
