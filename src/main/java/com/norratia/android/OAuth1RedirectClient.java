/*
 * Watches navigation in a WebView during OAuth 1 login. When a URL starts with the callback URL,
 * it hands that URL, the service and the request token to the auth center and closes the activity.
 */
package com.norratia.android;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norratia.org.scribe.model.Token;
import com.norratia.org.scribe.oauth.OAuthService;

class OAuth1RedirectClient extends WebViewClient {

	private String callbackUrl;
	private OAuthService service;
	private Token requestToken;
    private Activity activity;

	OAuth1RedirectClient(String callbackUrl, OAuthService service, Token requestToken, Activity activity) {
		this.callbackUrl = callbackUrl;
		this.service = service;
		this.requestToken = requestToken;
        this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url != null && url.startsWith(callbackUrl)) {
			Norratia.getAuthCenter().auth1Completion(url, service, requestToken);
			activity.finish();

			// Returning true keeps the WebView from loading the callback URL; any other URL loads
			// normally.
			return true;
		}
		return false;
	}
}
