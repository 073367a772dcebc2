package com.solvino.userapp.pockethub;

import com.solvino.userapp.NotesService;
import com.solvino.util.Message;
import com.solvino.util.PwpException;
import com.solvino.util.files.FileSystemHelper;
import com.solvino.xml.XmlObject;
import com.solvino.xml.XmlUtils;

public class XmlNotes extends XmlService implements NotesService {

    public XmlNotes(PocketHubDataApp ph) {
        dataApp = ph;
        pathForItems = "notes/data";
    }

    /**
     * Saves an XmlObject to a file.  It creates a new filename and adds filename as attribute.
     * If the item has no subject, one is taken from the first line of the body.
     * @param itemToSave
     */
    public void save(XmlObject itemToSave) {       
        // The body is cut to 40 chars, trimmed, then cut at the first line break, whichever of \n
        // or \r comes first. Example: body "  Milk\r\nbread" gives subject "Milk".
        if (itemToSave.getChild("subject") == null) {
            String s = itemToSave.getChildText("body");
            if (s != null) {
                if (s.length() > 40) s = s.substring(0, 40);
                s = s.trim();
                int i = s.indexOf('\n');
                int j = s.indexOf('\r');
                if (i < 0) i = j;
                else if (j >= 0 && j < i) i = j;
                if (i == -1) i = s.length();
                // i is 0 only when the trimmed text is empty, so no empty subject is ever added.
                // The subject goes in as the first child.
                if (i > 0) {
                    s = s.substring(0,i);
                    itemToSave.add(new XmlObject("subject",s), 0);
                }
            }
        }
        super.save(itemToSave);
    }

    /**
     * Unlike the base version, the derived name is stored as a "filename" attribute. Later saves
     * reuse it even if the subject changes.
     */
    public String getFilenameForItem(XmlObject item) {
        if (item == null) throw new PwpException("XmlService trying to get filename for null item");

        String fileatt = item.getAttribute("filename");
        if (fileatt != null) return fileatt;

        String id = item.getAttribute("id");
        if (id == null) throw new PwpException("XmlService trying to get filename for item with no id");

        String itemFilename = "";

        try {
            // Any failure building the subject prefix leaves the filename as just the id.
            itemFilename = XmlUtils.makeTag(item.getChildText("subject"),15,false) + "-";
        } catch (Exception e) {
            // never mind, it's just an attempt to create a pretty filename.
        }
        itemFilename += id;

        fileatt = FileSystemHelper.combine(pathForItems, itemFilename, "xml");
        item.setAttribute("filename", fileatt);

        Message.message("set attribute "+fileatt+" on item "+item.toString());
        return fileatt;
    }
    
}
