package com.dranoto.oauth;

public class OAuth2ClientCredentials {

	/**
	 * These values are placeholders and must be replaced with real project credentials before
	 * authorization can succeed.
	 */
	public static final String API_KEY = "YOUR_API_KEY";

    /** OAuth 2.0 client ID */
    public static final String CLIENT_ID =
        "YOUR_CLIENT_ID";

    /** OAuth 2.0 client secret */
    public static final String CLIENT_SECRET =
                        "YOUR_CLIENT_SECRET";

    /** Redirect URL for installed apps is http://localhost */
    public static final String REDIRECT_URI = "http://localhost";

    //OAuth 2.0 permission scope for Latitude
	public static final String SCOPE_LATITUDE = "https://www.googleapis.com/auth/latitude.all.best";

	//OAuth 2.0 permission scope for Fusion Tables
	public static final String SCOPE_FUSION = "https://www.googleapis.com/auth/fusiontables";

}
