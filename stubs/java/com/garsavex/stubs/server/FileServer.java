package com.garsavex.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stands in for the guide API and media server, which cannot be had: serves the files of a folder
 * (stubs/server-files: map packages under maps/, photos under media/) over HTTP on 127.0.0.1, a path naming a file
 * below the folder; anything else answers 404. Runs on the JVM (tests and the start), not on a device.
 */
public class FileServer implements HttpHandler {

	private final File mFolder;
	private final HttpServer mServer;

	private FileServer(File folder, int port) throws IOException {
		mFolder = folder.getCanonicalFile();
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this);
		mServer.start();
	}

	/** Starts serving the folder at the port; port 0 takes a free one. */
	public static FileServer start(File folder, int port) throws IOException {
		return new FileServer(folder, port);
	}

	/** The server's address, e.g. http://127.0.0.1:8090. */
	public String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		File file = new File(mFolder, exchange.getRequestURI().getPath()).getCanonicalFile();
		boolean found = "GET".equals(exchange.getRequestMethod()) && file.isFile()
			&& file.getPath().startsWith(mFolder.getPath() + File.separator);
		byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
		exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
