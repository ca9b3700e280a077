package com.norratia.android;

import android.os.AsyncTask;

import com.norratia.org.scribe.model.Token;
import com.norratia.org.scribe.model.Verifier;
import com.norratia.org.scribe.oauth.OAuthService;

/**
 * Asks the OAuth service for a refreshed access token on the background thread and, if one comes
 * back, passes it with the service to the auth center.
 */
final class RefreshTokenTask extends AsyncTask<Void, Void, Void> {
	private OAuthService service;
	private Verifier verifier;
	private Token accessToken;
	
	RefreshTokenTask(OAuthService service, Verifier verifier) {
		this.service = service;
		this.verifier = verifier;
	}
	
	private Void refreshToken() {
		try {
			accessToken = service.refreshAccessToken(verifier);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Unlike AccessTokenTask, a failed refresh, whether null or thrown, is only printed and
		// nobody is notified.
		if (accessToken != null) {
			Norratia.getAuthCenter().refreshCompletion(accessToken, service);
		}
		return null;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		return refreshToken();
	}
}
