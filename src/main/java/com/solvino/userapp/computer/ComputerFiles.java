/*
 * Lists filesystem entries for a files service. refreshFolders always offers the two fixed roots
 * C:\ and D:\. refreshInFolder replaces a folder's contents with the entries of the directory
 * named by its "name" attribute. A null parent uses FileIterator's default iterator instead.
 * Entries at A:\ and B:\ are skipped, and so is anything that is neither a directory nor a file.
 * Saving always throws PwpException.
 */
package com.solvino.userapp.computer;

import com.solvino.userapp.FilesService;
import com.solvino.util.Message;
import com.solvino.util.PwpException;
import com.solvino.util.files.FileIterator;
import com.solvino.xml.XmlObject;

import java.io.File;
import java.util.Iterator;

public class ComputerFiles implements FilesService {

	public String getDefaultFolderID() {
		Message.message("Calling ComputerFiles.getDefaultFolderID (not appropriate)");
		return "C:\\";
	}

	public void refreshFolders(XmlObject folders) {
		folders.clearContents();
		folders.add(new XmlObject(null, "C:\\"));
		folders.add(new XmlObject(null, "D:\\"));
	}

	public void refreshInFolder(XmlObject folderToRefresh) {
		folderToRefresh.setContents(getFiles(folderToRefresh));
	}

	protected XmlObject getFiles(XmlObject parent) {
		XmlObject result = new XmlObject();
		Iterator fileIterator;
		if (parent == null) {
			fileIterator = FileIterator.iterator();
		} else {
			// The parent's "name" attribute is used as the path, which matches the absolute path
			// that getFiles writes on each entry.
			fileIterator = FileIterator.iterator(parent.getAttribute("name"));
		}

		while (fileIterator.hasNext()) {
			File file = (File) fileIterator.next();
			XmlObject xmlFile = new XmlObject();

			// The comparison ignores case, so "a:\" is skipped too.
			if (file.getPath().equalsIgnoreCase("A:\\")) {
				continue;
			}
			if (file.getPath().equalsIgnoreCase("B:\\")) {
				continue;
			}

			file.isDirectory();
			file.isFile();

			// The directory check comes first, so an entry is tagged "file" only when it is not a
			// directory.
			if (file.isDirectory()) {
				xmlFile.setTag("directory");
			} else if (file.isFile()) {
				xmlFile.setTag("file");
			} else {
				// neither directory nor file: skip it
				continue;
			}

			xmlFile.addAttribute("name", file.getAbsolutePath());
			result.add(xmlFile);
		}

		return result;
	}

	public void save(XmlObject itemToCreate) {
		throw new PwpException("Save file not implemented");
	}
}
