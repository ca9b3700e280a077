package com.norratia.android;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.scribe.builder.api.Api;
import org.scribe.builder.api.FacebookApi;
import org.scribe.builder.api.TwitterApi;
import org.scribe.extractors.TokenExtractorImpl;
import org.scribe.model.Verb;
import org.scribe.utils.OAuthEncoder;

import com.norratia.org.scribe.builder.ServiceBuilder;
import com.norratia.org.scribe.builder.api.YouTubeApi;
import com.norratia.org.scribe.model.OAuthRequest;
import com.norratia.org.scribe.model.Token;
import com.norratia.org.scribe.model.Verifier;
import com.norratia.org.scribe.oauth.OAuthService;

/**
 * Links and unlinks Facebook, Twitter and YouTube: runs the logins, stores the access tokens and
 * account names, and tells the listeners.
 *
 * A network's access token is stored in Norratia.getPreferences() under "facebook_token",
 * "twitter_token" or "youtube_token", in scribe's form
 * "oauth_token=<token>&oauth_token_secret=<secret>" (both URL-encoded; the secret is "" for
 * Facebook and the refresh token for YouTube). The account name goes under "<NetworkName>Username".
 */
final class AuthCenter implements OAuthService.FailureListener {
	private static final String FACEBOOK = "Facebook";
	private static final String TWITTER = "Twitter";
	private static final String YOUTUBE = "YouTube";

	/** A network's provider, the game's keys, and its login and "who am I" settings. */
	private static final class Network {
		final Class<? extends Api> provider;
		final String key;
		final String secret;
		final String scope;
		final String callback;
		final String usernameUrl;

		Network(Class<? extends Api> provider, String key, String secret, String scope, String callback, String usernameUrl) {
			this.provider = provider;
			this.key = key;
			this.secret = secret;
			this.scope = scope;
			this.callback = callback;
			this.usernameUrl = usernameUrl;
		}
	}

	private final Map<String, Network> networks = new HashMap<String, Network>();
	private final CopyOnWriteArrayList<AuthListener> listeners = new CopyOnWriteArrayList<AuthListener>();

	AuthCenter() {
		OAuthService.setFailureListener(this);
	}

	void setNetworkKeys(String facebookKey, String facebookSecret, String twitterKey,
			String twitterSecret, String youtubeKey, String youtubeSecret) {
		networks.put(FACEBOOK, new Network(FacebookApi.class, facebookKey, facebookSecret, "publish_actions",
				"https://www.facebook.com/connect/login_success.html", "https://graph.facebook.com/me"));
		networks.put(TWITTER, new Network(TwitterApi.class, twitterKey, twitterSecret, null,
				"oauth://norratia", "https://api.twitter.com/1.1/account/verify_credentials.json"));
		networks.put(YOUTUBE, new Network(YouTubeApi.class, youtubeKey, youtubeSecret, "https://www.googleapis.com/auth/youtube",
				"http://localhost", "https://www.googleapis.com/youtube/v3/channels?part=snippet&mine=true"));
	}

	void addListener(AuthListener listener) {
		listeners.addIfAbsent(listener);
	}

	void removeListener(AuthListener listener) {
		listeners.remove(listener);
	}

	/** The service for "Facebook", "Twitter" or "YouTube", built from the game's keys. */
	OAuthService getService(String networkName) {
		Network network = networks.get(networkName);
		ServiceBuilder builder = new ServiceBuilder()
				.provider(network.provider)
				.apiKey(network.key)
				.apiSecret(network.secret)
				.callback(network.callback);
		if (network.scope != null) {
			builder.scope(network.scope);
		}
		return builder.build();
	}

	/** The stored access token of that network, or null when it is not linked. */
	Token getToken(String networkName) {
		String stored = Norratia.getPreferences().getString(tokenKey(networkName), null);
		if (stored == null) {
			return null;
		}
		org.scribe.model.Token token = new TokenExtractorImpl().extract(stored);
		return new Token(token.getToken(), token.getSecret());
	}

	void facebookLogin() {
		openLogin(getService(FACEBOOK), null);
	}

	void twitterLogin() {
		new RequestTokenTask(getService(TWITTER)).execute();
	}

	void youtubeLogin() {
		openLogin(getService(YOUTUBE), null);
	}

	void requestTokenCompletion(Token requestToken, OAuthService service) {
		openLogin(service, requestToken);
	}

	/**
	 * Opens the login page in WebActivity with the extras LoginFragment builds its service from;
	 * OAuth 1 when there is a request token, else OAuth 2.
	 */
	private void openLogin(OAuthService service, Token requestToken) {
		Network network = networks.get(service.getNetworkName());
		Intent intent = new Intent(Norratia.getActivity(), WebActivity.class);
		intent.putExtra("loginUrl", service.getAuthorizationUrl(requestToken));
		intent.putExtra("oauth", requestToken == null ? "2" : "1");
		intent.putExtra("class", network.provider);
		intent.putExtra("apiKey", network.key);
		intent.putExtra("apiSecret", network.secret);
		intent.putExtra("scope", network.scope);
		intent.putExtra("callback", network.callback);
		intent.putExtra("token", requestToken);
		Norratia.getActivity().startActivity(intent);
	}

	void auth1Completion(String url, OAuthService service, Token requestToken) {
		exchange(url, "oauth_verifier", service, requestToken);
	}

	void auth2Completion(String url, OAuthService service) {
		exchange(url, "code", service, null);
	}

	/** Exchanges the verifier or code in the callback URL; a callback without one (denied) is a failure. */
	private void exchange(String url, String parameter, OAuthService service, Token requestToken) {
		String value = Uri.parse(url).getQueryParameter(parameter);
		if (value == null) {
			service.notifyFailure();
			return;
		}
		new AccessTokenTask(service, new Verifier(value), requestToken).execute();
	}

	void tokenCompletion(Token accessToken, OAuthService service) {
		String networkName = service.getNetworkName();
		storeToken(networkName, accessToken);
		authChanged(networkName, true);
		OAuthRequest request = new OAuthRequest(Verb.GET, networks.get(networkName).usernameUrl);
		service.signRequest(accessToken, request);
		new UsernameFetchTask(request, service).execute();
	}

	void refreshCompletion(Token accessToken, OAuthService service) {
		storeToken(service.getNetworkName(), accessToken);
	}

	/**
	 * The YouTube access token, or null when YouTube is not linked. Google's access tokens last an
	 * hour, so unless the cached one is asked for, the refresh token is exchanged first (waited
	 * for, so not on the UI thread).
	 */
	String getYoutubeAuth(boolean cached) {
		Token token = getToken(YOUTUBE);
		if (token == null) {
			return null;
		}
		if (!cached) {
			try {
				new RefreshTokenTask(getService(YOUTUBE), new Verifier(token.getSecret()))
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get(30, TimeUnit.SECONDS);
				token = getToken(YOUTUBE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return token == null ? null : token.getToken();
	}

	/** A rejected request: the network's token no longer works, so it is unlinked. */
	void invalidateService(OAuthService service) {
		logout(service.getNetworkName());
	}

	void serviceUsernameUpdated(String networkName) {
		for (AuthListener listener : listeners) {
			if (networkName.equals(FACEBOOK)) {
				listener.facebookUsernameUpdated();
			} else if (networkName.equals(TWITTER)) {
				listener.twitterUsernameUpdated();
			} else {
				listener.youtubeUsernameUpdated();
			}
		}
	}

	/** A login given up (its page closed) or failed (a token fetch). */
	@Override
	public void serviceFailed(OAuthService service) {
		authChanged(service.getNetworkName(), false);
	}

	void facebookLogout() {
		logout(FACEBOOK);
	}

	void twitterLogout() {
		logout(TWITTER);
	}

	void youtubeLogout() {
		logout(YOUTUBE);
	}

	private void logout(String networkName) {
		Norratia.getPreferences().edit()
				.remove(tokenKey(networkName))
				.remove(networkName + "Username")
				.apply();
		authChanged(networkName, false);
	}

	private void storeToken(String networkName, Token token) {
		Norratia.getPreferences().edit()
				.putString(tokenKey(networkName), "oauth_token=" + OAuthEncoder.encode(token.getToken())
						+ "&oauth_token_secret=" + OAuthEncoder.encode(token.getSecret()))
				.apply();
	}

	private static String tokenKey(String networkName) {
		return networkName.toLowerCase() + "_token";
	}

	private void authChanged(String networkName, boolean signedIn) {
		for (AuthListener listener : listeners) {
			if (networkName.equals(FACEBOOK)) {
				listener.facebookAuthChanged(signedIn);
			} else if (networkName.equals(TWITTER)) {
				listener.twitterAuthChanged(signedIn);
			} else {
				listener.youtubeAuthChanged(signedIn);
			}
		}
	}
}
