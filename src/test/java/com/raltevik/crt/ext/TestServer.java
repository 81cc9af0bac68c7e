package com.raltevik.crt.ext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A local HTTP server standing for the servers that can't be had here. It answers each path with
 * what the test set for it (404 otherwise), to direct requests and, as a proxy, to requests for
 * the fixed hosts that the code names.
 */
public final class TestServer implements AutoCloseable {
	private final HttpServer server;
	/**
	 * Path to {status code, body}; a later serve or respond on the same path replaces the earlier
	 * answer.
	 */
	private final Map<String, Object[]> answers = new ConcurrentHashMap<String, Object[]>();
	/**
	 * Handler threads add to this while a test reads it, hence copy-on-write.
	 */
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	private volatile String heldPath;
	private volatile String slowPath;
	private volatile int slowTail;
	/**
	 * One-shot: once released, every held request goes straight through, and it cannot be closed
	 * again.
	 */
	private final java.util.concurrent.CountDownLatch gate = new java.util.concurrent.CountDownLatch(1);

	public TestServer() throws IOException {
		// Port 0 takes any free port; backlog 0 leaves the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	/** host:port */
	public String address() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	public String url(String path) {
		return "http://" + address() + path;
	}

	public TestServer serve(String path, byte[] body) {
		answers.put(path, new Object[] { 200, body });
		return this;
	}

	public TestServer serve(String path, String body) {
		return serve(path, body.getBytes(StandardCharsets.UTF_8));
	}

	public TestServer respond(String path, int code) {
		answers.put(path, new Object[] { code, new byte[0] });
		return this;
	}

	/** Answers a GET of path only once release() is called, as a slow server would. */
	public TestServer hold(String path) {
		heldPath = path;
		return this;
	}

	/** Sends the last tail bytes of path's answer half a second after the rest, as a slow network would. */
	public TestServer slowTail(String path, int tail) {
		slowPath = path;
		slowTail = tail;
		return this;
	}

	public void release() {
		gate.countDown();
	}

	/** Reaches this server for every fixed host, through the JVM's HTTP proxy settings. */
	public TestServer asProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
		return this;
	}

	private void answer(HttpExchange exchange) throws IOException {
		// HEAD requests are left out, so size probes never appear in the request lists the tests
		// compare.
		if (!exchange.getRequestMethod().equals("HEAD"))
			requests.add(exchange.getRequestURI().toString());
		// Matched on the path only, so "/price?gameId=..." gets the answer set for "/price".
		Object[] answer = answers.getOrDefault(exchange.getRequestURI().getPath(), new Object[] { 404, new byte[0] });
		byte[] body = (byte[]) answer[1];
		if (exchange.getRequestMethod().equals("HEAD")) {
			exchange.getResponseHeaders().set("Content-length", Integer.toString(body.length));
			// -1 sends no body, while Content-length still gives the full body's size.
			exchange.sendResponseHeaders((Integer) answer[0], -1);
			exchange.close();
			return;
		}
		if (exchange.getRequestURI().getPath().equals(heldPath)) {
			try {
				gate.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		// HttpServer reads -1 as no body, while 0 would mean chunked, so an empty body needs -1.
		exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
		int tail = exchange.getRequestURI().getPath().equals(slowPath) ? slowTail : 0;
		try (OutputStream out = exchange.getResponseBody()) {
			// With a 100-byte body and tail 60, 40 bytes go now and 60 after half a second; a tail
			// longer than the body would throw.
			out.write(body, 0, body.length - tail);
			out.flush();
			if (tail > 0) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			out.write(body, body.length - tail, tail);
		}
	}

	@Override
	public void close() {
		// Releases a handler blocked on the gate so stop does not wait on it.
		release();
		// Later tests connect directly instead of through this closed server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}
}
