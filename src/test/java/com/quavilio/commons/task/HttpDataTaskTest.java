/*
 * Drives HttpDataTask against a LocalServer through JSON parsing, HTTP error and no-network
 * reports, cache reuse decided by an expiry callback, and a file download with progress and
 * cancellation. The run helper executes a task with a Calls recorder and pumps the main looper
 * until onPostExecute marks it done. JUnit builds a new instance for each test, so each test gets
 * its own server, stopped after the test, and hit counts start from zero.
 */
package com.quavilio.commons.task;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentActivity;

import com.quavilio.commons.HttpRobolectricRunner;
import com.quavilio.commons.LocalServer;
import com.quavilio.commons.MainLooper;
import com.quavilio.commons.parser.FileParser;
import com.quavilio.commons.parser.JsonParser;
import com.quavilio.commons.util.StreamUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(HttpRobolectricRunner.class)
public class HttpDataTaskTest {

	private final LocalServer server;
	private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

	public HttpDataTaskTest() throws Exception {
		server = new LocalServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Records the callbacks: "pre", each progress, then the data. */
	static class Calls<T> implements DataTask.AsyncTaskCallbacks<T> {
		final List<Object> log = new ArrayList<>();
		volatile boolean done;
		T data;

		public void onPreExecute() {
			log.add("pre");
		}

		public void onProgressUpdate(float progress) {
			log.add(progress);
		}

		public void onPostExecute(DataTask<T> task, T data) {
			this.data = data;
			done = true;
		}
	}

	private <T> Calls<T> run(HttpDataTask<T> task) throws Exception {
		Calls<T> calls = new Calls<>();
		task.setAsyncTaskCallbacks(calls).execute();
		// Checks that onPreExecute logged "pre" before execute returned, then waits for the
		// result.
		assertEquals("pre", calls.log.get(0));
		MainLooper.idleUntil(() -> calls.done);
		return calls;
	}

	private HttpDataTask<String> text(boolean expired) {
		HttpDataTask<String> task = new HttpDataTask<String>(activity).setSource(server.url(),
				(t, in, enc, length) -> StreamUtils.readInputStream(in, enc));
		// The expiry callback returns the given flag, so true makes the task refuse the cached
		// copy and fetch again.
		task.setCacheEnabled(true, 0, (t, data, expires) -> expired);
		return task;
	}

	@Test
	public void loadsJsonWithCallbacks() throws Exception {
		HttpDataTask<JSONObject> task = new HttpDataTask<JSONObject>(activity).setSource(server.url(), new JsonParser());
		assertEquals(1, run(task).data.getInt("a"));
		assertNull(task.getErrorMessage());
	}

	@Test
	public void reportsStatusAndNoNetwork() throws Exception {
		server.status = 500;
		server.body = "oops".getBytes();
		HttpDataTask<JSONObject> task = new HttpDataTask<JSONObject>(activity).setSource(server.url(), new JsonParser());
		assertNull(run(task).data);
		assertEquals("500 - Internal Server Error", task.getErrorMessage().getMessage());

		// Without an active network the task fails with code 1200 and sends no request, so the
		// server count stays at the 1 from the 500 reply.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		task = new HttpDataTask<JSONObject>(activity).setSource(server.url(), new JsonParser());
		assertNull(run(task).data);
		assertEquals(1200, task.getErrorMessage().getCode());
		assertEquals(1, server.hits);
	}

	@Test
	public void cacheHitKeptOrRefusedByExpiry() throws Exception {
		server.body = "v1".getBytes();
		assertEquals("v1", run(text(false)).data);
		// The first run fetched and cached v1; the unexpired second run gets v1 back with no
		// request even though the server now sends v2; the expired third run fetches v2.
		server.body = "v2".getBytes();
		assertEquals("v1", run(text(false)).data);
		assertEquals(1, server.hits);
		assertEquals("v2", run(text(true)).data);
		assertEquals(2, server.hits);
	}

	@Test
	public void fileParserReportsProgressAndCancelDropsTheResult() throws Exception {
		server.body = new byte[10000];
		HttpDataTask<File> task = new HttpDataTask<File>(activity).setSource(server.url(), new FileParser("f.bin"));
		Calls<File> calls = run(task);
		assertArrayEquals(server.body, Files.readAllBytes(calls.data.toPath()));
		// Progress ends at 100 once all 10000 bytes are written.
		assertEquals(100f, calls.log.get(calls.log.size() - 1));

		final File[] cancelled = { null };
		task = new HttpDataTask<File>(activity) {
			@Override
			protected void onCancelled(File file) {
				cancelled[0] = file;
			}
		}.setSource(server.url(), new FileParser("g.bin"));
		calls = new Calls<>();
		task.setAsyncTaskCallbacks(calls).execute();
		// Cancelling straight after execute hands the file to onCancelled instead of
		// onPostExecute, so only "pre" is logged.
		task.cancel();
		MainLooper.idleUntil(() -> cancelled[0] != null);
		assertFalse(calls.done);
		assertEquals(1, calls.log.size());
	}

}
