package android.os;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An AsyncTask whose publishProgress is public, so a parser running inside doInBackground can
 * report progress for the task that owns it. doInBackground runs on a worker thread; onPreExecute
 * runs in execute, and onProgressUpdate, onPostExecute and onCancelled on the main thread.
 *
 * @param <Params>
 * @param <Progress>
 * @param <Result>
 */
public abstract class AsyncTaskImproved<Params, Progress, Result> {

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

	private final Handler handler = new Handler(Looper.getMainLooper());

	private volatile boolean cancelled;

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute() {
	}

	protected void onProgressUpdate(Progress... values) {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onCancelled(Result result) {
	}

	public final AsyncTaskImproved<Params, Progress, Result> execute(final Params... params) {
		onPreExecute();

		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Result result = doInBackground(params);

				handler.post(new Runnable() {
					@Override
					public void run() {
						if (cancelled) {
							onCancelled(result);
						} else {
							onPostExecute(result);
						}
					}
				});
			}
		});

		return this;
	}

	public void publishProgress(final Progress... values) {
		if (!cancelled) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					onProgressUpdate(values);
				}
			});
		}
	}

	/**
	 * The running doInBackground is not interrupted; its result goes to onCancelled instead of
	 * onPostExecute.
	 */
	public final void cancel() {
		cancelled = true;
	}

}
