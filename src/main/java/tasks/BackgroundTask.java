package tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on one shared worker thread, one task after another, and hands its result to
 * onPostExecute on the main thread. onPreExecute runs on the caller's thread.
 */
public abstract class BackgroundTask<T> {
	private static final ExecutorService worker = Executors.newSingleThreadExecutor();

	protected void onPreExecute() {
	}

	protected abstract T doInBackground();

	protected void onPostExecute(T result) {
	}

	/** The host activity is not used. */
	public void execute(Activity... host) {
		onPreExecute();
		worker.execute(new Runnable() {
			public void run() {
				final T result = doInBackground();
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						onPostExecute(result);
					}
				});
			}
		});
	}
}
