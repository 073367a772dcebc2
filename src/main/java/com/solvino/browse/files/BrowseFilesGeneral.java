package com.solvino.browse.files;

import com.solvino.server.Session;
import com.solvino.util.Message;
import com.solvino.util.files.FileSystemHelper;
import com.solvino.xml.XmlObject;

import java.io.File;

/**
 * Builds XmlObject descriptions of files and folders for the browser: one item, its parent, or a
 * whole folder listing.
 */
public class BrowseFilesGeneral {
  public static XmlObject getBrowseItemInfo(String fileAndPath,Session s) {
    XmlObject x = new XmlObject("BrowseItem",null);
    // A relative path is resolved through the session; if that fails, only a warning is logged and
    // the unresolved path is still described, relative to the working directory.
    if (!FileSystemHelper.isAbsoluteFile(fileAndPath)) { // todo should find out, or assume, if a file is relative or absolute 
      String newFileAndPath = s.findFile(fileAndPath);
      if (newFileAndPath!=null) {
        fileAndPath = newFileAndPath;
      } else {
        Message.logWarning("BrowseInfo: can't find file '"+fileAndPath+"'");
      }
    }
    x.add(getParent(fileAndPath,s));
    x.add(getFileInfo(fileAndPath,s));
    return x;
  }

  public static XmlObject getFileInfo(String fileAndPath,Session s) {
    File f = new File(fileAndPath);
    XmlObject x = new XmlObject();
    x.add(new XmlObject("FullPath",makePath(f)));
    String name = f.getName();
    // getName() is empty for a root such as "C:\", so the root shows its whole path as its name.
    if (name.equals("")) { // if no name, eg. in windows drive paths
        name = makePath(f);  // put whole path as name
    }
    x.add(new XmlObject("FullName",name)); 
    x.add(new XmlObject("link",makeLink(f))); 
    if (!f.isDirectory()) {  // files have ext and size
      // A dot at index 0 does not count, so ".profile" has no extension. The last dot splits the
      // rest: "a.tar.gz" gives ext "gz" and name "a.tar", and "notes." gives an empty ext.
      if (name.indexOf('.')>0) {  // extract extension if there is one
        String ext = name.substring(name.lastIndexOf('.')+1); // extension
        x.add(new XmlObject("ExtPreserveCase",ext));
        x.add(new XmlObject("ext",ext.toLowerCase()));
        x.add(new XmlObject("name",name.substring(0,name.lastIndexOf('.')))); // also get file name without extension, if there is an extension
      } else {
        x.add(new XmlObject("name",name));
      }
      // A path that does not exist is not a directory, so it lands here with size 0 and
      // LastModified 0.
      x.add(new XmlObject("size",""+f.length()));
    } else {
      x.add(new XmlObject("name",name));    
      x.add(new XmlObject("folder","true"));
    }
    if (f.isHidden()) {
      x.add(new XmlObject("hidden","true"));
    }
    x.add(new XmlObject("LastModified",""+f.lastModified()));
    return x;
  }

  public static XmlObject getParent(XmlObject x,Session s) {
    String path = x.getAllText();
    return getParent(path,s);
  }
  /**
   * Returns an empty "parent" element when the path has no parent (a root or a bare relative
   * name), and null only if an exception is thrown.
   */
  public static XmlObject getParent(String path,Session s) {
    try {
      File f = new File(path);
      XmlObject o = new XmlObject("parent",null);
      if (f.getParent()!=null) {
        File parentFile = f.getParentFile();
        o.add(new XmlObject("path",makePath(parentFile))); 
        String name = parentFile.getName();
        if (name.equals("")) { // if no name, eg. in windows drive paths
          name = makePath(parentFile);  // put whole path as name
        }
        o.add(new XmlObject("name",name));  
        o.add(new XmlObject("link",makeLink(parentFile))); 
      }
      return o;
    } catch (Exception e) {
      Message.logError(e,"GetParent");
	    return null;
    }
  }
  /**
   * Returns null when list() gives null, that is, when the path is not a readable directory. Items
   * keep list() order, which is not sorted.
   */
  public static XmlObject getFolder(XmlObject x,Session s) {
    try {
      String path = x.getAllText();
      if (!FileSystemHelper.isAbsoluteFile(path)) { // todo should find out, or assume, if a file is relative or absolute 
        String newpath = s.findFile(path);
        if (newpath!=null) {
            path= newpath;
        } else {
          Message.logWarning("BrowseInfo: can't find file '"+path+"'");
        }
      }
      File f = new File(path);
      if (f==null) {
        Message.logWarning("folder "+path+" not found, in GetFolder"); // todo should throw exception
        return null;
      }

      String[] names = f.list();
      if (names==null) {
        Message.logWarning("file "+path+" not found, in DirectoryToXml"); // todo should throw exception
        return null;
      }
      
      XmlObject o = new XmlObject("folder",null);     
      // Unlike getFileInfo, "path" is the resolved string as given rather than makePath, and
      // "link" is always absolute.
      o.add(new XmlObject("path",path));
      String name = f.getName();
      if (name.equals("")) { // if no name, eg. in windows drive paths
          name = path;  // put whole path as name
      }
      o.add(new XmlObject("name",name));      
      o.add(new XmlObject("link",makeLink(f))); 
      o.add(getParent(path,s));
      int i = 0;
      for (i=0; i<names.length; i++) {
        o.add(new XmlObject("item",getFileInfo(FileSystemHelper.combine(path,names[i]),s)));
      }

      return o;
    } 
    catch (Exception e) {
      Message.logError(e,"GetFolder");
      return null;
    }
  }
  /**
   * The path is made relative to the PWP home, then wrapped as XmlObject text because getFolder
   * reads its path from getAllText().
   */
  public static XmlObject getPwpFolders(XmlObject x,Session s) {
    String path=x.getAllText();
    path = FileSystemHelper.makePwpHomePathFile(path,s);
    return getFolder(new XmlObject(null,path),s);
  }
  public static String getFullPathFilename(String dir,String fn) {
    return FileSystemHelper.combine(dir,fn);
  }
  public static String makePath(File f) {
    return f.getPath();
  }
  /**
   * For a relative File this differs from makePath: "docs" stays "docs" there but becomes absolute
   * here.
   */
  public static String makeLink(File f) {
    return f.getAbsolutePath();
  }

} // end of class BrowseFilesGeneral
