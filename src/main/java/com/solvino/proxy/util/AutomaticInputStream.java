/*
 * Lets reads of a blocking stream time out. The constructor starts a daemon thread that copies the
 * source into a shared buffer that grows as needed. The read methods take bytes from that buffer
 * under the object's lock, and each fill or end wakes them through notifyAll. A read error is kept
 * and thrown only after the buffer is drained.
 */
package com.solvino.proxy.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * reads its stream in a thread of its own into a buffer, so that reads can time out.
 * read(ms, b) waits until b is full, the stream ends or ms have passed, and answers the count read.
 */
public class AutomaticInputStream extends InputStream {

	InputStream in;
	byte[] buf = new byte[4096];
	/**
	 * The unread bytes are buf[start..end).
	 */
	int start = 0, end = 0;
	boolean eof = false;
	IOException error = null;

	public AutomaticInputStream(InputStream in) {
		this.in = in;
		Thread t = new Thread("AutomaticInputStream") {
			public void run() {
				fill();
			}
		};
		t.setDaemon(true);
		t.start();
	}

	void fill() {
		byte[] b = new byte[4096];
		try {
			int n;
			while ((n = in.read(b)) >= 0) {
				synchronized (this) {
					if (end + n > buf.length) {
						// Moves the unread bytes to the front with room to spare: 100 unread plus
						// 4096 new gives max(4096, 8392) bytes.
						byte[] nb = new byte[Math.max(buf.length, 2 * (end - start + n))];
						System.arraycopy(buf, start, nb, 0, end - start);
						buf = nb;
						end -= start;
						start = 0;
					}
					System.arraycopy(b, 0, buf, end, n);
					end += n;
					notifyAll();
				}
			}
		} catch (IOException e) {
			error = e;
		}
		synchronized (this) {
			eof = true;
			notifyAll();
		}
	}

	public synchronized int read(long timeoutMs, byte[] b) throws InterruptedException {
		long until = System.currentTimeMillis() + timeoutMs;
		long left;
		while (end - start < b.length && !eof && (left = until - System.currentTimeMillis()) > 0) wait(left);
		// After a time-out or the end of the stream this may be below b.length, or 0.
		int n = Math.min(b.length, end - start);
		System.arraycopy(buf, start, b, 0, n);
		start += n;
		return n;
	}

	public synchronized int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) return 0;
		try {
			while (start == end && !eof) wait();
		} catch (InterruptedException e) {
			throw new IOException("interrupted");
		}
		// This is reached only when the buffer is empty at the end, so every byte is read before
		// the error or -1.
		if (start == end) {
			if (error != null) throw error;
			return -1;
		}
		int n = Math.min(len, end - start);
		System.arraycopy(buf, start, b, off, n);
		start += n;
		return n;
	}

	public int read() throws IOException {
		byte[] b = new byte[1];
		return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
	}

	public synchronized int available() {
		return end - start;
	}

	public void close() throws IOException {
		in.close();
	}
}
