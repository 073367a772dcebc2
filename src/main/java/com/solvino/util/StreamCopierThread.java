package com.solvino.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Copies an input stream to an output stream until the input ends, then closes the input. */
public class StreamCopierThread extends Thread {
	InputStream in;
	OutputStream out;

	public StreamCopierThread(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
		// A daemon thread, so an unfinished copy does not keep the JVM running.
		setDaemon(true);
	}

	public void run() {
		byte[] buf = new byte[4096];
		try {
			// Stops when read returns -1 at end of input. Flushing each chunk passes the output on
			// at once.
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
				out.flush();
			}
		} catch (Exception e) {
			Message.message("StreamCopierThread ended: " + e);
		} finally {
			// Only the input is closed; the output stays open for its owner.
			try {
				in.close();
			} catch (IOException e) {}
		}
	}
}
