/*
 * Runs doInBackground inside a FutureTask on an executor the caller picks, then posts exactly one
 * callback to the main looper once the future ends in any way. The callback is chosen by reading
 * mCancelled when the post runs on the main thread, not by how the future ended. So a cancel that
 * lands after the work finished, but before the post runs, still yields onCancelled with the real
 * result.
 */
package tv.dalbenia.android.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;

/**
 * A task run on an executor whose result is delivered on the main thread: onPostExecute, or
 * onCancelled once cancel has been called. cancel(true) interrupts the worker thread.
 */
public abstract class AsyncTask<Params, Progress, Result> {

	/**
	 * Daemon threads do not keep the JVM from exiting, so at most two tasks run at once and idle
	 * workers never hold the process open.
	 */
	public static final Executor DUAL_THREAD_EXECUTOR = Executors.newFixedThreadPool(2, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "AsyncTask");
			t.setDaemon(true);
			return t;
		}
	});

	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	/**
	 * Volatile because cancel may write it on any thread while the posted callback reads it on the
	 * main thread.
	 */
	private volatile boolean mCancelled;
	private FutureTask<Result> mFuture;

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result) {
	}

	protected void onCancelled(Result result) {
	}

	public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, final Params... params) {
		mFuture = new FutureTask<Result>(new Callable<Result>() {
			@Override
			public Result call() {
				return doInBackground(params);
			}
		}) {
			@Override
			protected void done() {
				// Stays null when the future was cancelled or interrupted, so onCancelled then
				// receives null.
				Result result = null;
				try {
					result = get();
				} catch (CancellationException e) {
					// cancelled: no result
				} catch (InterruptedException e) {
					// cancelled: no result
				} catch (ExecutionException e) {
					// Thrown on the worker thread before anything is posted, so a failing
					// doInBackground gets neither callback.
					throw new RuntimeException(e.getCause());
				}
				final Result r = result;
				sHandler.post(new Runnable() {
					@Override
					public void run() {
						if (isCancelled()) {
							onCancelled(r);
						} else {
							onPostExecute(r);
						}
					}
				});
			}
		};
		exec.execute(mFuture);
		return this;
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		mCancelled = true;
		// Returns false when executeOnExecutor has not run yet, but the flag is still set, so a
		// later run ends in onCancelled.
		return mFuture != null && mFuture.cancel(mayInterruptIfRunning);
	}

	public final boolean isCancelled() {
		return mCancelled;
	}
}
