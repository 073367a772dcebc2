/*
 * Runs Send.main with an operator list written to a temporary file and named by the sms.operators
 * property, with System.out taking the place of the modem's input and System.in supplying its
 * answers, OK and then the prompt. The expected output is the dial string followed by the login
 * and send commands of the operator's sequence, and each cr element comes out as a newline.
 */
package com.solvino.sms;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

public class SendTest {

	@Test
	public void mainRunsTheOperatorsSequenceAgainstTheModem() throws Exception {
		File list = File.createTempFile("operators", ".xml");
		Files.writeString(list.toPath(), "<sms><smsconfiglist><operator><number>+44 7700</number>"
				+ "<sequence><login/><send/></sequence>"
				+ "<login><us>ATZ<cr/></us><them>OK<cr/></them></login>"
				+ "<send><us>AT+CMGS=<numbertosendto/><cr/></us><them>&gt; </them><us><messagetosend/></us></send></operator></smsconfiglist></sms>");
		System.setProperty("sms.operators", list.getPath());
		PrintStream out = System.out;
		InputStream in = System.in;
		ByteArrayOutputStream modem = new ByteArrayOutputStream();
		ByteArrayInputStream answers = new ByteArrayInputStream("OK\n> ".getBytes());
		try {
			System.setOut(new PrintStream(modem));
			// finally puts System.out and System.in back, so a failure does not leave them
			// redirected for other tests.
			System.setIn(answers);
			Send.main(new String[0]);
		} finally {
			System.setOut(out);
			System.setIn(in);
		}
		// The operator number +44 7700 is dialled as 0044 7700; the test sets neither the
		// destination nor the message text.
		assertEquals("+++ATDT0044 7700\nATZ\nAT+CMGS=07700900123\nAll your texts are belong to us", modem.toString());
	}
}
