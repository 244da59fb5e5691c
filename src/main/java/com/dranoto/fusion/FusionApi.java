/*
 * Sends requests to the Fusion Tables web API using OAuth tokens that FusionCredentialStore keeps
 * in the default shared preferences. performGetCall and performPostCall each read the stored
 * tokens and wrap them in a request initializer. They then pick the target URL from the command
 * text, run the request and return the response body as one string, or null on any failure. The
 * tables and query base URLs come from preferences keyed by string resources and fall back to the
 * public constants. The show, describe and drop helpers only pass fixed command text to those two
 * methods.
 */
package com.dranoto.fusion;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.api.client.auth.oauth2.draft10.AccessTokenResponse;
import com.google.api.client.googleapis.auth.oauth2.draft10.GoogleAccessProtectedResource;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson.JacksonFactory;
import com.dranoto.oauth.CredentialStore;
import com.appspot.dranoto.GPSMap.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;

public class FusionApi {

	private static final String ACCESS_CLIENT_ID = "YOUR_CLIENT_ID";
	private static final String ACCESS_CLIENT_SECRET = "YOUR_CLIENT_SECRET";
	public static final String FUSION_TABLES_API_QUERY = "https://www.googleapis.com/fusiontables/v1/tables";
	public static final String FUSION_TABLES_SQL_QUERY = "https://www.googleapis.com/fusiontables/v1/query?sql=";

	/**
	 * A token exists only when the stored access token is non-empty. FusionCredentialStore.read
	 * fills a missing token with "", so a store that was never authorized or has been cleared
	 * gives false.
	 */
	public static boolean existsFusionToken(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		CredentialStore credentialStore = new FusionCredentialStore(prefs);
		AccessTokenResponse accessTokenResponse = null;
		try {
			accessTokenResponse = credentialStore.read();
		} catch (NullPointerException e) {
		}

		return (accessTokenResponse != null && !accessTokenResponse
				.accessToken.equals(""));
	}

	/**
	 * sql selects the request. "DELETE" deletes the table whose id is content, a non-null content
	 * is posted to the tables URL, and otherwise sql is sent as a query with an empty body. A null
	 * sql throws inside the try, so the method returns null.
	 */
	public static String performPostCall(Context context, String sql,
			String content) {

		try {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			JsonFactory jsonFactory = new JacksonFactory();
			HttpTransport transport = new NetHttpTransport();
			CredentialStore credentialStore = new FusionCredentialStore(prefs);
			AccessTokenResponse accessTokenResponse = credentialStore.read();

			GoogleAccessProtectedResource requestInitializer = new GoogleAccessProtectedResource(
					accessTokenResponse.accessToken, transport, jsonFactory,
					ACCESS_CLIENT_ID, ACCESS_CLIENT_SECRET,
					accessTokenResponse.refreshToken);
			HttpRequestFactory requestFactory = transport.createRequestFactory(
					requestInitializer);
			String tablesUrl = prefs.getString(context.getString(R.string.fusion_tables_url), FUSION_TABLES_API_QUERY);
			String queryUrl = prefs.getString(context.getString(R.string.fusion_query_url), FUSION_TABLES_SQL_QUERY);
			HttpRequest request;
			if (sql.equals("DELETE")) {
				GenericUrl url = new GenericUrl(tablesUrl + "/"
						+ content);
				request = requestFactory.buildDeleteRequest(url);

			} else if (content != null) {
				// The body is sent URL-encoded; encoded text is plain ASCII, so its character
				// count equals its byte count, which is the value the Content-Length header gets.
				content = URLEncoder.encode(content, "UTF-8");
				ByteArrayContent bcont = new ByteArrayContent(content);
				request = requestFactory.buildPostRequest(new GenericUrl(
						tablesUrl), bcont);
				request.headers.acceptEncoding = "UTF-8";
				request.headers.contentLength = String.valueOf(content.length());

			} else {
				// The query travels in the URL, so this POST carries no content and declares a
				// length of zero.
				request = requestFactory.buildPostRequest(
						new GenericUrl(queryUrl
								+ URLEncoder.encode(sql)), null);
				request.headers.contentLength = "0";
			}

			HttpResponse response = request.execute();
			// A line ending in a double-quote character is appended without its line break, so it
			// runs straight into the next line; every other line is followed by a newline.
			BufferedReader input = new BufferedReader(new InputStreamReader(
					response.getContent()));
			StringBuffer lines = new StringBuffer();
			String line;
				line = input.readLine();
				while (line != null) {
					if (line.endsWith("\"")) {
						lines.append(line);
					} else {
						lines.append(line + "\n");
					}
					line = input.readLine();
				}

			return lines.toString();

		} catch (Exception e) {
			// Any failure, whether HTTP, token or I/O, is printed and reported as null, which
			// FusionCredentialsActivity shows as unavailable.
			e.printStackTrace();

			return null;

		}
	}

	/**
	 * Exactly "SHOW" lists tables at the tables URL. Text starting with "DESCRIBE" reads one
	 * table: substring(9) drops those eight letters and the following space to leave the id.
	 * Anything else, "SHOW TABLES" included, is URL-encoded onto the query URL. The body or null
	 * is returned as in performPostCall.
	 */
	public static String performGetCall(Context context, String sql) {

		try {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			JsonFactory jsonFactory = new JacksonFactory();
			HttpTransport transport = new NetHttpTransport();
			CredentialStore credentialStore = new FusionCredentialStore(prefs);
			AccessTokenResponse accessTokenResponse = credentialStore.read();

			GoogleAccessProtectedResource requestInitializer = new GoogleAccessProtectedResource(
					accessTokenResponse.accessToken, transport, jsonFactory,
					ACCESS_CLIENT_ID, ACCESS_CLIENT_SECRET,
					accessTokenResponse.refreshToken);
			HttpRequestFactory requestFactory = transport.createRequestFactory(
					requestInitializer);
			String tablesUrl = prefs.getString(context.getString(R.string.fusion_tables_url), FUSION_TABLES_API_QUERY);
			String queryUrl = prefs.getString(context.getString(R.string.fusion_query_url), FUSION_TABLES_SQL_QUERY);
			HttpRequest request;
			GenericUrl url;
			if (sql.equals("SHOW")) {
				url = new GenericUrl(tablesUrl);
			} else if (sql.startsWith("DESCRIBE")) {
				// table id follows "DESCRIBE "
				url = new GenericUrl(tablesUrl + "/"
						+ sql.substring(9));
			} else {
				url = new GenericUrl(queryUrl
						+ URLEncoder.encode(sql));
			}

			request = requestFactory.buildGetRequest(url);
			HttpResponse response = request.execute();
			BufferedReader input = new BufferedReader(new InputStreamReader(
					response.getContent()));
			StringBuffer lines = new StringBuffer();
			String line;
				line = input.readLine();
				while (line != null) {
					if (line.endsWith("\"")) {
						lines.append(line);
					} else {
						lines.append(line + "\n");
					}
					line = input.readLine();
				}
			return lines.toString();

		} catch (Exception e) {
			e.printStackTrace();

			return null;

		}
	}

	public static String showFusionTables(Context context) {
		return performGetCall(context, "SHOW");
	}

	public static String describeFusionTable(Context context, String tableId) {
		return performGetCall(context, "DESCRIBE " + tableId);
	}

	/**
	 * Goes through the "DELETE" branch of performPostCall, so the table id ends up in the URL
	 * path.
	 */
	public static String dropFusionTable(Context context, String tableId) {
		return performPostCall(context, "DELETE", tableId);
	}

	public static String selectPlacemarksByRadius(Context context,
			String tableId, String latd, String lond, String meterRadius) {

		return null;
	}

	public static String selectPlacemarksByGrid(Context context,
			String tableId, String LAT1, String LON1, String LAT2, String LON2) {
		return null;
	}

}
