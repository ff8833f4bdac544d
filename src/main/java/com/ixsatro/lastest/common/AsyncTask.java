package com.ixsatro.lastest.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs doInBackground on a worker thread and the other callbacks on the main thread, like the
 * framework AsyncTask. execute() runs tasks one at a time in order; executeOnExecutor with
 * THREAD_POOL_EXECUTOR runs them in parallel.
 */
public abstract class AsyncTask<Params, Progress, Result> {

	/**
	 * Sizes the parallel pool: with 4 CPUs, 5 core threads, at most 9 threads and 128 queued
	 * tasks.
	 */
	private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

	private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
			// Daemon threads do not keep the process's VM alive on their own.
			thread.setDaemon(true);
			return thread;
		}
	};

	/** Parallel executor. */
	public static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CPU_COUNT + 1,
			CPU_COUNT * 2 + 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(128),
			THREAD_FACTORY);

	/** Executor behind execute(): one task at a time, in submission order. */
	private static final ExecutorService SERIAL_EXECUTOR = Executors.newSingleThreadExecutor(THREAD_FACTORY);

	/**
	 * Bound to the main looper at construction, so a task may be created on any thread and still
	 * report on the main thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Must be called on the main thread.
	 */
	public final AsyncTask<Params, Progress, Result> execute(Params... params) {
		return executeOnExecutor(SERIAL_EXECUTOR, params);
	}

	/**
	 * Must be called on the main thread: onPreExecute runs right here, before the background work
	 * is handed to the executor.
	 */
	public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec,
			final Params... params) {
		onPreExecute();
		exec.execute(new Runnable() {
			@Override
			public void run() {
				// Background priority keeps the workers from competing with the UI thread.
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				// If doInBackground throws, onPostExecute is never called.
				final Result result = doInBackground(params);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						onPostExecute(result);
					}
				});
			}
		});
		return this;
	}

	/**
	 * Called from doInBackground; onProgressUpdate receives the values on the main thread.
	 */
	protected final void publishProgress(final Progress... values) {
		// Posts go through one handler, so progress updates and the final result arrive in the
		// order they were posted.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onProgressUpdate(values);
			}
		});
	}

	protected void onPreExecute() {
	}

	protected abstract Result doInBackground(Params... params);

	protected void onProgressUpdate(Progress... values) {
	}

	protected void onPostExecute(Result result) {
	}
}
