package com.solvino.browse;

import com.solvino.server.Session;
import com.solvino.util.Message;
import com.solvino.xml.XmlObject;

import java.io.File;

/**
 * Takes care of browsing the disks on a machine, returning a list
 * of drives and information about them in XML format.
 *
 */
public class GetMyComputer {

	/**
	 * Returns a "drives" element with a "name" child and one "drive" child per filesystem root.
	 * The request and session are not read. Any exception is logged and null is returned, so
	 * callers must handle null.
	 */
	public static XmlObject process(XmlObject x, Session s) {
		try {
			// create an xml object to hold the list of drives
			XmlObject o = new XmlObject("drives", null);

			// add the name of the directory
			o.add(new XmlObject("name", "Drives")); 

			// obtain the list of drives
			File[] drives = File.listRoots();

			int i = 0;
			XmlObject drive = null;

			// add each drive to the xml object
			for (i=0; i < drives.length; i++) {
				if (drive == null)
					drive = new XmlObject("drive", null);
							
				drive.add(new XmlObject("name", drives[i].getName()));
				drive.add(new XmlObject("path", drives[i].getPath()));

				// just use a simple folder icon for drives
				drive.add(new XmlObject("extension", "folder"));	
				
				// indicate if the drive is hidden
				String hidden = "no";
				if (drives[i].isHidden())
					hidden = "yes";
				drive.add(new XmlObject("hidden", hidden));	
					
				// add the completed drive object to the list
				o.add(drive);
				// Reset so the next iteration builds a fresh element rather than appending to the
				// one just added.
				drive = null;
			}

			return o;

		} catch (Exception e) {
			Message.logError(e, "GetDrives");
		}
		return null;
	}
}
