package com.norratia.org.scribe.model;

/**
 * The OAuth 1 verifier or OAuth 2 code from the callback, or a refresh token to exchange.
 */
public class Verifier extends org.scribe.model.Verifier {
	/**
	 * The value is kept as given; YouTubeApi.Service sends it as the code or the refresh token.
	 */
	public Verifier(String value) {
		super(value);
	}
}
