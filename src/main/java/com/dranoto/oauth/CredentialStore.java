package com.dranoto.oauth;

import com.google.api.client.auth.oauth2.draft10.AccessTokenResponse;

/**
 * Defines a way to store and retrieve the {@link AccessTokenResponse}
 *
 */
public interface CredentialStore {
    /**
     * Persists the whole token response so read can return it later.
     */
    public void write(AccessTokenResponse tokenResponse);
    public AccessTokenResponse read();
    /**
     * Removes stored tokens so the next check sees no credentials.
     */
    public void clearCredentials();
}
