/*
 * Stand-in for the OAuth 2.0 token endpoint of Google's sign-in (o/oauth2/token): a loopback HTTP
 * server that answers an authorization-code grant with a new access token, refresh token and
 * expiry. Each code is good once. It contacts no one; FusionTablesStandIn asks it which access
 * tokens it issued.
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
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class SignInStandIn {
	private static final String PATH = "/o/oauth2/token";
	private final Set<String> mTokens = Collections.synchronizedSet(new HashSet<String>());
	private final Set<String> mUsedCodes = Collections.synchronizedSet(new HashSet<String>());
	private HttpServer mServer;

	public void start() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext(PATH, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, Object> answer = new HashMap<String, Object>();
				int status = grant(exchange, answer);
				byte[] body = new Gson().toJson(answer).getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
				exchange.sendResponseHeaders(status, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		mServer.start();
	}

	/** The token endpoint's address. */
	public String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + PATH;
	}

	public void stop() {
		mServer.stop(0);
	}

	/** Whether this endpoint handed out the access token. */
	public boolean isIssued(String accessToken) {
		return mTokens.contains(accessToken);
	}

	private int grant(HttpExchange exchange, Map<String, Object> answer) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			answer.put("error", "invalid_request");
			return 405;
		}
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
		for (String param : body.split("&")) {
			int eq = param.indexOf('=');
			if (eq > 0) form.put(URLDecoder.decode(param.substring(0, eq), "UTF-8"),
					URLDecoder.decode(param.substring(eq + 1), "UTF-8"));
		}
		String code = form.get("code");
		if (!"authorization_code".equals(form.get("grant_type"))) {
			answer.put("error", "unsupported_grant_type");
			return 400;
		}
		if (form.get("client_id") == null || form.get("redirect_uri") == null || code == null || code.isEmpty()) {
			answer.put("error", "invalid_request");
			return 400;
		}
		if (!mUsedCodes.add(code)) {
			answer.put("error", "invalid_grant");
			return 400;
		}
		String accessToken = UUID.randomUUID().toString();
		mTokens.add(accessToken);
		answer.put("access_token", accessToken);
		answer.put("token_type", "Bearer");
		answer.put("expires_in", 3600);
		answer.put("refresh_token", UUID.randomUUID().toString());
		return 200;
	}
}
