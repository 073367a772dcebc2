package com.solvino.util.process;

/**
 * Runs a Callable in a thread of its own and, if asked, waits for its answer.
 * call(-1) does not wait, call(0) waits for ever, call(ms) answers null after ms.
 * Whatever the callable throws reaches the caller inside a RuntimeExceptionWrapper.
 */
public class ThreadCaller {

	public interface Callable {
		Object run(Object[] params) throws Exception;
	}

	/** carries what the callable threw */
	public static class RuntimeExceptionWrapper extends RuntimeException {
		Throwable parent;

		public RuntimeExceptionWrapper(Throwable parent) {
			super(parent.toString(), parent);
			this.parent = parent;
		}

		public Throwable getParent() {
			return parent;
		}
	}

	public Callable target;
	Object[] params = new Object[0];
	String name;
	Object result;
	Throwable thrown;
	boolean done;
	int runs;	// counts the runs started, so that the late answer of a run timed out is dropped

	public ThreadCaller(Callable target) {
		this(target, "ThreadCaller");
	}

	public ThreadCaller(Callable target, String name) {
		this.target = target;
		this.name = name;
	}

	public void setParams(Object[] params) {
		this.params = params;
	}

	/** forgets the last answer, so that the caller can be called again */
	public synchronized void clear() {
		result = null;
		thrown = null;
		done = false;
		// Advancing runs makes a still-running earlier call drop its answer.
		runs++;
	}

	public Object call(Object[] params) {
		return call(params, 0);
	}

	public Object call(Object[] params, long timeoutMs) {
		setParams(params);
		return call(timeoutMs);
	}

	public Object call(long timeoutMs) {
		clear();
		// Captured before the thread starts, so a later setParams cannot affect this run.
		final Object[] p = params;
		final int thisRun = runs;
		Thread t = new Thread(name) {
			public void run() {
				runHere(p, thisRun);
			}
		};
		// A daemon thread, so a hung callable does not keep the JVM running.
		t.setDaemon(true);
		t.start();
		// A negative timeout returns at once; waitForAnswer gives the answer later.
		if (timeoutMs < 0) return null;
		return waitForAnswer(timeoutMs);
	}

	/** runs the callable in the current thread with the parameters set, keeping its answer for waitForAnswer */
	public void runHere() {
		clear();
		// Any exception is kept rather than thrown; waitForAnswer rethrows it.
		runHere(params, runs);
	}

	void runHere(Object[] p, int run) {
		Object r = null;
		Throwable th = null;
		try {
			r = target.run(p);
		} catch (Throwable e) {
			th = e;
		}
		synchronized (this) {
			// A clear() since this run began makes this answer stale, so it is dropped and nobody
			// is woken.
			if (run != runs) return;
			result = r;
			thrown = th;
			done = true;
			notifyAll();
		}
	}

	/** the answer of the run under way, as call(timeoutMs) gives it */
	public synchronized Object waitForAnswer(long timeoutMs) {
		// The deadline is fixed once, so wake-ups before it only wait for the time left.
		long end = System.currentTimeMillis() + timeoutMs;
		try {
			while (!done) {
				// A timeout returns null, just as a callable that returned null does.
				long left = end - System.currentTimeMillis();
				if (timeoutMs == 0) wait();
				else if (left <= 0) return null;
				else wait(left);
			}
		} catch (InterruptedException e) {
			// An interrupted wait reaches the caller wrapped.
			throw new RuntimeExceptionWrapper(e);
		}
		// Each waitForAnswer after a failure rethrows the callable's exception, until the next
		// clear().
		if (thrown != null) throw new RuntimeExceptionWrapper(thrown);
		return result;
	}
}
