/*
 * Runs a JDK HttpServer on a loopback port the system picks and answers every path with the reply
 * indexed by how many requests came before, capped at the last reply. Each handler records the raw
 * query under the list's lock before it may block on the gate. A test can therefore see that a
 * request arrived while its answer is still held back. route replaces the JVM-wide default
 * ProxySelector, and close restores the one saved at construction, so close must run or later
 * tests keep being proxied here.
 */
package com.jaltero.yq;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A loopback HTTP server for what the stub server cannot give: error codes, failed requests and
 * pending pushes on a reused server. Answers the requests in turn with the given replies (a bare
 * status such as "500" is sent as that status; the last reply repeats) and keeps their queries.
 */
class LocalServer implements AutoCloseable {
	/**
	 * Raw queries in arrival order, null for a request without one; synchronized because handlers
	 * run on pool threads.
	 */
	final List<String> queries = Collections.synchronizedList(new ArrayList<String>());
	/** While set, requests wait for it before they are answered. */
	volatile CountDownLatch gate;
	private final HttpServer server;
	private final ExecutorService threads = Executors.newCachedThreadPool();
	/**
	 * Saved at construction so close can put it back and route's selector can fall back to it.
	 */
	private final ProxySelector proxySelector = ProxySelector.getDefault();

	LocalServer(String... replies) throws IOException {
		// Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setExecutor(threads);
		server.createContext("/", exchange -> {
			int i;
			synchronized (queries) {
				// Choosing the index and adding the query under one lock keeps two concurrent
				// requests from taking the same reply; with replies A and B, the third request
				// gets B again.
				i = Math.min(queries.size(), replies.length - 1);
				queries.add(exchange.getRequestURI().getRawQuery());
			}
			try {
				// The wait is bounded at 20 seconds, so a test that never counts down still gets
				// its answer.
				if (gate != null)
					gate.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// Only exactly three digits count as a status, so a code such as 0000 inside an XML
			// reply is sent as a body.
			boolean status = replies[i].matches("\\d{3}");
			byte[] body = status ? new byte[0] : replies[i].getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells the exchange that no body follows.
			exchange.sendResponseHeaders(status ? Integer.parseInt(replies[i]) : 200, body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
	}

	/** Sends the app's requests whose path starts with the prefix here, as an HTTP proxy would. */
	void route(String prefix) {
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// Only paths under the prefix are sent here as through an HTTP proxy; every other
				// URI keeps the selector that was in place before.
				return uri.getPath().startsWith(prefix) ? List.of(new Proxy(Proxy.Type.HTTP, server.getAddress())) : proxySelector.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
	}

	@Override
	public void close() {
		// Restoring the selector first means no request is proxied to a server that is stopping.
		ProxySelector.setDefault(proxySelector);
		server.stop(0);
		threads.shutdown();
	}
}
