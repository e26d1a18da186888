/*
 * Gives the loader and image tests a real HTTP endpoint on a free loopback port, whose answer they
 * set and whose last request they read through public fields. The fields are volatile because the
 * server's handler thread writes them while the test thread reads them. load runs a Loader through
 * the activity's LoaderManager and idles the main looper until the result arrives.
 */
package com.quavilio.commons;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * A loopback HTTP server that answers every path with status and body, sets cookie s=1, keeps
 * the last request and first runs onRequest when set; and load, which runs a loader to its first
 * result.
 */
public class LocalServer {

	public volatile int status = 200, hits;
	public volatile byte[] body = "{\"a\":1}".getBytes();
	public volatile String method, request;
	public volatile Headers headers;
	public volatile Runnable onRequest;
	private final HttpServer http;
	private static int ids;

	public LocalServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	private void handle(HttpExchange ex) throws IOException {
		// onRequest runs before the request is read or answered, so it can act while the client
		// waits.
		if (onRequest != null) {
			onRequest.run();
		}
		method = ex.getRequestMethod();
		headers = ex.getRequestHeaders();
		request = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
		hits++;
		ex.getResponseHeaders().add("Set-Cookie", "s=1");
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	public String url() {
		// The root context answers every path; /d is only the one handed out.
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/d";
	}

	public void stop() {
		http.stop(0);
	}

	@SuppressWarnings("unchecked")
	public static <T> T load(FragmentActivity activity, final Loader<T> loader) throws Exception {
		// out[1] marks completion apart from the data, so a null result still ends the wait.
		final Object[] out = { null, null };
		// ++ids gives each call a fresh loader id; initLoader with an id already in use would keep
		// the earlier loader.
		activity.getSupportLoaderManager().initLoader(++ids, null, new LoaderManager.LoaderCallbacks<T>() {
			public Loader<T> onCreateLoader(int id, Bundle args) {
				return loader;
			}

			public void onLoadFinished(Loader<T> l, T data) {
				out[0] = data;
				out[1] = true;
			}

			public void onLoaderReset(Loader<T> l) {
			}
		});
		MainLooper.idleUntil(() -> out[1] != null);
		return (T) out[0];
	}

}
