/*
 * Loads a fixed page in an embedded WebView with JavaScript enabled, and keeps every followed link
 * inside that view. Back steps through the view's history and only closes the activity once no
 * earlier page remains.
 */
package com.appspot.dranoto.GPSMap;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebCopyright extends Activity
{
    
    WebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_copyright);

        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebCopyrightClient());

        mWebView.loadUrl("http://m.google.com/legalnotices");
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Without earlier history, the default handling applies, which closes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
        	mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    private class WebCopyrightClient extends WebViewClient {
        // Override page so we stay in GPSMap
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL here and returning true cancels the default handling, so each link
            // opens in this view and adds to its back history.
            view.loadUrl(url);
            return true;
        }
    }
    
}
