package com.lorrato.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;

/**
 * Stand-in for the home feed server (radio.example), which can't be had here: it serves the files
 * of the folder it is given, the feed JSON and the images it names. A request for a folder gets
 * the folder's index.json; the query is not read. The run points radio.example at this machine
 * with a hosts file (stubs/hosts, -Djdk.net.hosts.file), so the app's URLs stay as they are.
 */
public class FeedServer implements HttpHandler {

	private final File root;

	private final HttpServer server;

	/**
	 * Serves the folder on this machine's loopback address and port 80, the feed URL's port.
	 */
	public FeedServer(File root) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		File file = new File(root, exchange.getRequestURI().getPath());
		if (file.isDirectory()) {
			file = new File(file, "index.json");
		}

		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			String type = URLConnection.guessContentTypeFromName(file.getName());
			exchange.getResponseHeaders().set("Content-Type", (type != null) ? type : "application/json");
			exchange.sendResponseHeaders(200, file.length());
			OutputStream body = exchange.getResponseBody();
			Files.copy(file.toPath(), body);
			body.close();
		}
		exchange.close();
	}

}
