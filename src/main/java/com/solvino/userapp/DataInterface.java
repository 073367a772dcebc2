package com.solvino.userapp;

import com.solvino.xml.XmlObject;

/** This interface is implemented by a class that implements Email, Address book, Organiser ...
 */
public interface DataInterface {
	 /** Gets the folders that are valid to have objects saved in.
	 *
	 * @param folders the tree of folders in an XML object.
	 */
	void refreshFolders(XmlObject folders);
	 /** Updates the objects in a folder
	 *
	 * @param folder the folder in an XML object.
	 */
	void refreshInFolder(XmlObject folder);
	/** The id of the default save folder
	 *
	 * @return the id of the folder.
	 */
	String getDefaultFolderID();
	 /** Update changes in the current folder.
	  *
	  * Deleted objects are marked as such.
	 *
	 * @param data the object to save.
	 */
	void save(XmlObject data);
}
