/*
 * Streams a URL into a file on its own daemon thread. Other threads poll the volatile fields:
 * state goes from "new" to "done" or "error", and status and errorMessage describe the result.
 * done becomes true only after state is settled, so pollers should check done first.
 */
package com.solvino.util.process;

import com.solvino.server.Session;
import com.solvino.util.Message;
import com.solvino.util.files.FileSystemHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/** Downloads a URL to outputDir/outputName when started; state, status and errorMessage tell how it goes. */
public class DownloadThread extends Thread {

	protected Session session;
	protected String url;
	protected String outputDir;
	protected String outputName;
	public volatile String state = "new";
	public volatile String status = "";
	public volatile String errorMessage = null;
	public volatile boolean done = false;

	public DownloadThread(Session session, String url, String outputDir, String outputName) {
		super("Download-" + outputName);
		this.session = session;
		this.url = url;
		this.outputDir = outputDir;
		this.outputName = outputName;
		this.status = "Downloading " + outputName;
		// A daemon thread does not keep the JVM running if it is still downloading at shutdown.
		setDaemon(true);
	}

	public String getFilename() {
		return outputName;
	}

	public void run() {
		try {
			download();
			// Leaves in place an "error" state already set through the public setError.
			if (!"error".equals(state)) state = "done";
		} catch (Exception e) {
			setError(e);
		}
		done = true;
	}

	public void download() throws IOException {
		File out = new File(FileSystemHelper.combine(outputDir, outputName));
		// Parent folders are made first so that the output file can be created.
		out.getParentFile().mkdirs();
		long n = 0;
		// The connection opens before the file is created, so a failed connection leaves no file.
		InputStream in = new URL(url).openStream();
		try {
			OutputStream os = new FileOutputStream(out);
			try {
				byte[] buf = new byte[8192];
				// Stops when read returns zero or less. For 20000 bytes, n grows 8192, 16384,
				// 20000.
				for (int k; (k = in.read(buf)) > 0; n += k) os.write(buf, 0, k);
			} finally {
				os.close();
			}
		} finally {
			// The nested finally blocks close both streams even when copying fails.
			in.close();
		}
		status = "Downloaded " + outputName + " (" + n + " bytes)";
		Message.message(this + ": " + status);
	}

	public void setError(Exception e) {
		errorMessage = e.toString();
		state = "error";
	}
}
