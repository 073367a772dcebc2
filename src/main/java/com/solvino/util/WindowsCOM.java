package com.solvino.util;

import com.jacob.com.ComThread;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Tracks per-thread COM apartment initialization with a reference count, and keeps a background
 * MTA thread alive until coUninitializeAll.
 */
public class WindowsCOM {

	/**
	 * Singleton instance
	 */
	private static volatile WindowsCOM instance = null;

	// Maps Threads to a Vector of Booleans (true -> MTA, false -> STA)
	// the boolean entries are appended for each new reference made.
	// the size of the Vector is the reference count
	Hashtable comThreadTable = new Hashtable();

	// holds threads in the order they were registered -- they are released in reverse order
	Vector comThreadsInOrder = new Vector();

	private Thread tMTA = null;

	public static void InitMTA() {
		getInstance().coInitialize(true);
	}

	public static void InitSTA() {
		getInstance().coInitialize(false);
	}

	public static void Release() {
		getInstance().coUninitialize();
	}

	public static void ReleaseAll() {
		getInstance().coUninitializeAll();
	}

	/**
	 * Double-checked locking on the volatile field. The DLLs are loaded before the first instance
	 * is built.
	 */
	public static WindowsCOM getInstance() {
		if (instance == null) {
			WindowsDLL.loadPwpDlls();

			synchronized (WindowsCOM.class) {
				if (instance == null) {
					instance = new WindowsCOM();
				}
			}
		}

		return instance;
	}

	/**
	 * starts the background MTA thread and waits until it has initialized, then registers it
	 */
	private void startMainThreads() {
		// create the MTA thread
		tMTA = new Thread("WindowsCOM-MainMTA") {
			public void run() {
				// true also creates jacob's main STA, which coUninitializeAll shuts down last with
				// quitMainSTA.
				ComThread.InitMTA(true);
				try {
					synchronized (this) {
						this.notifyAll();
						// don't go away until our association with the Main STA is
						// destroyed (in WindowsCOM.ReleaseAll)
						this.wait();
					}
				} catch (InterruptedException e) {
				}
				Message.message(Thread.currentThread() + " releasing and exitting");
				ComThread.Release();
				Message.message(Thread.currentThread() + " dying");
			}
		};

		// Locking tMTA before start means the thread cannot reach notifyAll until wait has
		// released the lock, so the signal is never missed.
		synchronized (tMTA) {
			tMTA.start();

			try {
				tMTA.wait();
			} catch (InterruptedException e) {
			}
		}

		// Registered first with one reference, so coUninitializeAll, working in reverse, wakes it
		// last.
		Vector v = new Vector();
		v.add(new Boolean(true));
		comThreadTable.put(tMTA, v);
		comThreadsInOrder.add(tMTA);
	}

	public void coInitialize(boolean asMTA) {
		Thread t = Thread.currentThread();
		synchronized (this) {
			if (tMTA == null)
				startMainThreads();
		}

		Boolean bMTA = new Boolean(asMTA);
		Vector threadRefs = (Vector) comThreadTable.get(t);
		// A thread keeps one apartment type. A request for the other type is logged and ignored
		// without initializing COM.
		if (threadRefs != null && threadRefs.iterator().hasNext() && ((Boolean) threadRefs.firstElement()).equals(bMTA)) {
			// nested CoInitialize call-- add to the ref count:
			threadRefs.add(bMTA);
			return;
		}
		if (threadRefs != null) {
			Message.error("Cannot CoInitialize thread " + t + " as "
					+ (asMTA ? "MTA" : "STA") + ": already registered as "
					+ (!asMTA ? "MTA" : "STA") + " (ref count " + threadRefs.size() + ")");
			return;
		}

		threadRefs = new Vector();
		threadRefs.add(bMTA);
		// also store the thread object for later release
		comThreadTable.put(t, threadRefs);
		comThreadsInOrder.add(t);

		if (asMTA) {
			ComThread.InitMTA(false);
		} else {
			ComThread.InitSTA(false);
		}

		Message.messageNoLine("+");
	}

	public void coUninitialize() {

		Thread t = Thread.currentThread();

		Vector threadRefs = (Vector) comThreadTable.get(t);
		if (threadRefs == null) {
			Message.message("WindowsCOM.coUninitialize thread " + t
					+ ":  no such entry; skipping");
			return;
		}

		// Each call drops one reference, and only the last removes the thread and releases COM.
		int refs = threadRefs.size();

		if (refs > 1) {
			refs--;
			threadRefs.removeElementAt(refs);
		} else {
			comThreadTable.remove(t);
			comThreadsInOrder.remove(t);
			ComThread.Release();

			Message.messageNoLine("-");
		}
	}

	public void coUninitializeAll() {
		Message.message("WindowsCOM.coUninitializeAll on thread "
				+ Thread.currentThread() + "; need to release:");
		Iterator it = new General.EnumerationIterator(General
				.makeReverseEnumeration(comThreadsInOrder.elements()));
		while (it.hasNext()) {
			Thread t = (Thread) it.next();
			Message.message("  " + t + ":  " + ((Vector) comThreadTable.get(t)).size()
					+ " references" + (t.isAlive() ? " isAlive" : "")
					+ (t.isInterrupted() ? " isInterrupted" : ""));
			if (Thread.currentThread().equals(t)) {
				Release();
			} else {
				// notify wakes the MTA thread from its wait; interrupt and a 200 ms join cover the
				// other threads.
				synchronized (t) {
					t.notify();
				}
				t.interrupt();
				try {
					t.join(200);
				} catch (InterruptedException e) {
					Message.message(Thread.currentThread()
							+ " interrupted while waiting for " + t + " to exit");
				}
			}
		}
		// Polls each other thread for up to 2 s in 100 ms steps. One that exits after three sleeps
		// is reported as taking 300ms.
		it = new General.EnumerationIterator(General.makeReverseEnumeration(comThreadsInOrder.elements()));
		while (it.hasNext()) {
			Thread t = (Thread) it.next();
			if (!Thread.currentThread().equals(t)) {
				int i = 0;
				for (; i < 2000 & t.isAlive(); i += 100) {
					General.sleep(100);
				}

				if (t.isAlive()) {
					Message.logWarning("" + t + " is still alive, in WindowsCOM.CoUninitializeAll (waited " + i + "ms)");
				} else if (i > 0) {
					Message.message("WindowsCOM.CoUninitializeAll:  " + t + " took " + i + "ms to exit");
				}
			}
		}

		ComThread.quitMainSTA();
	}
}
