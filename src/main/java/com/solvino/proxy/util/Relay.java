package com.solvino.proxy.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/** copies socket A to socket B and B to A until either side closes, then closes both */
public class Relay extends Thread {

	protected Socket socketA = null;
	protected Socket socketB = null;
	int bufferSize = 4096;
	/**
	 * Set only by startAndExitImmediately.
	 */
	boolean exitImmediately = false;

	public Relay() {
		setDaemon(true);
	}

	public void setup(Socket a, Socket b) {
		socketA = a;
		socketB = b;
	}

	public void setBufferSize(int size) {
		bufferSize = size;
	}

	/** starts the thread only to end it (its run cleans up) */
	public void startAndExitImmediately() {
		exitImmediately = true;
		start();
	}

	public void run() {
		if (exitImmediately) {
			// Closes both sockets on this thread and copies nothing.
			release();
			return;
		}
		// Each direction gets its own thread, so a blocked read on one side does not hold up the
		// other.
		Thread back = new Thread(this + " back") {
			public void run() {
				copy(socketB, socketA);
			}
		};
		back.setDaemon(true);
		back.start();
		copy(socketA, socketB);
	}

	void copy(Socket from, Socket to) {
		byte[] b = new byte[bufferSize];
		try {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			int n;
			while ((n = in.read(b)) >= 0) {
				out.write(b, 0, n);
				out.flush();
			}
		} catch (IOException e) {
		} finally {
			// Whichever direction ends first closes both sockets, which ends the other direction's
			// read and its thread.
			release();
		}
	}

	public void release() {
		try {
			if (socketA != null) socketA.close();
		} catch (IOException e) {
		}
		try {
			if (socketB != null) socketB.close();
		} catch (IOException e) {
		}
	}
}
