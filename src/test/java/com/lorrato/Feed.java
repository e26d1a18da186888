/*
 * Builds the home feed JSON and writes it, with two PNG images copied from test resources, under a
 * temporary root that FeedServer then serves. serve puts index.json in the barcelonafm folder and
 * the images in img, so both paths exist before the server starts. Schedule times are offsets from
 * the given moment, so a feed built at the current time has its middle program on air.
 */
package com.lorrato;

import com.lorrato.stub.FeedServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The home feed the tests serve through the stand-in FeedServer: two featured items with images,
 * two recents, and a schedule around the current time.
 */
public class Feed {

	public static final String RECENT_STREAM = "http://radio.example/audio/recent1.mp3";

	private static final long HOUR = 60 * 60 * 1000L;

	/**
	 * Writes the feed, or the given body in its place, into the folder and serves it.
	 */
	public static FeedServer serve(File root, String body) throws IOException {
		File feed = new File(root, "barcelonafm");
		new File(root, "img").mkdirs();
		feed.mkdirs();
		// A null body writes the normal feed built around the current time; any other body is
		// written as is in its place.
		Files.write(new File(feed, "index.json").toPath(), ((body != null) ? body : json(new Date()))
				.getBytes(StandardCharsets.UTF_8));
		for (String image : new String[] { "1.png", "2.png" }) {
			try (InputStream in = Feed.class.getResourceAsStream("/feed/img/" + image)) {
				Files.copy(in, new File(root, "img/" + image).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return new FeedServer(root);
	}

	public static String json(Date now) {
		return "{\"recents\":["
				+ "{\"id\":1,\"title\":\"Morning show\",\"stream\":\"" + RECENT_STREAM + "\",\"date\":\"2026-12-01 08:00:00\"},"
				+ "{\"id\":2,\"title\":\"Evening news\",\"stream\":\"http://radio.example/audio/recent2.mp3\",\"date\":\"2026-11-30 20:00:00\"}],"
				+ "\"destacats\":["
				+ "{\"title\":\"One\",\"enlace\":\"http://radio.example/one\",\"imagen\":\"http://radio.example/img/1.png\"},"
				+ "{\"title\":\"Two\",\"enlace\":\"http://radio.example/two\",\"imagen\":\"http://radio.example/img/2.png\"}],"
				+ "\"programacio\":{"
				+ program("later", "Night music", now, 1, 2) + ","
				+ program("now", "Afternoon magazine", now, -1, 1) + ","
				+ program("before", "Lunch talk", now, -2, -1) + "}}";
	}

	/**
	 * Writes one schedule entry from now shifted by whole hours, formatted to the second in the
	 * default time zone; for now at 15:00, -1 and 1 give 14:00:00 and 16:00:00.
	 */
	private static String program(String key, String name, Date now, int startHours, int endHours) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		return "\"" + key + "\":{\"nom\":\"" + name + "\",\"data\":\""
				+ format.format(new Date(now.getTime() + startHours * HOUR)) + "\",\"fi\":\""
				+ format.format(new Date(now.getTime() + endHours * HOUR)) + "\"}";
	}

}
