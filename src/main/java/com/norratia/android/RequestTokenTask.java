/*
 * Fetches an OAuth request token in doInBackground and reports the result in onPostExecute, which
 * Android runs on the UI thread, either to the auth center or to the service.
 */
package com.norratia.android;

import android.os.AsyncTask;

import com.norratia.org.scribe.model.Token;
import com.norratia.org.scribe.oauth.OAuthService;

final class RequestTokenTask extends AsyncTask<Void, Void, Void> {
	private OAuthService service;
	private Token requestToken;
	
	RequestTokenTask(OAuthService service) {
		this.service = service;
	}
	
	private Void fetchRequestToken() {
		try {
			// Exceptions are printed and swallowed, which leaves requestToken null for
			// onPostExecute to check.
			requestToken = service.getRequestToken();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		return fetchRequestToken();
	}
	
	@Override
	protected void onPostExecute(Void result) {
		// A failed fetch is reported as a failed login.
		if (requestToken != null) {
			Norratia.getAuthCenter().requestTokenCompletion(requestToken, service);
		} else {
			service.notifyFailure();
		}
	}
}
