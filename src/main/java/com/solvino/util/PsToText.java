package com.solvino.util;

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

/**
 * This class extracts the text from a PostScript or PDF document by calling an external C program, 'pstotext'.  It returns the 
 * text as a XmlObject.  It requires certain other files, including the ghostscript EXE and DLL to be in the PocketWatch directory.
 * <br/><br/>
 * To use the class, call 'PsToText.getText(file)'.  This returns the XmlObject containing the text.
 */

public class PsToText
{
  protected String ghostScriptPath = null;
  protected String psToTextPath = null;
  protected String tempDir = null;
  protected String PWP_TEMP_PS_FILE = "temp.ps";
  protected String PWP_TEMP_TXT_FILE = "temp.txt";
  protected String TEXT_TAG = "text";

  public PsToText()
  {
    Message.logWarning("Using deprecated PsToText");
    // The Ghostscript registry values are written before any conversion, and the gs6.52 directory
    // they name must match the one set here.
    setGhostScriptRegistryEntry();
    String pwpRoot = General.getPwpHome();
    setGhostScriptPath(pwpRoot+"server\\gs6.52\\");
    setPsToTextPath(pwpRoot+"server\\pstotext\\");
    // The trailing backslash is required because getOutputFile() and the temp .ps path are built
    // by appending file names.
    setTempDir("c:\\_pwp_temp\\");
  }

/**
 * The actual routine that does the work.
 * 
 * @param psFileName - The full pathname of the PS/PDF document to read.
 * @return An XmlObject object containing the text obtained.
 */
  public XmlObject extractText (String psFileName)
  {
    // Never returns null for the checked failures. Each failure comes back as a 'text' element
    // holding a message, so the tag alone does not tell success from failure.
    File file = null;
    String fileContent = null;
    String commandString = null;
    Process process = null;
    String SPACE = " ";

    //ps routine into which ps file is piped
    String psToText = null; 
    // ghostscript executable
    String gsPath = null;
    //optional arguments -output prepended to to print the text to a file
    String outputOption = null;

    // Paths are joined directly, so getPsToTextPath() and getGhostScriptPath() must end with a
    // backslash.
    psToText = "\"" + 
        getPsToTextPath() + 
        "pstotxt3.exe\" " + "-gs" + SPACE;
    // The executable path has escaped quotes inside plain ones, so it is passed to pstotxt3 as the
    // single -gs value even when the install path holds spaces.
    gsPath = 
        "\"" + "\\\"" + getGhostScriptPath() + "bin\\gswin32c.exe\\\"" + "\"";
    outputOption = SPACE +  "-output" +  SPACE + getOutputFile() + SPACE;

    // verify that the file sent exists
    try
    {
      file = new File (psFileName);
      if (!file.isFile())
      {
        return errorOpeningFile(psFileName);
      }
    }
    catch (Exception e)
    {
      Message.error(e,"trying to open source file: "+psFileName);
      return errorOpeningFile(psFileName);
    }

    // now copy the file locally, making temp directory if necessary
    try
    {      
      // mkdir() returns false when the directory already exists; that case is expected and
      // ignored.
      new File(getTempDir()).mkdir();
      String dest = getTempDir()+PWP_TEMP_PS_FILE;
      // Copying to the fixed temp path gives the command line a source path with no spaces, since
      // neither it nor the output path is quoted below. Every instance uses the same temp.ps and
      // temp.txt, so only one conversion may run at a time.
      copyFile (psFileName, dest);
      psFileName = dest;
    }
    catch (IOException e)
    {     
      Message.error(e,"trying to move source file to temp directory: "+psFileName);
      // psFileName still names the source here, because it is only reassigned after copyFile
      // succeeds.
      return errorOpeningFile(psFileName);
    }

    Runtime runtime = Runtime.getRuntime();

    // With the default temp dir, the command ends in " -output c:\_pwp_temp\temp.txt
    // c:\_pwp_temp\temp.ps".
    commandString = psToText + gsPath + outputOption + psFileName;

    Message.message("Converting pdf/ps:  running '"+commandString+"'");
    try
    {
      process = runtime.exec(commandString);
      // read what the converter prints, else it blocks once a pipe is full; it reads nothing
      new StreamCopierThread(process.getInputStream(), System.out).start();
      new StreamCopierThread(process.getErrorStream(), System.err).start();
      process.getOutputStream().close();
      process.waitFor();
    }
    catch (Exception e)
    {
      Message.error(e,"trying to execute exec command: "+commandString);
      return errorExecutingExecCommand(commandString);
    }

    // This is valid only because waitFor() has returned; before that, exitValue() throws
    // IllegalThreadStateException.
    int exitCode = process.exitValue();
    if (exitCode != 0)
    {
      Message.error("unable to convert the selected file; may contain unusual characters (code "+exitCode+")");
      // Failure paths remove both temp files but leave the temp directory in place.
      new File(psFileName).delete();
      new File(getOutputFile()).delete();
      return errorConvertorErrorCode(exitCode);
    }

    try
    {
      // The file is decoded with the platform default charset through InputStreamReader.
      FileInputStream inputStream = new FileInputStream(getOutputFile() );
      fileContent = inputStreamToString (inputStream);
      inputStream.close();
    }
    catch (Exception e)
    {
      Message.error(e,"Error reading generated text file");
      new File(psFileName).delete();
      new File(getOutputFile()).delete();
      return errorReadingTextFile();
    }
    
    // wrap the text and mark its line ends
    XmlObject textObject = new XmlObject (TEXT_TAG, fileContent);
    textObject = XmlUtils.createXmlObjectWithEol (textObject);

    // delete temp files now that they are used    
    File f = new File(getOutputFile());
    boolean b = f.delete();
    
    f = new File(psFileName);
    b = f.delete();
    
    f = new File(getTempDir());
    // This runs last because a directory can only be deleted once it is empty. If either temp file
    // remains, the directory stays, and the result is ignored.
    b = f.delete();

    return (textObject);
  }


  //================================================================
  //This is the main method clients should call.  It returns an xmlobject
  //given a postscript or pdf file (full pathname).
  //If it works it returns a text tag with content = to the text string.
  //If there is any failure along the way it will return a text tag
  //with an explanation as its content.
  //================================================================
  public static XmlObject getText (String sourceFile )
  {
    PsToText convertor = new PsToText();
    return convertor.extractText(sourceFile );
  }


  //================================================================
  //Another way to get pstotext.  Accepts file name as
  //xmlobject.  If the file name is well formed this will work.
  //================================================================
  public static XmlObject getText (XmlObject sourceFile )
  {
    // The element's contents are used as the full path, with no further checks.
    return getText(sourceFile.getContentsString());
  }




  //================================================================
  // Utility functions for this class.
  //================================================================
  /**
   * Specify the location of the root directory of ghostScript
   */
  public void setGhostScriptPath (String s)
  {
    ghostScriptPath = s;
  }
  public String getGhostScriptPath()
  {
    return (ghostScriptPath);
  }
  public void setPsToTextPath (String s)
  {
    psToTextPath = s;
  }
  public String getPsToTextPath()
  {
    return (psToTextPath);
  }
  public String getOutputFile()
  {
    // For example, "c:\_pwp_temp\" + "temp.txt" gives c:\_pwp_temp\temp.txt.
    return(getTempDir() + PWP_TEMP_TXT_FILE);
  }
  public void setTempDir ( String s )
  {
    tempDir = s;
  }
  public String getTempDir()
  {
    return (tempDir);
  }
  public static String inputStreamToString (InputStream inputStream)
    throws IOException
  {
    return (readerToString (new InputStreamReader (inputStream)));
  }
  public static String readerToString (Reader inputStreamReader)
    throws IOException
  {
    StringBuffer buffer = new StringBuffer();
    char block[] = new char[512];
    int read;

    // The loop stops at end of stream (-1); the reader is not closed here.
    while ((read = inputStreamReader.read (block)) > 0)
    {
      buffer.append (block,0,read);
    }

    return (buffer.toString());
  }
  public String swapCrlfsForBreaks ( String source )
  {
    String modified = "";
    int lastIndex = 0;
    int nextIndex = 0;

    try
    {
      while(true)
      {
        // Only the CR LF pair is replaced, and a lone \r or \n is kept. For example, "a\r\nb\nc"
        // becomes "a<br/>b\nc".
        nextIndex = source.indexOf("\r\n", lastIndex);

        if (nextIndex == -1)
        {
          modified += source.substring(lastIndex);
          break;
        }

        modified += source.substring(lastIndex,nextIndex) + "<br/>";

        lastIndex = nextIndex+2;
      }
    }
    catch (Exception e)
    {
      // This is reached when source is null, so the caller gets null rather than an exception.
      Message.error("Error occured in swapCrlfsForBreaks(): null string passed");
      return (null);
    }

    return (modified);
  }

  //***TODO: These should be gotten from ui resources

  protected XmlObject errorOpeningFile ( String fileName )
  {
    return (new XmlObject(TEXT_TAG,"Could not open specified file: " + fileName));
  }
  protected XmlObject errorExecutingExecCommand (String commandString)
  {
    return (new XmlObject(TEXT_TAG,"Could not execute exec command: " + commandString));
  }
  protected XmlObject errorConvertorErrorCode (int exitCode)
  {
    return (new XmlObject(TEXT_TAG,"unable to convert the selected file; may contain unusual characters (code "+exitCode+")"));
  }
  protected XmlObject errorReadingTextFile()
  {
    return (new XmlObject(TEXT_TAG,"Could not read the generated text file"));
  }

  /**
   * This first method will copy a file from file name to file name.  See the second routine
   * if you need more control
   * @param inputFile      The name of the file to copy
   * @param destFile       The name of the file to copy to
   * @throws IOException   I/O errors while copying the file
   */
  public void copyFile(String inputFile, String destFile)
    throws IOException
  {
    // The input is opened before the try, so if opening the output fails, the finally still closes
    // the input.
    BufferedInputStream is = new BufferedInputStream(new FileInputStream(inputFile));
    BufferedOutputStream os = null;
    try
    {
      os = new BufferedOutputStream(new FileOutputStream(destFile));
      copyFile(is,os,true);
    }
    finally
    {
      // On success the inner copyFile has already closed both streams; closing a closed stream
      // again has no effect.
      is.close();
      if (os != null)
      {
        os.close();
      }
    }
  }


  /**
   * This routine will dump an input stream to an output stream.  The input stream is
   * always closed; the output stream only if 'closeOutput' is true.
   * @param is             The input stream containing the text
   * @param os             The stream to write the text to
   * @param closeOutput    True if the output stream should be closed
   * @throws IOException   Errors while reading, writing or closing the streams
   */
  public void copyFile(BufferedInputStream is, BufferedOutputStream os, boolean closeOutput)
    throws IOException
  {
    int i;
    while ((i = is.read()) != -1)
    {
      os.write(i);
    }

    // The streams are closed only when the loop ends normally; on an exception the caller must
    // close them.
    is.close();
    if (closeOutput)
    {
      os.close();
    }
  }

  public static void setGhostScriptRegistryEntry()
  {
    String pwpRoot = General.getPwpHome();
    // This is 0x80000002 as a signed int, the Windows HKEY_LOCAL_MACHINE handle.
    int HKEY_LOCAL_MACHINE =  -2147483646;

    String key =  "SOFTWARE\\GNU Ghostscript\\6.52";
    String subkey1 = "GS_DLL";
    String subkey2 = "GS_LIB";
    String value1 = pwpRoot+"server\\gs6.52\\bin\\gsdll32.dll";
    // GS_LIB is a semicolon-separated search list: the Ghostscript lib directory, then the fonts
    // directory.
    String value2 = pwpRoot+"server\\gs6.52\\lib;"+pwpRoot+"server\\fonts";

    int result = Windows.setGsRegEntry (HKEY_LOCAL_MACHINE, key, subkey1, value1);
    // Both write results are discarded.
    result = Windows.setGsRegEntry (HKEY_LOCAL_MACHINE, key, subkey2, value2);
  }
  public static void main(String[] args)
  {
    String fileName = 	"C:\\program files\\adobe\\acrobat 4.0\\readme.pdf";
    XmlObject x = PsToText.getText(fileName);
    String s = x.getContentsString();
    System.out.println(s);
  }
}
