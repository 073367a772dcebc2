package com.jacob.com;

/**
 * Stand-in for JACOB's com.jacob.com.ComThread (CoInitialize/CoUninitialize of a thread).
 * The stand-in hosts (see Dispatch) are plain Java objects usable from any thread, so there is
 * no apartment to enter or leave.
 */
public class ComThread {

	/**
	 * Does nothing here; JACOB's initializes COM on the calling thread.
	 */
	public static void InitMTA(boolean createMainSTA) {
	}

	public static void InitSTA(boolean createMainSTA) {
	}

	public static void Release() {
	}

	public static void quitMainSTA() {
	}
}
