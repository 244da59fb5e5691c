/*
 * Persists one OAuth token response in shared preferences under keys suffixed with "_fusion" and
 * reads it back with empty or zero defaults.
 */
package com.dranoto.fusion;

import android.content.SharedPreferences;

import com.google.api.client.auth.oauth2.draft10.AccessTokenResponse;
import com.dranoto.oauth.CredentialStore;

public class FusionCredentialStore implements CredentialStore {

	private static final String ACCESS_TOKEN = "access_token_fusion";
	private static final String EXPIRES_IN = "expires_in_fusion";
	private static final String REFRESH_TOKEN = "refresh_token_fusion";
	private static final String SCOPE = "scope_fusion";
	private SharedPreferences prefs;

	public FusionCredentialStore(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	/**
	 * Builds a fresh response on each call and never returns null. Missing keys give "" for the
	 * strings and 0 for expiresIn, which is how FusionApi.existsFusionToken detects that no token
	 * is stored.
	 */
	public AccessTokenResponse read() {

		AccessTokenResponse response = new AccessTokenResponse();
		response.accessToken = prefs.getString(ACCESS_TOKEN, "");
		response.expiresIn = prefs.getLong(EXPIRES_IN, 0);
		response.refreshToken = prefs.getString(REFRESH_TOKEN, "");
		response.scope = prefs.getString(SCOPE, "");
		return response;
	}

	/**
	 * All four values go into one editor and are saved together by commit.
	 */
	public void write(AccessTokenResponse response) {

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(ACCESS_TOKEN, response.accessToken);
		editor.putLong(EXPIRES_IN, response.expiresIn);
		editor.putString(REFRESH_TOKEN, response.refreshToken);
		editor.putString(SCOPE, response.scope);
		editor.commit();

	}

	/**
	 * Removing the keys makes read fall back to its defaults, so the next token check reports no
	 * token.
	 */
	public void clearCredentials() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(ACCESS_TOKEN);
		editor.remove(EXPIRES_IN);
		editor.remove(REFRESH_TOKEN);
		editor.remove(SCOPE);
		editor.commit();
	}
}
