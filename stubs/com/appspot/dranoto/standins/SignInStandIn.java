/*
 * Stand-in for the OAuth 2.0 token endpoint of Google's sign-in (o/oauth2/token): a loopback HTTP
 * server that answers an authorization-code grant with a new access token, refresh token and
 * expiry. It contacts no one; FusionTablesStandIn asks it which access
 * tokens it issued.
 */
package com.appspot.dranoto.standins;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class SignInStandIn extends LoopbackServer {
	private static final String PATH = "/o/oauth2/token";
	private final Set<String> mTokens = Collections.synchronizedSet(new HashSet<String>());

	public SignInStandIn() {
		super(PATH);
	}

	Reply reply(HttpExchange exchange) throws IOException {
		Map<String, Object> answer = new HashMap<String, Object>();
		return new Reply(grant(exchange, answer), answer);
	}

	/** Whether this endpoint handed out the access token. */
	public boolean isIssued(String accessToken) {
		return mTokens.contains(accessToken);
	}

	private int grant(HttpExchange exchange, Map<String, Object> answer) throws IOException {
		Map<String, String> form = params(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
		String code = form.get("code");
		if (!"authorization_code".equals(form.get("grant_type"))) {
			answer.put("error", "unsupported_grant_type");
			return 400;
		}
		if (code == null || code.isEmpty()) {
			answer.put("error", "invalid_request");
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
