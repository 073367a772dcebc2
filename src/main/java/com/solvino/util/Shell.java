/*
 * Starts an external process with Runtime.exec in the file-system root and keeps its three pipes,
 * so callers can type lines into it and poll what it printed. Output is collected by polling
 * available() rather than by blocking reads, so callers sleep between writeln and readWithoutCmd
 * to give the process time to answer. The static starters register each shell with a Session as a
 * release hook. After release the pipe fields are null, so later calls that use them fail.
 */
package com.solvino.util;

import com.solvino.server.Session;
import com.solvino.util.files.FileSystemHelper;
import com.solvino.xml.XmlObject;
import com.solvino.xml.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

/**
 * Convenience class for starting, monitoring, and acting on a shell.
 */

//TODO write xmlobject-returning method which would form part of public 'cmd' method
//TODO maybe write a method reader thread; would have some advantages, but would complicate a bit
public class Shell implements Releaseable {
	/**
	 * pOut feeds the process's standard input, pIn is its standard output and pErr its standard
	 * error.
	 */
	Process p = null;
	OutputStream pOut = null;
	InputStream pErr = null;
	InputStream pIn = null;

	String id;
	String name;

	public Shell() {
		init(File.separatorChar == '\\' ? "cmd.exe" : "/bin/sh");
	}

	public Shell(String cmd) {
		init(cmd);
	}

	public void init(String cmd) {
		Message.message("Shell running '"+cmd+"'");
		try {
			// A null environment makes the child inherit this process's environment; any failure
			// is rethrown as PwpException, so a constructed Shell always has a started process.
			p = Runtime.getRuntime().exec(cmd, null, new File(getStartingDir()));
			pOut = p.getOutputStream();
			pErr = p.getErrorStream();
			pIn = p.getInputStream();
		} catch (Exception e) {
			throw new PwpException("Error running command '"+cmd+"': "+e);
		}
	}

	/**
	 * Working directory for the process is the root of the current drive or file system;
	 * overriding this changes where commands start.
	 */
	public String getStartingDir() {
		return File.separator;
	}

	public String getId() {
		// The random id is made on first request and kept, unless setId or setName replaces it.
		if (id==null) id = "cmd-"+General.makeRandomId(8);
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name, boolean setIdAlso) {
		this.name = name;
		if (setIdAlso) setId(XmlUtils.makeTag(name, 25, true));
	}

	/**
	 * Defaults to the platform encoding of a single LF; the setters below choose LF or CR LF
	 * explicitly.
	 */
	public byte[] newLineString = "\n".getBytes();

	public void setUnixNewLineString() {
		newLineString = new byte[]{10};
	}

	public void setWindowsNewLineString() {
		newLineString = new byte[]{13,10};
	}

	public void writeln(String s) {
		try {
			// Text and line end are written separately with 50 ms pauses before the flush, so each
			// call takes at least about 100 ms; write errors are only logged.
			pOut.write(s.getBytes());
			General.sleep(50);
			pOut.write(newLineString);
			General.sleep(50);
			pOut.flush();
		} catch (IOException e) {
			Message.logWarning("Error writing '"+s+"' to shell: "+e);
		}
	}

	public XmlObject readWithoutCmd(String lastCmd) {
		try {
			XmlObject xo = read();
			String xos = xo.getContentsString();
			// Shells echo typed input, so a leading copy of lastCmd plus one line break (CRLF,
			// LFCR, LF or CR) is cut; e.g. "ls\r\nfile" becomes "file". A null lastCmd leaves the
			// output unchanged.
			if (lastCmd!=null && xos.startsWith(lastCmd)) {
				xos = xos.substring(lastCmd.length());
				//nix the new line
				if (xos.startsWith("\r\n"))	
					xos=xos.substring(2);
				else if (xos.startsWith("\n\r"))	
					xos=xos.substring(2);
				else if (xos.startsWith("\n"))	
					xos=xos.substring(1);	
				else if (xos.startsWith("\r"))	
					xos=xos.substring(1);
				xo.setContents(xos);
			}
			return xo;
		} catch (IOException e) {
			Message.logWarning("Error reading from shell: "+e);
			return new XmlObject();
		}
	}

	/**
	 * Loops until one pass finds nothing on either pipe, sleeping 100 ms before a pass unless the
	 * last read hit the 1024-byte cap; with nothing ready it returns after one pause.
	 */
	private XmlObject read() throws IOException {
		XmlObject result = new XmlObject();
		XmlObject errResult = new XmlObject();
		int count = 0;
		int errCount = 0;
		byte[] b = new byte[1024];
		String s;

		boolean moreOut = pIn.available()>0;
		boolean moreErr = pErr.available()>0;

		do {
			if (!moreOut && !moreErr) {
				//not sure how or if this will behave in different JVMs/OSs
				General.sleep(100);
			}
			count = pIn.available();
			if (count>0) {
				// Reads are capped at the buffer size, and the more-flag skips the next pause so a
				// large backlog drains quickly.
				if (count>1024) { count = 1024; moreOut = true; }
				else moreOut = false;
				pIn.read(b, 0, count);
				s = new String(b,0,count);
				result.add(s);
			}
			errCount = pErr.available();
			if (errCount>0) {
				if (errCount>1024) { errCount = 1024; moreErr = true; }
				else moreErr = false;
				pErr.read(b, 0, errCount);
				s = new String(b,0,errCount);
				errResult.add(s);
			}
		} while (count>0 || errCount>0);

		//add error to output, maybe more useful
		Iterator it = errResult.getContentsIterator();
		// Standard error chunks are appended after all standard output, so their original
		// interleaving is lost.
		while (it.hasNext())
			result.add(it.next());

		return result;
	}

	/**
	 * exitValue throws IllegalThreadStateException while the process runs; a normal return means
	 * it has ended, and any other exception, such as the NullPointerException after release, also
	 * reports closed.
	 */
	public boolean isOpen() {
		try {
			p.exitValue();
			return false;
		} catch (IllegalThreadStateException e) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public void sleep(int ms) {
		General.sleep(ms);
	}

	public void release() {
		try {
			if (p!=null) p.destroy();
			// destroy does not wait for the process to exit, so this check can still see it
			// running; that case is only logged and the fields are cleared regardless.
			if (isOpen()) throw new PwpException("process didn't end");
		} catch (Throwable e) {
			Message.message("error destroying shell '"+getName()+"': "+e);
		}
		p = null;
		pErr = null;
		pIn = null;
		pOut = null;
	}

	/**
	 * Drives an interactive remote login: reads before login pass null, reads after commands pass
	 * the command name so its echo is removed, and the line-end style is switched after the
	 * password.
	 */
	public static void main(String[] args) {
		try {
			Session session = Session.createDummyEmptySession("ShellTest");
			Shell me = new Shell(FileSystemHelper.makePwpHomePathFile("extras/ssh/plink.exe", session)+" shell.example");
			session.addReleaseHook(me);
			me.setWindowsNewLineString();

			me.sleep(700);
			XmlObject x = me.readWithoutCmd(null);
			Message.message("Output of start is "+x);

			me.writeln("shelluser");
			me.sleep(700);
			x = me.readWithoutCmd(null);
			Message.message("Output of login is "+x);

			me.writeln("PASSWORD_PLACEHOLDER");
			me.sleep(700);
			me.setUnixNewLineString();
			x = me.readWithoutCmd(null);
			Message.message("Output of password is "+x);

			me.writeln("ls");
			me.sleep(700);
			x = me.readWithoutCmd("ls");
			Message.message("Output of 'ls' is "+x);

			me.writeln("pwd");
			me.sleep(700);
			x = me.readWithoutCmd("pwd");
			Message.message("Output of 'pwd' is "+x);

			session.release();

		} catch (Exception e) {
			Message.logWarning("Shell.main: "+e);
		}
		System.exit(0);
	}

	/**
	 * start a shell without much fancy footwork
	 * @param s session which releases the shell, or null
	 * @return the started shell
	 */
	public static Shell startShell(Session s) {
		try {
			Shell me = new Shell();
			me.setName("cmd", true);
			// With a null session nothing is registered and the caller must call release itself.
			if (s!=null) { s.addReleaseHook(me); }
			return me;
		} catch (Exception e) {
			throw new PwpException(e);
		}
	}

	public static Shell startCmd(Session s, String name, String cmd) {
		try {
			Shell me = new Shell(cmd);
			// The name also becomes the id, replacing the random one.
			me.setName(name, true);
			if (s!=null) { s.addReleaseHook(me); }
			return me;
		} catch (Exception e) {
			throw new PwpException(e);
		}
	}
}
