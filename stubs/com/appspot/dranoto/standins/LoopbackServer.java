/*
 * Base of the stand-in web services: a loopback HTTP server on 127.0.0.1, on a free port, that
 * answers its paths with the JSON of reply() (no body for a null one).
 */
package com.appspot.dranoto.standins;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

abstract class LoopbackServer {
	/** An HTTP status and the object sent as JSON. */
	static final class Reply {
		final int status;
		final Object body;

		Reply(int status, Object body) {
			this.status = status;
			this.body = body;
		}
	}

	private final String[] mPaths;
	private HttpServer mServer;

	LoopbackServer(String... paths) {
		mPaths = paths;
	}

	abstract Reply reply(HttpExchange exchange) throws IOException;

	public void start() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		HttpHandler handler = new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Reply reply = reply(exchange);
				OutputStream out = exchange.getResponseBody();
				if (reply.body == null) {
					exchange.sendResponseHeaders(reply.status, -1);
				} else {
					byte[] body = new Gson().toJson(reply.body).getBytes("UTF-8");
					exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
					exchange.sendResponseHeaders(reply.status, body.length);
					out.write(body);
				}
				out.close();
			}
		};
		for (String path : mPaths) mServer.createContext(path, handler);
		mServer.start();
	}

	/** The server's address followed by its first path. */
	public String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + mPaths[0];
	}

	public void stop() {
		mServer.stop(0);
	}

	/** The decoded name=value pairs of a query or form body. */
	static Map<String, String> params(String encoded) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		for (String param : encoded.split("&")) {
			int eq = param.indexOf('=');
			if (eq > 0) params.put(URLDecoder.decode(param.substring(0, eq), "UTF-8"), URLDecoder.decode(param.substring(eq + 1), "UTF-8"));
		}
		return params;
	}
}
