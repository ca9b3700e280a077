package com.norratia.org.scribe.oauth;

import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.builder.api.FacebookApi;
import org.scribe.builder.api.TwitterApi;

import com.norratia.org.scribe.builder.api.YouTubeApi;
import com.norratia.org.scribe.model.OAuthRequest;
import com.norratia.org.scribe.model.Response;
import com.norratia.org.scribe.model.Token;
import com.norratia.org.scribe.model.Verifier;

/**
 * Scribe's service for one network ("Facebook", "Twitter" or "YouTube", named after its provider),
 * which also reads the account name from the network's "who am I" answer and reports a login that
 * was given up.
 */
public class OAuthService {
	/** Told when a login is given up. */
	public interface FailureListener {
		void serviceFailed(OAuthService service);
	}

	/**
	 * Static: one listener serves every service, and each setFailureListener call replaces the one
	 * before.
	 */
	private static FailureListener failureListener;

	private final org.scribe.oauth.OAuthService service;
	private final String networkName;

	public OAuthService(org.scribe.oauth.OAuthService service, Class<?> provider) {
		this.service = service;
		// Any provider other than Facebook and Twitter, null included, is named "YouTube".
		if (provider == FacebookApi.class) {
			networkName = "Facebook";
		} else if (provider == TwitterApi.class) {
			networkName = "Twitter";
		} else {
			networkName = "YouTube";
		}
	}

	public static void setFailureListener(FailureListener listener) {
		failureListener = listener;
	}

	public Token getRequestToken() {
		// copy hands callers this package's Token instead of scribe's.
		return copy(service.getRequestToken());
	}

	public Token getAccessToken(Token requestToken, Verifier verifier) {
		return copy(service.getAccessToken(requestToken, verifier));
	}

	/** Exchanges a refresh token (YouTube's) for a new access token. */
	public Token refreshAccessToken(Verifier refreshToken) {
		// Only works for a service built from YouTubeApi; any other service throws
		// ClassCastException here.
		return copy(((YouTubeApi.Service) service).refreshAccessToken(refreshToken));
	}

	public String getAuthorizationUrl(Token requestToken) {
		return service.getAuthorizationUrl(requestToken);
	}

	public void signRequest(Token accessToken, OAuthRequest request) {
		service.signRequest(accessToken, request.getRequest());
	}

	public String getNetworkName() {
		return networkName;
	}

	public void notifyFailure() {
		// With no listener set, the failure is dropped.
		if (failureListener != null) {
			failureListener.serviceFailed(this);
		}
	}

	/** The account name in the "who am I" answer, or null when it has none. */
	public String getUsernameFromResponse(Response response) {
		try {
			JSONObject json = new JSONObject(response.getBody());
			if (networkName.equals("Twitter")) {
				return json.getString("screen_name");
			} else if (networkName.equals("Facebook")) {
				return json.getString("name");
			}
			// YouTube's name is the first item's snippet title; an empty items array or a missing
			// key throws JSONException, so the result is null.
			return json.getJSONArray("items").getJSONObject(0).getJSONObject("snippet").getString("title");
		} catch (JSONException e) {
			return null;
		}
	}

	private static Token copy(org.scribe.model.Token token) {
		return new Token(token.getToken(), token.getSecret(), token.getRawResponse());
	}
}
