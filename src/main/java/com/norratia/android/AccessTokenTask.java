/*
 * Exchanges the stored request token and verifier for an access token on the background thread,
 * then passes the token to the auth center or tells the service that the exchange failed.
 */
package com.norratia.android;

import android.os.AsyncTask;

import com.norratia.org.scribe.model.Token;
import com.norratia.org.scribe.model.Verifier;
import com.norratia.org.scribe.oauth.OAuthService;

final class AccessTokenTask extends AsyncTask<Void, Void, Void> {
	private OAuthService service;
	private Verifier verifier;
	private Token requestToken;
	private Token accessToken;
	
	AccessTokenTask(OAuthService service, Verifier verifier, Token requestToken) {
		this.service = service;
		this.verifier = verifier;
		this.requestToken = requestToken;
	}
	
	private Void fetchAccessToken() {
		try {
			accessToken = service.getAccessToken(requestToken, verifier);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A thrown exception leaves accessToken null, so a network or parse error ends up in
		// notifyFailure; both branches run on the background thread, not the UI thread.
		if (accessToken != null) {
			Norratia.getAuthCenter().tokenCompletion(accessToken, service);
		} else {
			service.notifyFailure();
		}
		return null;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		return fetchAccessToken();
	}
}
