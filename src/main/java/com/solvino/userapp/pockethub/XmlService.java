/*
 * Stores items of one kind as separate XML files in a directory under the user's home, named by
 * pathForItems, and presents them as a single folder with id default. refreshInFolder rebuilds a
 * folder XmlObject from every file in that directory. save assigns an id if needed, derives a
 * filename, checks that it lies within the items directory, and writes the item there. Both
 * dataApp and pathForItems must be set first, as the subclass constructors do.
 */
package com.solvino.userapp.pockethub;

import com.solvino.util.ArrayIterator;
import com.solvino.util.General;
import com.solvino.util.Message;
import com.solvino.util.PwpException;
import com.solvino.util.files.FileSystemHelper;
import com.solvino.xml.XmlObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;

public class XmlService {

    public PocketHubDataApp dataApp;

    /**
     * A path relative to the user home, for example contacts/data; it is both the directory listed
     * on refresh and the base that checkInItemsFolder enforces.
     */
    public String pathForItems;

    public String getDefaultFolderID() {
        return "default";
    }

    public void refreshFolders(XmlObject folders) {
        folders.clearContents();
        folders.add(getDefaultFolder());
    }

    public XmlObject getDefaultFolder() {
        XmlObject result = new XmlObject();
        result.setTag("folder");
        result.setAttribute("id", "default");
        result.add( new XmlObject("name", "PocketHub") );
        return result;
    }

    public void refreshInFolder(XmlObject xo) {
        if (xo.getTag().equalsIgnoreCase("folder") == false) throw new PwpException("PocketHub Xml Userapp loading in folder, didn't get a folder parameter");

        String id = xo.getAttribute("id");
        if (!"default".equals(id)) throw new PwpException("XmlService Xml Userapp supports default folder, not '"+id+"'");
        updateFolderXmlObject(xo);
    }

    /**
     * Keeps only the folder's name child, then appends one parsed XmlObject for each file in the
     * directory. Each reader is closed even if parsing fails. A FileNotFoundException or any other
     * Exception becomes a PwpException.
     */
    public void updateFolderXmlObject(XmlObject folder) {

        XmlObject folderName = folder.getChild("name");
        folder.clearContents();
        folder.add(folderName);

        String path = FileSystemHelper.makePwpUserHomePathFile(pathForItems, dataApp.session);
        try {
            Iterator files = ArrayIterator.iterator( new File(path).listFiles() );
            int i;
            for (i=0 ; files.hasNext() ; i++) {
                FileReader fr = new FileReader( (File)files.next() );
                try {
                    XmlObject item = new XmlObject(fr);
                    folder.add(item);
                } finally {
                    fr.close();
                }
            }
        } catch (FileNotFoundException e) {
            throw new PwpException(e, "FileNotFound error in '"+path+"' in XmlService");
        } catch (NoSuchFieldError e) {
            // logged only, not rethrown
            Message.logError(e, "updateFolderXmlObject error (bug 220) while looking at '"+path+"', foldername "+folderName+", xmlobject "+folder);
        } catch (Exception e) {
            throw new PwpException(e, "Unknown error in '"+path+"' in XmlService");
        }

    }

    /**
     * An existing id attribute is kept, so saving the item again targets the same filename. A new
     * item gets an id from makeRandomId(16) first, because getFilenameForItem throws without one.
     */
    public void save(XmlObject itemToSave) {
        String id = itemToSave.getAttribute("id");
        if (id == null) {
            id = General.makeRandomId(16);
            itemToSave.setAttribute("id", id);
        }
        try {
            String filename = getFilenameForItem(itemToSave);
            checkInItemsFolder(filename);
            FileWriter fw = new FileWriter(FileSystemHelper.createUserFile(filename, dataApp.session));
            try {
                itemToSave.toWriterAsXml(fw);
            } finally {
                fw.close();
            }
        } catch (IOException e) {
            throw new PwpException(e, "Error writing to file '"+getFilenameForItem(itemToSave)+"'");
        }
    }

    /**
     * Passes only if some ancestor of the canonical target equals the canonical items directory.
     * For example, notes/data/x.xml passes, but notes/data/../x.xml resolves outside it and
     * throws. This matters because a filename attribute already on the item is used as is.
     */
    private void checkInItemsFolder(String filename) throws IOException {
        File base = new File(FileSystemHelper.makePwpUserHomePathFile(pathForItems, dataApp.session)).getCanonicalFile();
        File target = new File(FileSystemHelper.makePwpUserHomePathFile(filename, dataApp.session)).getCanonicalFile();
        for (File f = target.getParentFile(); f != null; f = f.getParentFile()) {
            if (f.equals(base)) return;
        }
        throw new PwpException("XmlService item file '"+filename+"' is not in '"+pathForItems+"'");
    }

    /**
     * A filename attribute on the item wins. Otherwise pathForItems, the id and xml are combined,
     * and unlike the notes override, the result is not stored back on the item.
     */
    public String getFilenameForItem(XmlObject item) {
        if (item == null) throw new PwpException("XmlService trying to get filename for null item");

        String fileatt = item.getAttribute("filename");
        if (fileatt != null) return fileatt;

        String id = item.getAttribute("id");
        if (id == null) throw new PwpException("XmlService trying to get filename for item with no id");

        fileatt = FileSystemHelper.combine(pathForItems, id, "xml");
        return fileatt;
    }

}
