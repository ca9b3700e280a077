/*
 * Watches navigation in a WebView during OAuth 2 login. A URL that starts with callbackUrl goes to
 * the auth center along with the service, the activity finishes, and the WebView does not load
 * that URL; other URLs load as usual.
 */
package com.norratia.android;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norratia.org.scribe.oauth.OAuthService;

class OAuth2RedirectClient extends WebViewClient {

	private String callbackUrl;
	private OAuthService service;
    private Activity activity;

	OAuth2RedirectClient(String callbackUrl, OAuthService service, Activity activity) {
		this.callbackUrl = callbackUrl;
		this.service = service;
        this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url != null && url.startsWith(callbackUrl)) {
			Norratia.getAuthCenter().auth2Completion(url, service);
			activity.finish();

			return true;
		}
		return false;
	}
}
