package com.solvino.activex;

import com.jacob.com.ComFailException;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;
import com.solvino.util.PwpException;
import com.solvino.util.process.ThreadCaller;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A COM object the project holds (base of the activex wrappers). An application wrapper runs its
 * COM work in one private thread of its own (runInPrivateThread), waiting for the answer and
 * rethrowing what the work threw.
 */
public class DispatchReleaser extends Dispatch {

	private ExecutorService privateThread;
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
		if (privateThread != null)
			privateThread.shutdown();
		privateThread = null;
		setHost(null);
	}

	public Object runInPrivateThread(final Method m, final Object target, final Object[] args) {
		return runInPrivateThread(new ThreadCaller(new ThreadCaller.Callable() {
			public Object run(Object[] params) throws Exception {
				try {
					return m.invoke(target, args);
				} catch (InvocationTargetException e) {
					if (e.getTargetException() instanceof Error) throw (Error) e.getTargetException();
					throw (Exception) e.getTargetException();
				}
			}
		}));
	}

	public Object runInPrivateThread(final ThreadCaller c) {
		try {
			if (Thread.currentThread() == worker)
				return c.runHere();
			return getPrivateThread().submit(c::runHere).get();
		} catch (ExecutionException e) {
			throw rethrow(e.getCause());
		} catch (ThreadCaller.RuntimeExceptionWrapper e) {
			throw rethrow(e);
		} catch (InterruptedException e) {
			throw new PwpException(e);
		}
	}

	private static RuntimeException rethrow(Throwable t) {
		if (t instanceof ThreadCaller.RuntimeExceptionWrapper)
			t = ((ThreadCaller.RuntimeExceptionWrapper) t).getParent();
		if (t instanceof Error) throw (Error) t;
		if (t instanceof RuntimeException) return (RuntimeException) t;
		return new PwpException(t);
	}

	private synchronized ExecutorService getPrivateThread() {
		if (privateThread == null)
			privateThread = Executors.newSingleThreadExecutor(r -> {
				worker = new Thread(r, "COM-" + getClass().getSimpleName());
				worker.setDaemon(true);
				return worker;
			});
		return privateThread;
	}
}
