/*
 * Runs HttpDataLoader against a LocalServer on loopback, loading through LoaderManager with
 * LocalServer.load and reading back the request the server received. The tests cover request
 * bodies and headers for each method, cookies carried in shared params, error codes for HTTP
 * status, no network, timeout and refused connections, the data cache on disk, and saving a
 * response to a file with progress. ProgressActivity hosts the loads and records the progress they
 * report.
 */
package com.quavilio.commons.loader;

import static com.quavilio.commons.LocalServer.load;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentActivity;

import com.quavilio.commons.HttpRobolectricRunner;
import com.quavilio.commons.LocalServer;
import com.quavilio.commons.MainLooper;
import com.quavilio.commons.http.HttpClientHelper.HttpDataParams;
import com.quavilio.commons.parser.FileParser;
import com.quavilio.commons.parser.JsonParser;
import com.quavilio.commons.util.MediaType;
import com.quavilio.commons.util.StreamUtils;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(HttpRobolectricRunner.class)
public class HttpDataLoaderTest {

	private final LocalServer server;
	private ProgressActivity activity;

	public static class ProgressActivity extends FragmentActivity implements HttpDataLoader.ProgressLoaderUpdate {
		/**
		 * Progress values reported during loads; the tests check that the last one is 100.
		 */
		final List<Float> progress = new ArrayList<>();

		public void onProgressLoaderUpdate(float p) {
			progress.add(p);
		}
	}

	public HttpDataLoaderTest() throws Exception {
		// A new server per test instance; tearDown stops it.
		server = new LocalServer();
	}

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(ProgressActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private HttpDataLoader<String> loader(String source) {
		// The parser reads the whole stream as text in the encoding the loader passes in.
		return new HttpDataLoader<String>(activity).setSource(source, (l, in, enc, length) -> StreamUtils.readInputStream(in, enc));
	}

	private HttpDataLoader<String> cached(boolean expired) {
		HttpDataLoader<String> loader = loader(server.url());
		// Max age 0 with an expiry callback that answers the given flag, so in these tests the
		// flag decides whether a cached copy counts as stale.
		loader.setCacheEnabled(true, 0, (l, data, expires) -> expired);
		return loader;
	}

	@Test
	public void loadsJsonOverGet() throws Exception {
		JSONObject json = load(activity, new HttpDataLoader<JSONObject>(activity).setSource(server.url(), new JsonParser()));
		assertEquals(1, json.getInt("a"));
		assertEquals("GET", server.method);
	}

	@Test
	public void sendsBodiesHeadersAndCookies() throws Exception {
		HttpDataLoader<String> loader = loader(server.url());
		HttpDataParams params = loader.getHttpDataParams();
		params.httpMethod = "POST";
		params.setParams(Arrays.asList(new BasicNameValuePair("a", "1"), new BasicNameValuePair("b", "é")));
		params.setAccept(Arrays.asList(new MediaType("application/json"), new MediaType("text/xml")));
		params.httpAuthUser = "u";
		params.httpAuthPass = "p";
		load(activity, loader);
		// Form pairs are URL-encoded as UTF-8, so é becomes its two bytes %C3%A9.
		assertEquals("POST a=1&b=%C3%A9", server.method + " " + server.request);
		assertEquals("application/x-www-form-urlencoded; charset=UTF-8", server.headers.getFirst("Content-Type"));
		assertEquals("application/json,text/xml", server.headers.getFirst("Accept"));
		assertEquals("Basic dTpw", server.headers.getFirst("Authorization"));
		assertEquals(100f, activity.progress.get(activity.progress.size() - 1), 0);
		// The first request carries no cookie; the server's Set-Cookie answer is what the next
		// load sends.
		assertNull(server.headers.getFirst("Cookie"));

		// JSON goes before form pairs; the cookie of the last answer is kept in the params
		params.httpMethod = "PUT";
		params.setParams(new JSONObject("{\"k\":2}"));
		params.httpContentType = new MediaType("application/json");
		// A new loader with no source of its own but the same params reaches the server and sends
		// the s=1 cookie.
		load(activity, loader(null).setHttpDataParams(params));
		assertEquals("PUT {\"k\":2}", server.method + " " + server.request);
		assertEquals("application/json; charset=UTF-8", server.headers.getFirst("Content-Type"));
		assertEquals("s=1", server.headers.getFirst("Cookie"));

		loader = loader(server.url());
		loader.getHttpDataParams().httpMethod = "POST";
		// A map of ContentBody values is sent as multipart form data with one named part.
		loader.getHttpDataParams().setParams(Collections.<String, ContentBody>singletonMap("f",
				new StringBody("x", ContentType.TEXT_PLAIN)));
		load(activity, loader);
		assertTrue(server.headers.getFirst("Content-Type").startsWith("multipart/form-data; boundary="));
		assertTrue(server.request.contains("name=\"f\"") && server.request.contains("\r\n\r\nx\r\n"));

		loader = loader(server.url());
		loader.getHttpDataParams().httpMethod = "DELETE";
		load(activity, loader);
		// DELETE goes out with an empty body.
		assertEquals("DELETE ", server.method + " " + server.request);
	}

	@Test
	public void reportsStatusAndNoNetworkButReadsAssetsOffline() throws Exception {
		server.status = 404;
		HttpDataLoader<String> loader = loader(server.url());
		// A 404 still hands the body to the parser, and the error message records the status.
		assertEquals("{\"a\":1}", load(activity, loader));
		assertEquals("404 - 404 - Not Found", loader.getErrorMessage().getCode() + " - " + loader.getErrorMessage().getMessage());

		// With no active network the loader fails with CONNECTION without making a request, so
		// hits stays at 1, yet an asset URL still loads.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		loader = loader(server.url());
		assertNull(load(activity, loader));
		assertEquals(DataLoader.ErrorMessage.CONNECTION, loader.getErrorMessage().getCode());
		assertEquals(1, server.hits);
		assertEquals("k=v", load(activity, loader("file:///android_asset/a.txt")));
	}

	@Test
	public void reportsTimeoutAndRefusedConnection() throws Exception {
		// This socket listens but never accepts, so the connection sits in its backlog unanswered
		// and the 200 ms socket timeout gives TIMEOUT.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			HttpDataLoader<String> loader = loader("http://127.0.0.1:" + silent.getLocalPort() + "/");
			loader.getHttpDataParams().httpSocketTimeout = 200;
			assertNull(load(activity, loader));
			assertEquals(DataLoader.ErrorMessage.TIMEOUT, loader.getErrorMessage().getCode());
		}
		// Once the server is stopped the port refuses connections, reported as ERROR.
		server.stop();
		HttpDataLoader<String> loader = loader(server.url());
		assertNull(load(activity, loader));
		assertEquals(DataLoader.ErrorMessage.ERROR, loader.getErrorMessage().getCode());
	}

	@Test
	public void shutdownQueuedAtResetLeavesTheNextLoadsClient() throws Exception {
		final List<Runnable> queued = new ArrayList<>();
		// AsyncTasks go into this list rather than executing, so anything queued, such as the
		// shutdown at reset, waits until the test runs it.
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		HttpDataLoader<String> loader = loader(server.url());
		final List<String> results = new ArrayList<>();
		loader.registerListener(0, (l, data) -> results.add(data));
		loader.startLoading();
		MainLooper.idleUntil(() -> results.size() == 1);
		loader.reset();

		// The shutdowns queued so far run while the next load waits for its answer
		server.onRequest = () -> new ArrayList<>(queued).forEach(Runnable::run);
		loader.startLoading();
		MainLooper.idleUntil(() -> results.size() == 2);
		assertEquals("{\"a\":1}", results.get(1));
	}

	@Test
	public void cacheHitKeptOrRefusedByExpiry() throws Exception {
		server.body = "v1".getBytes();
		// Trace: v1 is fetched (hit 1); with v2 on the server an unexpired cache still gives v1;
		// an expired one fetches v2 (hit 2); a loader with caching on at default settings fetches
		// v3 (hit 3).
		assertEquals("v1", load(activity, cached(false)));
		server.body = "v2".getBytes();
		assertEquals("v1", load(activity, cached(false)));
		assertEquals(1, server.hits);
		assertEquals("v2", load(activity, cached(true)));
		server.body = "v3".getBytes();
		HttpDataLoader<String> loader = loader(server.url());
		loader.setCacheEnabled(true);
		assertEquals("v3", load(activity, loader));
		assertEquals(3, server.hits);
	}

	@Test
	public void diskCacheOutlivesTheActivityUntilCleared() throws Exception {
		server.body = "v1".getBytes();
		load(activity, cached(false));
		server.body = "v2".getBytes();
		// A new activity still finds the v1 copy on disk without another request.
		activity = Robolectric.buildActivity(ProgressActivity.class).setup().get();
		HttpDataLoader<String> loader = cached(false);
		assertEquals("v1", load(activity, loader));
		assertEquals(1, server.hits);

		loader.clearCache();
		File dir = new File(activity.getCacheDir(), DataCacheLoader.DATA_CACHE_DIR);
		// clearCache empties the directory in the background, so the test waits for it before
		// loading v2.
		MainLooper.idleUntil(() -> dir.list().length == 0);
		assertEquals("v2", load(activity, cached(false)));
	}

	@Test
	public void fileParserSavesTheStreamReportingProgress() throws Exception {
		// 10000 zero bytes, which FileParser writes to f.bin in the cache directory.
		server.body = new byte[10000];
		HttpDataLoader<File> loader = new HttpDataLoader<File>(activity).setSource(server.url(), new FileParser("f.bin"));
		File file = load(activity, loader);
		assertEquals(new File(activity.getCacheDir(), "f.bin"), file);
		assertArrayEquals(server.body, Files.readAllBytes(file.toPath()));
		assertEquals(100f, activity.progress.get(activity.progress.size() - 1), 0);
	}

}
