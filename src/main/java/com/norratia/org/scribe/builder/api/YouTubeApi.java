/*
 * Adds Google's OAuth 2 flow to scribe. The API side supplies the endpoint, the POST verb, the
 * JSON extractor and the authorization URL, and its Service makes the token requests itself. Both
 * the code exchange and the refresh go through one POST helper, whose answer is rebuilt into a
 * Token whose secret holds the refresh token. Requests are then signed with a Bearer header.
 */
package com.norratia.org.scribe.builder.api;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.scribe.builder.api.DefaultApi20;
import org.scribe.extractors.AccessTokenExtractor;
import org.scribe.extractors.JsonTokenExtractor;
import org.scribe.model.OAuthConfig;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuth20ServiceImpl;
import org.scribe.oauth.OAuthService;
import org.scribe.utils.OAuthEncoder;

/**
 * Google's OAuth 2 for YouTube, which scribe lacks: the code and the refresh token are exchanged by
 * POST for JSON, the token's secret keeps the refresh token, and requests carry a Bearer header.
 */
public class YouTubeApi extends DefaultApi20 {
	private static final String AUTHORIZE_URL = "https://accounts.google.com/o/oauth2/auth?response_type=code&access_type=offline&client_id=%s&redirect_uri=%s&scope=%s";
	private static final String TOKEN_URL = "https://accounts.google.com/o/oauth2/token";
	/**
	 * Captures the quoted value after the refresh_token key and allows whitespace around the
	 * colon.
	 */
	private static final Pattern REFRESH_TOKEN = Pattern.compile("\"refresh_token\"\\s*:\\s*\"(\\S*?)\"");

	@Override
	public String getAccessTokenEndpoint() {
		return TOKEN_URL;
	}

	@Override
	public Verb getAccessTokenVerb() {
		return Verb.POST;
	}

	@Override
	public AccessTokenExtractor getAccessTokenExtractor() {
		return new JsonTokenExtractor();
	}

	@Override
	public String getAuthorizationUrl(OAuthConfig config) {
		// The key, callback and scope are each URL-encoded before they fill the template, and
		// access_type=offline asks Google for a refresh token.
		return String.format(AUTHORIZE_URL, OAuthEncoder.encode(config.getApiKey()),
				OAuthEncoder.encode(config.getCallback()), OAuthEncoder.encode(config.getScope()));
	}

	@Override
	public OAuthService createService(OAuthConfig config) {
		return new Service(this, config);
	}

	public static class Service extends OAuth20ServiceImpl {
		private final YouTubeApi api;
		private final OAuthConfig config;

		Service(YouTubeApi api, OAuthConfig config) {
			super(api, config);
			this.api = api;
			this.config = config;
		}

		@Override
		public Token getAccessToken(Token requestToken, Verifier code) {
			// The request token is ignored. The null fourth argument marks a first exchange, so
			// the refresh token is read from the answer.
			return exchange("authorization_code", "code", code.getValue(), null);
		}

		public Token refreshAccessToken(Verifier refreshToken) {
			// The given refresh token also goes in as the fourth argument, so the new Token keeps
			// it as its secret instead of searching the answer for one.
			return exchange("refresh_token", "refresh_token", refreshToken.getValue(), refreshToken.getValue());
		}

		private Token exchange(String grantType, String name, String value, String refreshToken) {
			OAuthRequest request = new OAuthRequest(api.getAccessTokenVerb(), api.getAccessTokenEndpoint());
			request.addBodyParameter("grant_type", grantType);
			request.addBodyParameter(name, value);
			request.addBodyParameter("client_id", config.getApiKey());
			request.addBodyParameter("client_secret", config.getApiSecret());
			// redirect_uri is sent only on a code exchange and must match the callback used in the
			// authorization URL.
			if (refreshToken == null) {
				request.addBodyParameter("redirect_uri", config.getCallback());
			}
			String body = request.send().getBody();
			Token token = api.getAccessTokenExtractor().extract(body);
			// On a code exchange the body is searched for a refresh token, and if there is none
			// the secret becomes "".
			if (refreshToken == null) {
				Matcher matcher = REFRESH_TOKEN.matcher(body);
				refreshToken = matcher.find() ? matcher.group(1) : "";
			}
			// The access token comes from the extractor, and the whole body is kept as the raw
			// response.
			return new Token(token.getToken(), refreshToken, body);
		}

		@Override
		public void signRequest(Token accessToken, OAuthRequest request) {
			request.addHeader("Authorization", "Bearer " + accessToken.getToken());
		}
	}
}
