package com.solvino.proxy.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * reads lines ending in "\n" (kept) that must come within a time.
 * readLine(ms) answers "" on time-out; a partial line waits for the next call.
 * at the end of the stream the rest is answered without "\n", then an EOFException.
 */
public class LineInputStreamTimed {

	AutomaticInputStream in;
	ByteArrayOutputStream line = new ByteArrayOutputStream();

	public LineInputStreamTimed(AutomaticInputStream in) {
		this.in = in;
	}

	public String readLine(long timeoutMs) throws IOException, InterruptedException {
		long until = System.currentTimeMillis() + timeoutMs;
		byte[] b = new byte[1];
		long left;
		while ((left = until - System.currentTimeMillis()) > 0) {
			if (in.read(left, b) == 0) {
				// A 0 while bytes remain or the stream is still open only means the wait ran out;
				// the loop checks the clock again.
				if (!in.eof || in.available() > 0) continue;
				// At the end of the stream a partial line is answered without "\n"; the next call
				// throws.
				if (line.size() > 0) break;
				throw in.error != null ? in.error : new EOFException("connection closed");
			}
			line.write(b[0]);
			if (b[0] == '\n') break;
		}
		// On a time-out the bytes read so far stay in line for the next call.
		if (left <= 0) return "";
		// ISO-8859-1 maps each byte to one char, so no byte is lost or merged.
		String s = line.toString("ISO-8859-1");
		line.reset();
		return s;
	}
}
