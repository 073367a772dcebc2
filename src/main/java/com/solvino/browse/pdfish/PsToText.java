/*
 * Converts a PDF or PostScript file to text by running pstotxt3 with Ghostscript, building its
 * paths from the PWP home folder given by General rather than from a Session. Each construction
 * logs a deprecation warning and rewrites the Ghostscript registry entries, and getText builds a
 * new converter for every call. It uses one fixed absolute temp folder and fixed temp file names
 * for every instance. A nonzero converter exit code makes extractText delete its temp files and
 * return an error element instead of reading output.
 */
package com.solvino.browse.pdfish;

import com.solvino.util.General;
import com.solvino.util.Message;
import com.solvino.util.StreamCopierThread;
import com.solvino.util.Windows;
import com.solvino.xml.XmlObject;
import com.solvino.xml.XmlUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class PsToText {

  protected String ghostScriptPath = null;
  protected String psToTextPath = null;
  protected String tempDir = null;
  /**
   * Fixed names, the same for every instance, so all conversions share one temp.ps and one
   * temp.txt.
   */
  protected String PWP_TEMP_PS_FILE = "temp.ps";
  protected String PWP_TEMP_TXT_FILE = "temp.txt";

  /**
   * Registry entries are written before the paths are set, and this runs on every construction.
   */
  public PsToText() {
    Message.logWarning("Using deprecated PsToText");
    setGhostScriptRegistryEntry();
    // Paths are built by plain concatenation, so e.g. a home of C:\pwp\ gives
    // C:\pwp\server\pdfish\gs6.52\.
    String pwpRoot = General.getPwpHome();
    // ghostscript path
    setGhostScriptPath(pwpRoot+"server\\pdfish\\gs6.52\\");
    // psToTextPath
    setPsToTextPath(pwpRoot+"server\\pdfish\\pstotext\\");
    // temp dir
    setTempDir("c:\\_pwp_temp\\");
  }

  /**
   * Sets the same GS_DLL and GS_LIB values from the PWP home, with no flag, so each converter
   * writes them again.
   */
  public void setGhostScriptRegistryEntry() {
    String pwpRoot = General.getPwpHome();
    int HKEY_LOCAL_MACHINE = 0x80000002;
    String key = "SOFTWARE\\GNU Ghostscript\\6.52";
    String subkey1 = "GS_DLL"; 
    String subkey2 = "GS_LIB";
    String value1 = pwpRoot+"server\\pdfish\\gs6.52\\bin\\gsdll32.dll"; // windows style path: todo how to convert from portable format?
    String value2 = pwpRoot+"server\\pdfish\\gs6.52\\lib;"+pwpRoot+"server\\pdfish\\fonts"; // windows style path: todo how to convert from portable format?
    int result = Windows.setGsRegEntry(HKEY_LOCAL_MACHINE,key,subkey1,value1);
    result = Windows.setGsRegEntry(HKEY_LOCAL_MACHINE,key,subkey2,value2);        
  }

  public XmlObject extractText(String psFileName) {
    File file = null;
    String fileContent = null;
    String commandString = null;
    Process process = null;
    String SPACE = " ";
    String  psToText = null;
    String gsPath = null;
    String  outputOption = null;

    // The converter path is quoted for spaces, and -gs introduces the Ghostscript path that
    // follows.
    psToText = "\"" + getPsToTextPath() + "pstotxt3.exe" + "\" -gs" + SPACE;
    //following is a little complicated because we need to escape the " signs twice in this case, also we need escaped "s to allow spaces in the filenames
    gsPath   = "\"\\\"" + getGhostScriptPath() + "bin\\gswin32c.exe\\\"" + "\"";
    
    // Spaces on both sides separate the output path from the Ghostscript path and the input path.
    outputOption = SPACE + "-output" + SPACE + getOutputFile() + SPACE;

    //check if source file exists
    try {
      file = new File(psFileName);
      // A missing path or a directory both give the "Could not open" element.
      if(! file.isFile()) {
        return errorOpeningFile(psFileName);
      }  
    }
    catch(Exception e) {
      Message.error(e,"trying to open source file: "+psFileName);
      return errorOpeningFile(psFileName);
    }

    //copy source file to tmp directory
    try {
      File tmp = new File(getTempDir()); tmp.mkdir();
      // Plain concatenation relies on the trailing backslash of the temp folder set in the
      // constructor.
      String dest = getTempDir()+PWP_TEMP_PS_FILE;
      copyFile(psFileName,dest);
      // From here psFileName is the temp copy, so the deletes below never touch the caller's file.
      psFileName = dest;
    }
    catch(IOException e) {
      Message.error(e,"trying to move source file to temp directory: "+psFileName);
      return errorOpeningFile(psFileName);
    }
    
    //run command
    Runtime runtime = java.lang.Runtime.getRuntime();
    commandString = psToText + gsPath + outputOption + psFileName;
    Message.message("Converting pdf/ps:  running '"+commandString+"'");
    try {
      process = runtime.exec(commandString);
      // read what the converter prints, else it blocks once a pipe is full; it reads nothing
      new StreamCopierThread(process.getInputStream(), System.out).start();
      new StreamCopierThread(process.getErrorStream(), System.err).start();
      process.getOutputStream().close();
      // Blocks until the converter ends, so exitValue below is valid.
      process.waitFor();
    }
    catch(Exception e) {
      Message.error(e,"trying to execute exec command: "+commandString);
      return errorExecutingExecCommand(commandString);
    }
    int exitCode = process.exitValue();
    // Any nonzero code stops here: both temp files are deleted and the code goes into the message,
    // e.g. code 1 gives "...(code 1)".
    if(exitCode != 0) {
      Message.error("unable to convert the selected file; may contain unusual characters (code "+exitCode+")");
      new File(psFileName).delete();
      new File(getOutputFile()).delete();
      return errorConvertorErrorCode(exitCode);
    }
    
    //read the generated text file
    try {
      // Read with the platform default charset.
      FileInputStream inputStream = new FileInputStream(getOutputFile());
      fileContent = inputStreamToString(inputStream);
      inputStream.close();
    }
    catch(Exception e) {
      Message.error(e,"Error reading generated text file");
      new File(psFileName).delete();
      new File(getOutputFile()).delete();
      return errorReadingTextFile();
    }
    //build the xml object
    XmlObject textObject = new XmlObject(TEXT_TAG, fileContent);
    // Workaround: crlfs in contents are lost so insert <eol/> tags instead
    textObject = com.solvino.xml.XmlUtils.createXmlObjectWithEol(textObject);
    //cleanup:
    File f = new File(getOutputFile());
    // Files are deleted before the folder, which can only be removed once empty; results are not
    // checked.
    boolean b = f.delete();
    f = new File(psFileName);
    b = f.delete();
    f = new File(getTempDir());
    b = f.delete();
    return textObject;
  }

  /**
   * Builds a new converter per call, so every call logs the warning and rewrites the registry
   * entries.
   */
  public static XmlObject getText(String sourceFile) {
      PsToText convertor = new PsToText();
      return convertor.extractText(sourceFile);
  }

  /**
  * Extract the text of the source file, if it is text or PostScript, etc.
  */
  public static XmlObject getText(XmlObject sourceFile) {

      // The element's contents string is taken as the path of the file to convert.
      return getText(sourceFile.getContentsString());
  }

  public void setGhostScriptPath(String s) {
    ghostScriptPath=s;
  }

  public String getGhostScriptPath() {
    return ghostScriptPath;
  }

  public void setPsToTextPath(String s) {
    psToTextPath=s;
  }

  public String getPsToTextPath() {
    return psToTextPath;
  }

  public String getOutputFile() {
    return getTempDir()+PWP_TEMP_TXT_FILE;
  }

  public void setTempDir(String s) {
    tempDir=s;
  }

  public String getTempDir() {
    return tempDir;
  }

  protected String TEXT_TAG = "text";

  public static String inputStreamToString(InputStream inputStream) throws IOException {
    return readerToString(new InputStreamReader(inputStream));
  }

  /**
   * Appends 512-char blocks until read returns -1, e.g. 1200 chars come as 512, 512 and 176.
   */
  public static String readerToString(Reader inputStreamReader) throws IOException {
    StringBuffer buffer = new StringBuffer();
    char[] block = new char[512];
    int read;
    while ((read=inputStreamReader.read(block)) > 0) {
        buffer.append(block,0,read);
    }
    return buffer.toString();
  }

  /**
   * Replaces each CRLF with a br tag, e.g. "a\r\nb" gives "a<br/>b"; null input reaches the catch
   * and returns null.
   */
  public String swapCrlfsForBreaks(String source) {
    String modified = "";
    int lastIndex = 0;
    int nextIndex = 0;
    try {
      while((nextIndex = source.indexOf("\r\n",lastIndex)) != -1) {
        modified += source.substring(lastIndex,nextIndex) + "<br/>";
        lastIndex = nextIndex + 2;
      }
      modified += source.substring(lastIndex);
    }  
    catch(Exception e) {
      Message.error("Error occured in swapCrlfsForBreaks(): null string passed");
      return null;
    }  
    return modified;
  }

  /**
   * Each error builder returns a text element carrying the message instead of extracted text.
   */
  protected XmlObject errorOpeningFile(String s) {
    return new XmlObject(TEXT_TAG,"Could not open specified file: "+s);
  }
  protected XmlObject errorExecutingExecCommand(String s) {
    return new XmlObject(TEXT_TAG,"Could not execute exec command: "+s);
  }
  protected XmlObject errorConvertorErrorCode(int i) {
    return new XmlObject(TEXT_TAG,"unable to convert the selected file; may contain unusual characters (code "+i+")");
  }
  protected XmlObject errorReadingTextFile() {
    return new XmlObject(TEXT_TAG,"Could not read the generated text file");
  }

  /**
   * The input is opened before the try, so the finally closes it even if opening the output fails.
   */
  public void copyFile(String in, String out) throws IOException {
    BufferedInputStream is = new BufferedInputStream(new FileInputStream(in));
    BufferedOutputStream os = null;
    try {
      os = new BufferedOutputStream(new FileOutputStream(out));
      copyFile(is,os,true);
    }
    finally {
      is.close();
      if(os != null) {
        os.close();
      }
    }
  }

  /**
   * Byte-by-byte copy; the input is always closed, the output only when close is true.
   */
  public void copyFile(BufferedInputStream is, BufferedOutputStream os, boolean close) throws IOException {
    int read;
    while((read = is.read()) != -1) {
      os.write(read);
    }  
    is.close();
    if(close) {
      os.close();
    }  
  }

  /**
   * Converts one fixed PDF path and prints the text content of the element returned.
   */
  public static void main(String[] args) {
      XmlObject x = PsToText.getText("C:\\program files\\adobe\\acrobat 4.0\\readme.pdf");
      String s = x.getContentsString();
      System.out.println(s);
  }

} // end of class PsToText
