/*
 * Loads data of type T from a source string, either a bundled asset URL or an HTTP address, and
 * hands the stream to a DataLoaderParser. It adds this to DataCacheLoader's memory and disk
 * caching. onStartLoading records network availability before the superclass checks the caches.
 * getData runs in the background load; it tries the asset first and downloads only when the
 * network is up, otherwise it records a CONNECTION error. Download failures become ErrorMessage
 * values instead of exceptions, and the HttpClientHelper created for each download is shut down on
 * a background task.
 */
package com.quavilio.commons.loader;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;
import android.util.Xml;
import android.webkit.URLUtil;

import com.quavilio.commons.cache.DataCache;
import com.quavilio.commons.http.HttpClientHelper;
import com.quavilio.commons.http.entity.ProgressHttpEntityWrapper;
import com.quavilio.commons.util.NetworkUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpStatus;
import org.apache.http.conn.ConnectTimeoutException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @param <T>
 */
public class HttpDataLoader<T> extends DataCacheLoader<T> {

	private static final Logger        LOG = LoggerFactory.getLogger(HttpDataLoader.class);

	protected HttpClientHelper         httpClientHelper;
	protected HttpClientHelper.HttpDataParams httpDataParams;

	protected DataLoaderParser<T>      parserListener;
	/**
	 * Set on each onStartLoading and read later by getData and isDataCacheExpired during the
	 * background load; it is not refreshed while a load runs.
	 */
	protected boolean                  networkAvailable;

	/**
	 * @param <T>
	 */
	public interface DataLoaderParser<T> {
		/**
		 * Gets the open stream plus the configured encoding and content length; a null result
		 * means no data, so nothing is cached.
		 */
		T onDataLoaderParser(Loader<T> loader, InputStream inputStream, Xml.Encoding encoding, long contentLength);
	}

	public interface ProgressLoaderUpdate {
		/**
		 * Called on the UI thread with the percentage computed by ProgressFilterOutputStream.
		 */
		void onProgressLoaderUpdate(float progress);
	}

	/**
	 * @param activity
	 */
	public HttpDataLoader(FragmentActivity activity) {
		// Defaults to the dataCache directory and, through the next constructor, to
		// DefaultHttpDataParams.
		this(activity, new DataLoaderCacheParams(activity, DATA_CACHE_DIR));
	}

	/**
	 * @param activity
	 * @param dataCacheParams
	 */
	public HttpDataLoader(FragmentActivity activity, DataCache.DataCacheParams dataCacheParams) {
		this(activity, dataCacheParams, new HttpClientHelper.DefaultHttpDataParams());
	}

	/**
	 * @param activity
	 * @param dataCacheParams
	 * @param httpDataParams
	 */
	public HttpDataLoader(FragmentActivity activity, DataCache.DataCacheParams dataCacheParams,
			HttpClientHelper.HttpDataParams httpDataParams) {
		super(activity, dataCacheParams);

		this.httpDataParams = httpDataParams;
	}

	/**
	 * Hands the progress to the activity, on its main thread, when it implements
	 * ProgressLoaderUpdate.
	 */
	@Override
	public void publishProgress(final float progress) {
		// Progress arrives on the thread writing the request, so the callback is posted to the UI
		// thread; other activities get nothing.
		if (activity instanceof ProgressLoaderUpdate) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					((ProgressLoaderUpdate) activity).onProgressLoaderUpdate(progress);
				}
			});
		}
	}

	@Override
	protected void onStartLoading() {
		// Must come before super.onStartLoading, whose memory-cache lookup calls
		// isDataCacheExpired, which reads this flag.
		networkAvailable = NetworkUtils.isNetworkAvailable(getContext());

		// A previous CONNECTION error is dropped once the network is back; errors with any other
		// code are kept.
		if ((errorMessage != null) && (ErrorMessage.CONNECTION == errorMessage.getCode())) {
			if (networkAvailable) {
				errorMessage = null;
			}
		}

		super.onStartLoading();
	}

	protected void onStopLoading() {
		super.onStopLoading();

		// The superclass cancels the load first, then the client in use is closed.
		shutDownHttpClient();
	}

	@Override
	protected void onReleaseResources(T data) {
		super.onReleaseResources(data);

		shutDownHttpClient();
	}

	/**
	 * Shutdown runs on a background task because this is reached from onStopLoading. The client
	 * is taken now, since a later load may assign a new one to the field before the task runs.
	 */
	private void shutDownHttpClient() {
		if (httpClientHelper != null) {
			final HttpClientHelper clientHelper = httpClientHelper;
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					clientHelper.shutdown();

					return null;
				}

			}.execute();
		}

	}

	/**
	 * @param data
	 */
	@Override
	protected boolean isDataCacheExpired(final T data) {
		// Offline, a cached entry is never treated as expired, because getData could not download
		// a replacement.
		return networkAvailable ? super.isDataCacheExpired(data) : false;
	}

	@Override
	protected T getData() {
		T data = getDataFromAssets();

		if (data == null) {
			if (networkAvailable) {
				data = downloadData();
			} else {
				// The error stays for getErrorMessage, and null is returned so nothing is stored
				// in the cache.
				errorMessage = new ErrorMessage(ErrorMessage.CONNECTION, ErrorMessage.NETWORK_NOT_AVAILABLE);

				LOG.error(errorMessage.toString());
			}
		}

		return data;
	}

	@SuppressWarnings("unchecked")
	private T getDataFromAssets() {
		T data = null;

		// Only asset URLs are read here; for any other source the result stays null and getData
		// goes on to download.
		if (URLUtil.isAssetUrl(httpDataParams.httpSource)) {
			InputStream is = null;
			try {
				// AssetManager expects a path relative to the assets folder
				is = getContext().getAssets().open(httpDataParams.httpSource.substring("file:///android_asset/".length()));
				if (is != null) {
					data = process(is);
				}

			} catch (IOException e) {
				LOG.error(e.getMessage(), e);
			} finally {
				// Closing failures are only logged, so data already parsed is still returned.
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					LOG.error(e.getMessage(), e);
				}
			}
		}

		return data;
	}

	@SuppressWarnings("unchecked")
	private T downloadData() {
		T data = getDataFromAssets();

		if (data == null) {
			try {
				if (httpDataParams.httpSource != null) {

					// A new client for each download; the field is also read by shutDownHttpClient
					// from onStopLoading and onReleaseResources.
					httpClientHelper = new HttpClientHelper(httpDataParams);
					httpClientHelper.setUploadProgressCallback(new ProgressHttpEntityWrapper.ProgressCallback() {

						@Override
						public void onProgress(float progress) {
							// Routed through publishProgress, so a subclass override also receives
							// upload progress.
							publishProgress(progress);
						}
					});

					final BufferedInputStream bis = httpClientHelper.openStream();
					// A status other than 200 is stored with the HTTP status as its code, e.g. 404
					// with message "404 - Not Found"; any stream returned is still parsed.
					if (httpClientHelper.getStatusLine() != null) {
						if (httpClientHelper.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
							errorMessage = new ErrorMessage(httpClientHelper.getStatusLine().getStatusCode(),
									httpClientHelper.getStatusLine().getStatusCode() + " - "
											+ httpClientHelper.getStatusLine().getReasonPhrase());
						}
					}

					if (bis != null) {
						data = process(bis);
					}
				}
			} catch (ConnectTimeoutException e) {
				// Connect and socket timeouts map to TIMEOUT, other socket and I/O failures to
				// ERROR; Java requires these IOException subclasses to be caught before
				// IOException itself.
				LOG.error(e.getMessage(), e);

				errorMessage = new ErrorMessage(ErrorMessage.TIMEOUT, e.getMessage());
			} catch (SocketTimeoutException e) {
				LOG.error(e.getMessage(), e);

				errorMessage = new ErrorMessage(ErrorMessage.TIMEOUT, e.getMessage());
			} catch (SocketException e) {
				LOG.error(e.getMessage(), e);

				errorMessage = new ErrorMessage(ErrorMessage.ERROR, e.getMessage());
			} catch (final UnsupportedEncodingException e) {
				LOG.error(e.getMessage(), e);

				errorMessage = new ErrorMessage(ErrorMessage.ERROR, e.getMessage());
			} catch (final IOException e) {
				LOG.error(e.getMessage(), e);

				errorMessage = new ErrorMessage(ErrorMessage.ERROR, e.getMessage());
			} finally {
				// Runs on success and failure alike; the parser has already consumed the stream by
				// this point.
				shutDownHttpClient();
			}
		}

		return data;
	}

	/**
	 * @param is
	 */
	protected T process(InputStream is) {
		T data = null;

		// Without a parser every stream yields null.
		if (parserListener != null) {
			data = parserListener.onDataLoaderParser(this, is, httpDataParams.httpEncoding,
					httpDataParams.httpContentLength);
		}

		return data;
	}

	@Override
	protected String getDataId() {
		// The source string is the cache key, so changing the source changes which cache entry is
		// read and written.
		return httpDataParams.httpSource;
	}

	public HttpClientHelper.HttpDataParams getHttpDataParams() {
		return httpDataParams;
	}

	/**
	 * @param httpDataParams
	 */
	public HttpDataLoader<T> setHttpDataParams(HttpClientHelper.HttpDataParams httpDataParams) {
		this.httpDataParams = httpDataParams;

		return this;
	}

	/**
	 * @param source
	 * @param parser
	 */
	public HttpDataLoader<T> setSource(String source, DataLoaderParser<T> parser) {
		return setSource(source, Xml.Encoding.UTF_8, parser);
	}

	/**
	 * @param source
	 * @param encoding
	 * @param parser
	 */
	public HttpDataLoader<T> setSource(String source, Xml.Encoding encoding, DataLoaderParser<T> parser) {
		// Mutates the shared params object in place; the content length keeps its previous value.
		httpDataParams.httpSource = source;
		httpDataParams.httpEncoding = encoding;
		parserListener = parser;

		return this;
	}

	public String getSource() {
		return httpDataParams.httpSource;
	}

	public long getContentLength() {
		return httpDataParams.httpContentLength;
	}
}
