package com.solvino.proxy.util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * a tunnel of line messages. call() reads messages until "goodbye" or the tunnel breaks;
 * after helloFrequency() ms of silence it asks "hello?", which must be answered within 45 seconds.
 */
public class TunnelSocket {

	protected Socket socket;
	protected LineInputStreamTimed in;
	protected OutputStream out;

	public TunnelSocket(Socket socket, LineInputStreamTimed in) throws IOException {
		this.socket = socket;
		this.in = in;
		this.out = socket.getOutputStream();
	}

	public synchronized void send(String msg) throws IOException {
		// One message per line, in ISO-8859-1 to match how LineInputStreamTimed reads the bytes.
		out.write((msg + "\n").getBytes("ISO-8859-1"));
		out.flush();
	}

	public String cleanMessage(String msg) throws TunnelMessageException {
		// A text without "\n" is what readLine answers at the end of the stream.
		if (!msg.endsWith("\n")) throw new TunnelMessageException("incomplete message '" + msg + "'");
		return msg.trim();
	}

	public void call() throws IOException, InterruptedException, TunnelMessageException {
		boolean asked = false;
		while (true) {
			// "" means a time-out, since any real line holds at least "\n".
			String msg = in.readLine(asked ? 45000 : helloFrequency());
			if (msg.length() == 0) {
				// A second silence in a row: "hello?" got no line back within 45 seconds.
				if (asked) throw new IOException(this + ": no answer to hello?");
				send("hello?");
				asked = true;
			} else {
				// Any message counts as an answer to "hello?", not just "hello.".
				asked = false;
				if (!processMessage(cleanMessage(msg))) return;
			}
		}
	}

	/** answers false when the tunnel is to end */
	public boolean processMessage(String msg) throws IOException, InterruptedException {
		if ("hello?".equals(msg)) send("hello.");
		else if ("goodbye".equals(msg)) return false;
		else if (!"hello.".equals(msg)) Logger.log(this + ": unknown message '" + msg + "'");
		return true;
	}

	public int helloFrequency() {
		// 10 minutes; subclasses may give another interval.
		return 10 * 60 * 1000;
	}

	public void release() {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}
}
