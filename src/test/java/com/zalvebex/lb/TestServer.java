package com.zalvebex.lb;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zalvebex.lb.request.AppRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** A loopback HTTP server for tests: answers by path, records each request's path and query, and is the SDK's server. */
public class TestServer {
	private final HttpServer server;
	private final List<String> requests = new ArrayList<>();
	private final Map<String, Object[]> answers = new HashMap<>();

	public TestServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			synchronized (requests) {
				requests.add(exchange.getRequestURI().toString());
			}
			Object[] answer = answers.getOrDefault(path, new Object[] {200, ""});
			byte[] body = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.setProperty(AppRequest.SERVER_PROPERTY, base());
	}

	public String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public String url(String path) {
		return base() + path;
	}

	public void answer(String path, int status, String body) {
		answers.put(path, new Object[] {status, body});
	}

	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<>(requests);
		}
	}

	/** Waits, running the main looper, until a request whose path and query hold all the parts has come. */
	public String awaitRequest(String... parts) {
		String[] found = new String[1];
		waitUntil(() -> {
			for (String request : requests()) {
				boolean all = true;
				for (String part : parts) {
					all &= request.contains(part);
				}
				if (all) {
					found[0] = request;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	public void stop() {
		server.stop(0);
		System.clearProperty(AppRequest.SERVER_PROPERTY);
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void waitUntil(BooleanSupplier condition) {
		assertTrue("timed out", idleUntil(condition));
	}

	/** Runs the main looper until the condition holds; false when ten seconds pass first. */
	public static boolean idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		return true;
	}
}
