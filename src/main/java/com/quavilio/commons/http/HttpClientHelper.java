/*
 * Performs one HTTP request with Apache HttpClient from the settings in an HttpDataParams object
 * and returns the response body as a buffered stream. openStream builds, in order, the client
 * (timeouts, retries, cookie store), the request (method, headers, optional body wrapped for
 * upload progress), the executed response and its entity. Each is kept in a field that the next
 * step checks for null. The params object receives the content length and the cookie store, so
 * reusing it for later requests shares their cookies. The caller calls shutdown after reading to
 * release the connection manager and the stream.
 */
package com.quavilio.commons.http;

import android.util.Xml;

import com.quavilio.commons.http.entity.ProgressHttpEntityWrapper;
import com.quavilio.commons.util.HttpClientUtils;
import com.quavilio.commons.util.MediaType;
import com.quavilio.commons.util.StringUtils;
import com.quavilio.commons.util.Utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientHelper {

	private static final Logger LOG = LoggerFactory.getLogger(HttpClientHelper.class);

	/**
	 * These fields hold the state of the last openStream call. The next call overwrites them, and
	 * the getters read them back afterwards.
	 */
	private BufferedInputStream bis;
	private HttpEntity httpEntity;
	private HttpResponse httpResponse;
	private HttpRequest httpRequest;
	private HttpClient httpClient;
	private StatusLine statusLine;

	/**
	 * The upload listener is read on every progress event rather than captured when the request is
	 * built.
	 */
	private ProgressHttpEntityWrapper.ProgressCallback uploadProgressCallback;

	private HttpDataParams httpDataParams;

	public HttpClientHelper(HttpDataParams httpDataParams) {
		this.httpDataParams = httpDataParams;
	}

	/**
	 * Client, request, response and entity are built in that order, and each step needs the
	 * previous one. An I/O error of the request is thrown; other failed steps are logged. Null is
	 * returned when no request was built, execution failed, or the response had no entity.
	 */
	public BufferedInputStream openStream() throws IOException {
		httpClient = initHttpClient();
		if (LOG.isDebugEnabled()) {
			HttpClientUtils.drawHttpClientInfo(httpClient);
			HttpClientUtils.drawCookies(httpClient);
		}

		httpRequest = initHttpRequest();
		if (LOG.isDebugEnabled()) {
			HttpClientUtils.drawHttpRequestInfo(httpRequest);
		}

		httpResponse = initHttpResponse();
		if (LOG.isDebugEnabled()) {
			HttpClientUtils.drawHttpResponseInfo(httpResponse);
		}

		httpEntity = initHttpEntity();
		if (httpEntity != null) {
			try {
				// The buffer size comes from httpBufferSize, which is 4096 bytes with
				// DefaultHttpDataParams.
				bis = new BufferedInputStream(httpEntity.getContent(), httpDataParams.httpBufferSize);
			} catch (IllegalStateException e) {
				LOG.error(e.getMessage(), e);
			}
		}
		return bis;
	}

	private HttpEntity initHttpEntity() {
		HttpEntity entity = null;

		// If any earlier step produced null, no entity is taken from the response.
		if (httpClient != null && httpRequest != null && httpResponse != null) {
			entity = httpResponse.getEntity();
		}

		if (entity != null) {
			// getContentLength is negative when the server sent no length, so code that computes
			// download progress from this value must handle that case.
			httpDataParams.httpContentLength = entity.getContentLength();
		}
		return entity;
	}

	public void shutdown() {
		if (httpClient != null) {
			// Shutting down the connection manager releases the connections the client holds. The
			// field is then cleared so that a second shutdown skips this block.
			httpClient.getConnectionManager().shutdown();
			httpClient = null;
		}

		if (bis != null) {
			try {
				bis.close();
				// The stream field is cleared only after a successful close; if close throws, it
				// stays set.
				bis = null;
			} catch (IOException e) {
				LOG.error(e.getMessage(), e);
			}
		}
	}

	private HttpClient initHttpClient() {
		HttpClient httpClient = new DefaultHttpClient();

		// The returned client replaces the one created above, so the settings below apply to it.
		// It must be a DefaultHttpClient, because of the casts that follow.
		httpClient = HttpClientUtils.setSSLClient(httpClient);

		HttpProtocolParams.setVersion(httpClient.getParams(), httpDataParams.httpVersion);
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), httpDataParams.httpConnectionTimeout);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), httpDataParams.httpSocketTimeout);

		((DefaultHttpClient) httpClient).setHttpRequestRetryHandler(new HttpRequestRetryHandler() {

			@Override
			public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
				boolean retry = false;
				LOG.info("Reintento de conexion por timeout: " + executionCount);
				// executionCount starts at 1 after the first failure. With httpRetriesTimeout 3,
				// counts 1 and 2 retry and count 3 stops, so there are at most three attempts.
				// Only the three timeout or no-response exceptions are retried; any other
				// IOException fails at once.
				if ((executionCount < httpDataParams.httpRetriesTimeout)) {
					if (exception instanceof SocketTimeoutException) {
						LOG.info("... SocketTimeoutException: " + executionCount + " - "
								+ httpDataParams.httpRetriesTimeout);
						retry = true;
					} else if (exception instanceof ConnectTimeoutException) {
						LOG.info("... ConnectTimeoutException: " + executionCount + " - "
								+ httpDataParams.httpRetriesTimeout);
						retry = true;
					} else if (exception instanceof NoHttpResponseException) {
						LOG.info("... NoHttpResponseException: " + executionCount + " - "
								+ httpDataParams.httpRetriesTimeout);
						retry = true;
					}
				}
				return retry;
			}
		});

		// If the params already carry a cookie store, the client uses it. Otherwise the client's
		// own store is saved into the params, so the next request made with the same params sends
		// the cookies received now.
		if (httpDataParams.cookieStore != null) {
			((DefaultHttpClient) httpClient).setCookieStore(httpDataParams.cookieStore);
		} else {
			httpDataParams.cookieStore = ((DefaultHttpClient) httpClient).getCookieStore();
		}

		return httpClient;
	}

	private HttpRequest initHttpRequest() {
		HttpRequest request = null;
		if (httpClient != null) {
			// The method is matched case-sensitively. Any other string, such as "get" or "PATCH",
			// leaves request null.
			if (httpDataParams.httpMethod.equals("POST")) {
				request = new HttpPost(httpDataParams.httpSource);
			} else if (httpDataParams.httpMethod.equals("GET")) {
				request = new HttpGet(httpDataParams.httpSource);
			} else if (httpDataParams.httpMethod.equals("PUT")) {
				request = new HttpPut(httpDataParams.httpSource);
			} else if (httpDataParams.httpMethod.equals("DELETE")) {
				request = new HttpDelete(httpDataParams.httpSource);
			}

			// The encoding becomes the charset of the Content-Type header.
			String encoding = StringUtils.encodingToString(httpDataParams.httpEncoding);

			if (httpDataParams.httpAccept != null && !httpDataParams.httpAccept.isEmpty()) {
				// All Accept media types are joined with commas into a single header value.
				HttpClientUtils.addAcceptHeader(request, StringUtils.join(httpDataParams.httpAccept, ","));
			}

			if (httpDataParams.httpContentType != null) {
				HttpClientUtils.addContentTypeHeader(request, httpDataParams.httpContentType.toString(), encoding);
			}

			// The Authorization header is added when either the user or the password has a value.
			// DefaultHttpDataParams sets both to empty strings.
			if (Utils.hasValue(httpDataParams.httpAuthUser) || Utils.hasValue(httpDataParams.httpAuthPass)) {
				HttpClientUtils.addAuthorizationHeader(request, httpDataParams.httpAuthUser, httpDataParams.httpAuthPass);
			}

			HttpEntity entity = initHttpEntity(request);
			// This cast holds because initHttpEntity returns a body only for requests of this
			// type.
			if (entity != null) {
				((HttpEntityEnclosingRequestBase) request).setEntity(new ProgressHttpEntityWrapper(entity,
						new ProgressHttpEntityWrapper.ProgressCallback() {

							@Override
							public void onProgress(float progress) {
								if (uploadProgressCallback != null) {
									uploadProgressCallback.onProgress(progress);
								}
							}
						}));
			}
		}
		return request;
	}

	private HttpEntity initHttpEntity(HttpRequest httpRequest) {
		HttpEntity httpEntity = null;
		// In Apache HttpClient, HttpPost and HttpPut extend HttpEntityEnclosingRequestBase but
		// HttpGet and HttpDelete do not, so GET and DELETE never get a body here.
		if ((httpRequest != null) && (httpRequest instanceof HttpEntityEnclosingRequestBase)) {
			// Only one body kind is used, in this order: JSON, then form fields, then multipart.
			// If both JSON and form params are set, only the JSON is sent.
			if (httpDataParams.jsonParams != null) {
				httpEntity = initStringEntity();
			} else if (httpDataParams.httpParams != null && !httpDataParams.httpParams.isEmpty()) {
				httpEntity = initUrlEncodedFormEntity();
			} else if (httpDataParams.bodyParams != null && !httpDataParams.bodyParams.isEmpty()) {
				httpEntity = initMultipartEntity();
			}
		}
		return httpEntity;
	}

	private HttpEntity initMultipartEntity() {
		MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
		entityBuilder.setMode(HttpMultipartMode.STRICT);

		// Parts are added in the map's iteration order, so their order in the body depends on the
		// Map implementation passed to setParams.
		for (Map.Entry<String, ContentBody> entry : httpDataParams.bodyParams.entrySet()) {
			entityBuilder.addPart(entry.getKey(), entry.getValue());
		}

		return entityBuilder.build();
	}

	private StringEntity initStringEntity() {
		StringEntity stringEntity = null;

		String encoding = StringUtils.encodingToString(httpDataParams.httpEncoding);
		try {
			// toString of a JSONObject or JSONArray gives compact JSON text. On an unsupported
			// charset null is returned and the request is sent with no body.
			stringEntity = new StringEntity(httpDataParams.jsonParams.toString(), encoding);
		} catch (UnsupportedCharsetException e) {
			LOG.error(e.getMessage(), e);
		}
		return stringEntity;
	}

	private UrlEncodedFormEntity initUrlEncodedFormEntity() {
		UrlEncodedFormEntity formEntity = null;
		String encoding = StringUtils.encodingToString(httpDataParams.httpEncoding);

		try {
			// The pairs are copied into a NameValuePair list sized to the source list.
			List<NameValuePair> params = new ArrayList<NameValuePair>(httpDataParams.httpParams.size());
			for (BasicNameValuePair bnvp : httpDataParams.httpParams) {
				params.add(bnvp);
			}
			formEntity = new UrlEncodedFormEntity(params, encoding);
		} catch (UnsupportedEncodingException e) {
			LOG.error(e.getMessage(), e);
		}
		return formEntity;
	}

	private HttpResponse initHttpResponse() throws IOException {
		HttpResponse response = null;
		// Protocol errors are only logged, and null is returned; I/O errors (timeouts, refused
		// connections) go to the caller, which reports them. statusLine keeps any earlier value
		// when this fails.
		if ((httpClient != null) && (httpRequest != null) && (httpRequest instanceof HttpUriRequest)) {
			try {
				response = httpClient.execute((HttpUriRequest) httpRequest);
			} catch (ClientProtocolException e) {
				LOG.error(e.getMessage());
			}

			if (response != null) {
				statusLine = response.getStatusLine();
			}
		}
		return response;
	}

	public HttpClient getHttpClient() {
		return httpClient;
	}

	public void setHttpClient(HttpClient httpClient) {
		this.httpClient = httpClient;
	}

	public HttpRequest getHttpRequest() {
		return httpRequest;
	}

	public void setHttpRequest(HttpRequest httpRequest) {
		this.httpRequest = httpRequest;
	}

	public HttpResponse getHttpResponse() {
		return httpResponse;
	}

	public void setHttpResponse(HttpResponse httpResponse) {
		this.httpResponse = httpResponse;
	}

	public HttpDataParams getHttpDataParams() {
		return httpDataParams;
	}

	public void setHttpDataParams(HttpDataParams httpDataParams) {
		this.httpDataParams = httpDataParams;
	}

	public StatusLine getStatusLine() {
		return statusLine;
	}

	public void setStatusLine(StatusLine statusLine) {
		this.statusLine = statusLine;
	}

	public void setUploadProgressCallback(ProgressHttpEntityWrapper.ProgressCallback uploadProgressCallback) {
		this.uploadProgressCallback = uploadProgressCallback;
	}

	public static class DefaultHttpDataParams extends HttpDataParams {

		/**
		 * Timeouts are in milliseconds: 10000 for socket reads and 4000 for connecting. The retry
		 * limit of 3 means up to three attempts, and the stream buffer is 4096 bytes.
		 */
		public static final int DEFAULT_SOCKET_TIMEOUT = 10 * 1000;
		public static final int DEFAULT_CONNECTION_TIMEOUT = 1000 * 4;
		public static final int DEFAULT_RETRIES_TIMEOUT = 3;
		public static final int IO_BUFFER_SIZE = 4 * 1024;

		public DefaultHttpDataParams() {
			this(null);
		}

		/**
		 * The defaults are GET over HTTP/1.1 with UTF-8, no Content-Type and empty credentials.
		 * With the no-argument constructor, httpSource stays null and must be set before
		 * openStream.
		 */
		public DefaultHttpDataParams(String source) {
			httpSource = source;
			httpEncoding = Xml.Encoding.UTF_8;
			httpMethod = "GET";
			httpVersion = HttpVersion.HTTP_1_1;
			httpContentType = null;
			cookieStore = null;
			httpAuthUser = "";
			httpAuthPass = "";
			httpSocketTimeout = DEFAULT_SOCKET_TIMEOUT;
			httpConnectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
			httpRetriesTimeout = DEFAULT_RETRIES_TIMEOUT;
			httpBufferSize = IO_BUFFER_SIZE;
		}

	}

	/**
	 * Request settings used by HttpClientHelper. The body and Accept fields can only be set
	 * through setAccept and the setParams overloads. openStream writes httpContentLength, and a
	 * cookieStore if none was set, back into this object.
	 */
	public static class HttpDataParams {

		/**
		 * Set from the response entity by openStream, not by the caller.
		 */
		public long httpContentLength;
		public Xml.Encoding httpEncoding;
		public HttpVersion httpVersion;
		public MediaType httpContentType;
		public CookieStore cookieStore;

		private List<MediaType> httpAccept;
		private Object jsonParams;

		public String httpSource;
		public String httpMethod;
		public String httpAuthUser;

		public String httpAuthPass;
		public int httpSocketTimeout;
		public int httpConnectionTimeout;

		public int httpBufferSize;
		public int httpRetriesTimeout;

		/**
		 * Used as a form body only when jsonParams is null.
		 */
		private List<BasicNameValuePair> httpParams;
		/**
		 * Used as a multipart body only when no JSON and no non-empty form params are set.
		 */
		private Map<String, ContentBody> bodyParams;

		public void setAccept(List<MediaType> accept) {
			httpAccept = accept;
		}

		public void setParams(Map<String, ContentBody> bodyParams) {
			this.bodyParams = bodyParams;
		}

		public void setParams(List<BasicNameValuePair> httpParams) {
			this.httpParams = httpParams;
		}

		/**
		 * Both JSON overloads share jsonParams, so the last call wins. Any JSON set here takes
		 * precedence over the other setParams forms.
		 */
		public void setParams(JSONObject json) {
			this.jsonParams = json;
		}

		public void setParams(JSONArray json) {
			this.jsonParams = json;
		}

	}

}
