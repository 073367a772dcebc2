package com.solvino.proxy.util;

import static org.junit.Assert.*;

import java.io.EOFException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.junit.Test;

public class LineInputStreamTimedTest {

	@Test(timeout = 10000)
	public void timeOutAnswersEmptyAndKeepsThePartialLine() throws Exception {
		PipedOutputStream out = new PipedOutputStream();
		LineInputStreamTimed in = new LineInputStreamTimed(new AutomaticInputStream(new PipedInputStream(out)));
		out.write("con".getBytes());
		out.flush();
		assertEquals("", in.readLine(200));
		out.write("trol\nokay".getBytes());
		out.close();
		assertEquals("control\n", in.readLine(2000));
		assertEquals("okay", in.readLine(2000));
		try {
			in.readLine(2000);
			fail();
		} catch (EOFException e) {
		}
	}
}
