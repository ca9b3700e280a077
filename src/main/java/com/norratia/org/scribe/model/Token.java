package com.norratia.org.scribe.model;

/**
 * An OAuth token and its secret. For OAuth 2 the secret is "" (Facebook) or Google's refresh
 * token (YouTube). Serializable, so it can travel in a Bundle to the login page.
 */
public class Token extends org.scribe.model.Token {
	/**
	 * Changing this value makes tokens serialized under the old value unreadable.
	 */
	private static final long serialVersionUID = 1L;

	public Token(String token, String secret) {
		super(token, secret);
	}

	public Token(String token, String secret, String rawResponse) {
		super(token, secret, rawResponse);
	}
}
