/*
 * The handler runs on the server's thread, so beats and lastBody are volatile for the test thread
 * reading them.
 */
package com.dh.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Scanner;

/**
 * Stand-in for the anti-addiction heartbeat server: HTTP on 127.0.0.1, on the port given or a
 * free one (0). It counts the beats it gets, keeps the last body, and answers {"code":0} until
 * the number of beats it was started with is used, then a code 1 reply that ends the session.
 */
public class HeartbeatServerStub {

	private final HttpServer server;
	public volatile int beats;
	public volatile String lastBody;

	public HeartbeatServerStub(int port, final int allowedBeats) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			Scanner in = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
			lastBody = in.hasNext() ? in.next() : "";
			String reply = ++beats <= allowedBeats ? "{\"code\":0}"
					: "{\"code\":1,\"msg\":\"The play time for today is used up.\"}";
			byte[] bytes = reply.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/heartbeat";
	}

	public void stop() {
		server.stop(0);
	}
}
