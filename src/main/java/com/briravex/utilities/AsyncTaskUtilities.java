package com.briravex.utilities;

import android.os.AsyncTask;

public class AsyncTaskUtilities {
	/**
	 * Runs the task on the thread pool, so tasks don't wait for each other.
	 */
	public static <Progress, Result> void execute(AsyncTask<Void, Progress, Result> task) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
