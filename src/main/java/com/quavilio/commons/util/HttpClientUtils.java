/*
 * Static helpers for Apache HttpClient. They add the https scheme to a client and add Accept,
 * Content-Type and Basic Authorization headers to a request. They also log a client, its cookies,
 * a request or a response at debug level.
 */
package com.quavilio.commons.util;

import android.util.Base64;

import java.nio.charset.Charset;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.AbstractHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientUtils {

	private static final Logger LOG = LoggerFactory.getLogger(HttpClientUtils.class);

	/**
	 * Registers the https scheme on the client's connection manager, so https sources run too.
	 */
	public static HttpClient setSSLClient(HttpClient httpClient) {
		// A scheme registered under a name already present takes its place, and the same client is
		// returned so the call can be chained.
		httpClient.getConnectionManager().getSchemeRegistry()
				.register(new Scheme("https", 443, SSLSocketFactory.getSocketFactory()));

		return httpClient;
	}

	public static void addAcceptHeader(HttpRequest request, String accept) {
		// addHeader appends, so calling this twice sends two headers of that name.
		request.addHeader("Accept", accept);
	}

	public static void addContentTypeHeader(HttpRequest request, String contentType, String encoding) {
		// For example, "application/json" and "UTF-8" give "application/json; charset=UTF-8".
		request.addHeader("Content-Type", contentType + "; charset=" + encoding);
	}

	/**
	 * Basic authentication.
	 */
	public static void addAuthorizationHeader(HttpRequest request, String user, String pass) {
		// NO_WRAP keeps the Base64 text on one line, since a line break would end the header
		// value.
		String credentials = Base64.encodeToString((user + ":" + pass).getBytes(Charset.forName("UTF-8")),
				Base64.NO_WRAP);
		request.addHeader("Authorization", "Basic " + credentials);
	}

	public static void drawHttpClientInfo(HttpClient httpClient) {
		LOG.debug("client: " + httpClient.getClass().getSimpleName() + " " + httpClient.getParams());
	}

	public static void drawCookies(HttpClient httpClient) {
		// Only AbstractHttpClient exposes a cookie store here, so any other client logs no
		// cookies.
		if (httpClient instanceof AbstractHttpClient) {
			for (Cookie cookie : ((AbstractHttpClient) httpClient).getCookieStore().getCookies()) {
				LOG.debug("cookie: " + cookie.getName() + "=" + cookie.getValue());
			}
		}
	}

	public static void drawHttpRequestInfo(HttpRequest request) {
		if (request != null) {
			LOG.debug("request: " + request.getRequestLine());
			drawHeaders(request.getAllHeaders());
		}
	}

	public static void drawHttpResponseInfo(HttpResponse response) {
		if (response != null) {
			LOG.debug("response: " + response.getStatusLine());
			drawHeaders(response.getAllHeaders());
		}
	}

	private static void drawHeaders(Header[] headers) {
		for (Header header : headers) {
			// Each header is indented under the request or response line it belongs to.
			LOG.debug("  " + header.getName() + ": " + header.getValue());
		}
	}

}
