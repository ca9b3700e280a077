/*
 * Wraps a scribe response and exposes only its success flag and body; OAuthRequest.send creates
 * it.
 */
package com.norratia.org.scribe.model;

/**
 * The answer to an OAuthRequest.
 */
public class Response {
	private final org.scribe.model.Response response;

	Response(org.scribe.model.Response response) {
		this.response = response;
	}

	public boolean isSuccessful() {
		return response.isSuccessful();
	}

	public String getBody() {
		return response.getBody();
	}
}
