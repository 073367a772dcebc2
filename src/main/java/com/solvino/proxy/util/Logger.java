package com.solvino.proxy.util;

import com.solvino.util.Message;

/** the relay's log, a line each, in the server's log */
public class Logger {

	public static void log(String s) {
		Message.message(s);
	}
}
