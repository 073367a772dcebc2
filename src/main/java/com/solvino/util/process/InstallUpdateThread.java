package com.solvino.util.process;

import com.solvino.server.PowaFileSession;
import com.solvino.server.Session;
import com.solvino.util.General;
import com.solvino.util.Message;
import com.solvino.util.PwpException;
import com.solvino.util.StreamCopierThread;
import com.solvino.util.files.FileSystemHelper;
import com.solvino.xml.XmlObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/** Installs an update on Windows
 **/
public class InstallUpdateThread extends DownloadThread {

	/**
	 * Start downloading the file in a separate thread, and return thread to
	 * track its progress.
	 * 
	 * @param session
	 *            The session
	 * @param url
	 *            The url to download from
	 * @param outputDir
	 *            The path to put the file
	 */
	public static DownloadThread create(Session session, String url, String outputDir, boolean installImmediately) {
		return create(session, url, outputDir, null, installImmediately);
	}//create

	/**
	 * Start downloading the file in a separate thread, and return thread to
	 * track its progress.
	 * 
	 * @param session
	 *            The session for this download
	 * @param url
	 *            The url to download from
	 * @param outputDir
	 *            The path to put the file
	 * @param outputName
	 *            The name for the downloaded file
	 */
	public static DownloadThread create(Session session, String url, String outputDir, String outputName, boolean installImmediately) {
		if (outputName == null) {
			// The file name is the part after the last '/', e.g. ".../updates/pkg.zip" gives
			// "pkg.zip"; a URL ending in '/' gives "" and falls back to "download".
			outputName = url.substring(url.lastIndexOf('/') + 1);
			if (outputName.length() == 0) {
				Message.logWarning("DownloadThread: Unknown filename for saving '" + url + "'; using 'download'");
				outputName = "download";
			}
		}//if

		return new InstallUpdateThread(session, url, outputDir, outputName, installImmediately);
	}//create

	public static DownloadThread createInstaller(Session session, String outputDir, String outputName) {
		// No URL is given and installImmediately is off, so this thread installs only when
		// install() or doInstallInSeparateThread() is called.
		return new InstallUpdateThread(session, null, outputDir, outputName, false);
	}//createInstaller

	boolean installImmediately = false;

	/**
	 * Constructs a DownloadThread to fetch a file.
	 * 
	 * @param session
	 *            The session
	 * @param url
	 *            The url to download from
	 * @param outputDir
	 *            The path to put the file
	 * @param outputName
	 *            The name for the downloaded file
	 */
	public InstallUpdateThread(Session session, String url, String outputDir, String outputName, boolean installImmediately) {
		super(session, url, outputDir, outputName);
		this.installImmediately = installImmediately;
	}//constructor

	public boolean isInstallImmediately() {
		return installImmediately;
	}//isInstall

	public void setInstallImmediately(boolean installImmediately) {
		this.installImmediately = installImmediately;
	}//setInstall

	/**
	 * Downloads the file specified in the constructor after a short pause,
	 * then installs it right away if 'InstallImmediately' is selected and the
	 * file is a ZIP file.
	 */
	public void download() throws IOException {
		// State reads "downloading" during the fixed 3 s pause before the transfer starts.
		super.state = "downloading";
		Message.message(this + ": pausing for 3s before download");
		General.sleep(3000);
		Message.message(this + ": " + super.status);
		super.download();

		downloaded = true;
		// ActiveUpdateState exists only while the powa file runs and is removed right after, so it
		// does not stay in the session.
		session.setVariable("ActiveUpdateState", "downloaded");
		session.runPowaFile("main/update/util/UpdateActiveUpdateState");
		session.deleteVariable("ActiveUpdateState");

		if (isInstallImmediately()) {
			// Only ".zip" files are installed automatically; the extension is lowercased first, so
			// "ZIP" also matches.
			String ext = FileSystemHelper.getExtension(super.outputName).toLowerCase();
			if (ext.equals("zip")) {
				Message.message(this + ": installing because 'InstallImmediately' selected");
				this.installing = true;
				session.setVariable("ActiveUpdateState", "installing");
				session.runPowaFile("main/update/util/UpdateActiveUpdateState");
				session.deleteVariable("ActiveUpdateState");
				install();
			} else
				Message.message(this + ": not installing yet, although InstallImmediately selected; it is not a ZIP file");
		} else
			Message.message(this + ": not installing yet");
	}//download

	public void doInstallInSeparateThread() {
		this.installing = true;
		super.status = "Installing " + super.getFilename();

		Runnable sep = new Runnable() {
			public void run() {
				// Waits 10 s before installing. "done" is set only if install() left no "error"
				// state, but the done flag is set either way.
				General.sleep(10000);
				install();
				if (!"error".equals(state)) state = "done";
				done = true;
			}//run
		};//runnable

		new Thread(sep).start();
	}//doInstallInSeparateThread

	public void install() {
		super.state = "installing";
		super.status = "Installing " + super.getFilename();
		this.installing = true;
		Message.message(this + ": " + super.status);

		// ==== Do the update
		try {

			// Start java with update.jar from the PWP_HOME directory

			String commandLine[] = new String[4];

			commandLine[0] = FileSystemHelper.makePwpHomePathFile("server/jre/bin/java.exe", session);
			if (commandLine[0] == null)
				throw new PwpException("no java to run the update with");
			commandLine[1] = "-jar";
			commandLine[2] = FileSystemHelper.makePwpHomePathFile("server/update.jar", session);
			commandLine[3] = FileSystemHelper.makePwpHomePathFile(FileSystemHelper.combine("server/updates", getFilename()), session);

			// A null environment makes the child inherit this process's environment.
			String envp[] = null;

			File currentDir = new File(session.getVariable("PWP_HOME"));

			Runtime runtime = Runtime.getRuntime();

			int i = 0;
			// The four i++ run left to right, printing elements 0 to 3 in order.
			Message.message(this + ": installing by running cmd: " + commandLine[i++] + " " + commandLine[i++] + " " + commandLine[i++] + " " + commandLine[i++]);
			// The copier threads below drain stdout and stderr; without them the child could block
			// on a full pipe and waitFor would never return.
			Process p = runtime.exec(commandLine, envp, currentDir);

			// Copy java's stdout and stderr to ours
			(new StreamCopierThread(p.getInputStream(), System.out)).start();
			(new StreamCopierThread(p.getErrorStream(), System.err)).start();

			int exitValue = p.waitFor();
			// Only exit code 0 counts as installed; any other code sets state "error" and leaves
			// installed false.
			if (exitValue == 0) {
				super.status = "Install complete (SERVER MAY NEED RESTART)";
				this.installed = true;
				this.installing = false;
				Message.message(this + ": " + super.status);
				session.setVariable("ActiveUpdateState", "installed");
				session.runPowaFile("main/update/util/UpdateActiveUpdateState");
				session.deleteVariable("ActiveUpdateState");
			} else {
				this.installing = false;
				super.status = "Download completed, install failed";
				super.errorMessage = "The files from the installation could not be installed (exit code " + exitValue + ").";
				super.state = "error";
				Message.message(this + ": " + super.status + ", " + super.errorMessage);
			}//if

		} catch (Exception e) {
			// Any exception, including the PwpException for a missing java.exe, ends in state
			// "error" with installing cleared.
			this.installing = false;
			super.state = "error";
			super.status = "Download completed, install failed";
			this.setError(e);
			Message.message(this + ": " + super.status + ", " + super.errorMessage);
		}//try
	}//install

	/**
	 * These flags are volatile because the download and install threads write them while other
	 * threads poll them.
	 */
	public volatile boolean downloaded = false;

	public boolean isDownloaded() {
		return downloaded;
	}//isDownloaded

	public volatile boolean installing = false;

	public boolean isInstalling() {
		return installing;
	}//isInstalling

	public volatile boolean installed = false;

	public boolean isInstalled() {
		return installed;
	}//isInstalled

	public static String checkDownloadedFiles(Session session) {
		try {
			// ==== Return the first file in the server/updates directory
			String path = FileSystemHelper.makePwpHomePathFile("server/updates", session);
			File updatesDir = new File(path);

			// listFiles returns null if the directory is missing or unreadable. Directories are
			// skipped, and the first regular file in listing order wins.
			File files[] = updatesDir.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++)
					try {
						if (files[i].getCanonicalFile().isFile())
							return files[i].getCanonicalPath();
					} catch (IOException e) {}

			}//if
			// An empty string, never null, means no update file was found.
			return "";
		} catch (Exception e) {
			Message.logWarning("InstallUpdateThread, checkDownloadedFiles: " + e);
			return "";
		}//try
	}//checkDownloadedFiles

	public static boolean checkDoneFileExists(Session session) {
		try {
			String fn = FileSystemHelper.makePwpHomePathFile("server/updates/done.powa", session);
			File f = new File(fn);
			return f.exists();
		} catch (Exception e) {
			Message.logWarning("InstallUpdateThread, checkDoneFileExists: " + e);
			return false;
		}//try
	}//checkDoneFileExists

	public static XmlObject callDoneFile(Session session) {
		String fn = FileSystemHelper.makePwpHomePathFile("server/updates/done.powa", session);
		File f = new File(fn);
		PowaFileSession pfs;
		XmlObject xo = null;
		try {
			// done.powa runs with no powa parent. A missing file raises PwpException instead of
			// returning null.
			pfs = new PowaFileSession(session, new FileReader(f));
			pfs.setPowaParent(null);
			xo = pfs.runInProcess();
		} catch (FileNotFoundException e) {
			throw new PwpException(e);
		}//try
		return xo;
	}//callDoneFile

	public static boolean checkLogFileGood(Session session) {
		try {
			File f = new File(FileSystemHelper.makePwpHomePathFile("server/logs/ActiveUpdate.log", session));
			// Success means the last non-blank line contains "success" in any case. A missing,
			// empty or unreadable log counts as failure.
			if (!f.exists())
				return false;
			BufferedReader in = new BufferedReader(new FileReader(f));

			String lastLine = null;
			try {
				String line = in.readLine();

				while (line != null) {
					if (line.trim().length() > 0)
						lastLine = line;
					line = in.readLine();
				}//while
			} finally {
				try {
					in.close();
				} catch (IOException e) {}
			}//try
			if (lastLine == null)
				return false;
			if (lastLine.toLowerCase().indexOf("success") >= 0)
				return true;
			return false;
		} catch (Exception e) {
			Message.logWarning("InstallUpdateThread: error reading ActiveUpdate.log, " + e);
			return false;
		}//try
	}//checkLogFileGood

}//InstallUpdateThread
