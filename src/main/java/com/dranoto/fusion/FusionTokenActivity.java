/*
 * Runs the OAuth 2.0 sign-in for Fusion Tables inside a full-screen WebView and stores the token
 * it gets back. onCreate builds the authorization URL and loads it. The WebViewClient inspects
 * each finished page. Once the browser reaches the redirect URI, it either pulls out the
 * authorization code and exchanges it in a background task, or, on an error response, clears
 * stored credentials. The token is written through FusionCredentialStore into the default shared
 * preferences, which also supply the token endpoint. onResume closes the screen whenever FusionApi
 * reports an existing Fusion token.
 */
package com.dranoto.fusion;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.appspot.dranoto.GPSMap.MainMap;
import com.appspot.dranoto.GPSMap.R;
import com.google.api.client.auth.oauth2.draft10.AccessTokenResponse;
import com.google.api.client.googleapis.auth.oauth2.draft10.GoogleAccessTokenRequest;
import com.google.api.client.googleapis.auth.oauth2.draft10.GoogleAuthorizationRequestUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson.JacksonFactory;
import com.dranoto.oauth.CredentialStore;
import com.dranoto.oauth.OAuth2ClientCredentials;

import java.io.IOException;

public class FusionTokenActivity extends Activity {

	WebView webview;
	/**
	 * Logging tag and debug switch; DEBUG mirrors MainMap.DEBUG and gates only the start-up log
	 * line.
	 */
	final String TAG = getClass().getName();
	final boolean DEBUG = MainMap.DEBUG;
	String authorizationUrl = "";

	/**
	 * Default shared preferences, read for the token endpoint and handed to FusionCredentialStore
	 * to hold the token.
	 */
	private SharedPreferences prefs;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (DEBUG) Log.i(TAG, "Starting task to retrieve request token.");
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this);

		webview = new WebView(this);
		// Scripts are enabled for the sign-in pages loaded from the authorization URL.
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setVisibility(View.VISIBLE);
		setContentView(webview);

		authorizationUrl =
			new GoogleAuthorizationRequestUrl(OAuth2ClientCredentials.CLIENT_ID,
					OAuth2ClientCredentials.REDIRECT_URI,
					OAuth2ClientCredentials.SCOPE_FUSION).build();

      //Set a custom web view client
      webview.setWebViewClient(new WebViewClient() {
          @Override
          public void onPageStarted(WebView view, String url, Bitmap favicon) {
              System.out.println("onPageStarted : " + withoutQuery(url));
          }

          @Override
          public void onPageFinished(WebView view, String url) {
              // Only pages under the redirect URI are inspected; their query carries either code=
              // on consent or error= on refusal.
              if( url.startsWith( OAuth2ClientCredentials.REDIRECT_URI ) ) {

                    if( url.indexOf("code=") != -1 ) {
                      String code = extractCodeFromUrl(url);

                      // The exchange is a network call, so it runs off the UI thread; the screen
                      // finishes once the token is stored.
                      new AsyncTask<Void, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(Void... unused) {
                          try{
                  		GoogleAccessTokenRequest.GoogleAuthorizationCodeGrant grant = new GoogleAccessTokenRequest.GoogleAuthorizationCodeGrant(new NetHttpTransport(),
                  				new JacksonFactory(), OAuth2ClientCredentials.CLIENT_ID,
                  				OAuth2ClientCredentials.CLIENT_SECRET, code, OAuth2ClientCredentials.REDIRECT_URI);
                  		// A preference keyed by the fusion_token_url string resource can replace
                  		// the token endpoint; without that entry the grant keeps its own URL.
                  		grant.authorizationServerUrl = prefs.getString(getString(R.string.fusion_token_url), grant.authorizationServerUrl);
                  		AccessTokenResponse accessTokenResponse = grant.execute();
                  		CredentialStore credentialStore = new FusionCredentialStore(prefs);
                  		credentialStore.write(accessTokenResponse);
                  		return true;
                          } catch( IOException e) {
                            // A failed exchange returns false, so the screen stays open instead of
                            // finishing.
                            return false;
                          }
                        }

                        @Override
                        protected void onPostExecute(Boolean stored) {
                          // Hiding the view before finishing keeps the redirect page from showing
                          // while the activity closes.
                          if (stored) {
                  		view.setVisibility(View.INVISIBLE);
                  		finish();
                          }
                        }
                      }.execute();
                    } else if( url.indexOf("error=") != -1 ) {
                  		// On an error redirect the screen closes and stored credentials are
                  		// cleared, so no earlier token stays behind.
                  		view.setVisibility(View.INVISIBLE);
                  		finish();
                  		new FusionCredentialStore(prefs).clearCredentials();
                  	}

              }
              System.out.println("onPageFinished : " + withoutQuery(url));

          }

          private String extractCodeFromUrl(String url) {
            return url.substring(OAuth2ClientCredentials.REDIRECT_URI.length() + 7,
                url.length());
        }

          // Keeps the authorization code out of the log output
          private String withoutQuery(String url) {
            // A null URL or one with no '?' is returned unchanged.
            int query = url == null ? -1 : url.indexOf('?');
            return query == -1 ? url : url.substring(0, query);
        }
       });

      webview.loadUrl(authorizationUrl);

	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onResume() {
		super.onResume();

		if (FusionApi.existsFusionToken(this)) {
			finish();
		}
	}

}
