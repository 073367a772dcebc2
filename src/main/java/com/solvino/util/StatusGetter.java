/*
 * Builds a "status" element holding uptime, heap memory, live thread count and PWP_HOME. The
 * single instance is made when the class loads, so uptime counts from then.
 */
package com.solvino.util;

import com.solvino.server.Session;
import com.solvino.xml.XmlObject;

/** The PocketHub server's own status: uptime, memory, threads, home folder. */
public class StatusGetter {

	static StatusGetter instance = new StatusGetter();
	long started = System.currentTimeMillis();

	public static StatusGetter getInstance() {
		return instance;
	}

	public XmlObject getFullStatus(XmlObject x, Session s) {
		Runtime r = Runtime.getRuntime();
		XmlObject status = new XmlObject("status", null);
		status.add(new XmlObject("uptime", General.makeTimeString(System.currentTimeMillis() - started)));
		// Used memory is the heap the JVM has allocated minus its free part.
		status.add(new XmlObject("MemoryUsed", SystemMonitor.formatMemory(r.totalMemory() - r.freeMemory(), 1)));
		status.add(new XmlObject("MemoryTotal", SystemMonitor.formatMemory(r.totalMemory(), 1)));
		status.add(new XmlObject("threads", Integer.valueOf(Thread.activeCount())));
		// With a session, its PWP_HOME variable is used, which is null if unset; without a
		// session, the computed home is used.
		status.add(new XmlObject("PWP_HOME", s == null ? General.getPwpHome() : s.getVariable("PWP_HOME")));
		return status;
	}
}
