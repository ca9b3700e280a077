package com.norratia.org.scribe.model;

import org.scribe.model.Verb;

/**
 * A request to a network's API, signed by OAuthService.signRequest and sent by scribe.
 */
public class OAuthRequest {
	/**
	 * getRequest hands out this same object, so signing and added parameters all land on one
	 * request.
	 */
	private final org.scribe.model.OAuthRequest request;

	public OAuthRequest(Verb verb, String url) {
		request = new org.scribe.model.OAuthRequest(verb, url);
	}

	/** The scribe request that OAuthService signs. */
	public org.scribe.model.OAuthRequest getRequest() {
		return request;
	}

	public void addBodyParameter(String key, String value) {
		request.addBodyParameter(key, value);
	}

	/**
	 * Each call sends the request again and wraps the new scribe response.
	 */
	public Response send() {
		return new Response(request.send());
	}
}
