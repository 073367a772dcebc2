package com.solvino.activex;

import com.jacob.com.ComFailException;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;
import com.solvino.util.PwpException;
import com.solvino.util.process.ThreadCaller;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

/**
 * A COM object the project holds (base of the activex wrappers). An application wrapper runs its
 * COM work in one private thread of its own (runInPrivateThread), waiting for the answer and
 * rethrowing what the work threw.
 */
public class DispatchReleaser extends Dispatch {

	/**
	 * Set by the first runInPrivateThread from another thread, and set back to null by release.
	 */
	private Vector queue;	// of the private thread, while it runs
	/**
	 * Set by the private thread itself, so runInPrivateThread can tell when it is called from that
	 * thread.
	 */
	private Thread worker;

	public DispatchReleaser(Dispatch d) {
		super(d);
	}

	/** fails when the variant holds no object (ends the GetFirst/GetNext loops) */
	public DispatchReleaser(Variant v) {
		super(v.toDispatch());
		if (m_pDispatch == 0)
			throw new ComFailException(getClass().getName() + ": no object");
	}

	public synchronized void release() {
		if (queue != null)
			post(queue, null);	// the private thread ends after the work queued before
		queue = null;
		setHost(null);
	}

	public Object runInPrivateThread(final Method m, final Object target, final Object[] args) {
		return runInPrivateThread(new ThreadCaller(new ThreadCaller.Callable() {
			public Object run(Object[] params) throws Exception {
				try {
					return m.invoke(target, args);
				} catch (InvocationTargetException e) {
					// Errors and exceptions of the invoked method reach the caller unwrapped, as
					// the method threw them.
					if (e.getTargetException() instanceof Error) throw (Error) e.getTargetException();
					throw (Exception) e.getTargetException();
				}
			}
		}));
	}

	public Object runInPrivateThread(final ThreadCaller c) {
		try {
			// Work already on the private thread runs at once; posting it to its own queue and
			// waiting would block that thread for good.
			if (Thread.currentThread() == worker)
				c.runHere();
			else {
				c.clear();
				post(getPrivateThread(), c);
			}
			return c.waitForAnswer(0);
		} catch (ThreadCaller.RuntimeExceptionWrapper e) {
			throw rethrow(e);
		}
	}

	private static RuntimeException rethrow(Throwable t) {
		if (t instanceof ThreadCaller.RuntimeExceptionWrapper)
			t = ((ThreadCaller.RuntimeExceptionWrapper) t).getParent();
		// Errors are thrown here and the rest is returned, so "throw rethrow(e)" ends the caller;
		// checked exceptions come back wrapped in a PwpException.
		if (t instanceof Error) throw (Error) t;
		if (t instanceof RuntimeException) return (RuntimeException) t;
		return new PwpException(t);
	}

	private static void post(Vector q, ThreadCaller c) {
		synchronized (q) {
			q.add(c);
			q.notifyAll();
		}
	}

	/** the queue of the private thread, started on first use: it runs the callers posted, one at a time, until a null */
	private synchronized Vector getPrivateThread() {
		if (queue == null) {
			// The thread keeps its own q, so it still finds the null that release posts even after
			// queue is cleared, and a later call starts a new thread and queue.
			final Vector q = queue = new Vector();
			new ThreadCaller(new ThreadCaller.Callable() {
				public Object run(Object[] params) throws Exception {
					worker = Thread.currentThread();
					while (true) {
						ThreadCaller c;
						synchronized (q) {
							while (q.isEmpty())
								q.wait();
							// Only the take happens under the lock; runHere runs outside it, so
							// posters are not held up by the COM work.
							c = (ThreadCaller) q.remove(0);
						}
						// The null is the end mark posted by release.
						if (c == null)
							return null;
						c.runHere();	// its caller gets the answer from c
					}
				}
			}, "COM-" + getClass().getSimpleName()).call(-1);
		}
		return queue;
	}
}
