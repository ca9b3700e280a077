/*
 * Tests the auth center's login flows for three networks with Robolectric against StubServer. A
 * login call starts WebActivity. The test rebuilds that activity from the started Intent and plays
 * the provider's redirect through its WebViewClient, then waits for the listener events recorded
 * in heard, which must match in exact order. Other tests cover sign-out through SignOutDialog, a
 * closed or denied login page, token requests failed with failNext, and a share rejected for a bad
 * token, each checking the stored preference keys.
 */
package com.norratia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.norratia.org.scribe.model.OAuthRequest;
import com.norratia.org.scribe.oauth.OAuthService;
import com.norratia.stubs.StubServer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.scribe.model.Verb;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {
	private Activity activity;
	/**
	 * Callbacks append to the list while the awaiting condition reads it; a copy-on-write list
	 * lets reads go on during appends.
	 */
	private final List<String> heard = new CopyOnWriteArrayList<String>();

	/** Writes down what the auth center tells, with the stored name on each name update. */
	private final AuthListener listener = new AuthListener() {
		public void facebookAuthChanged(boolean signedIn) { heard.add("Facebook " + signedIn); }
		public void youtubeAuthChanged(boolean signedIn) { heard.add("YouTube " + signedIn); }
		public void twitterAuthChanged(boolean signedIn) { heard.add("Twitter " + signedIn); }
		// The name is read from preferences when the event arrives, so the entry shows what was
		// stored by then.
		public void facebookUsernameUpdated() { heard.add("Facebook name " + prefs().getString("FacebookUsername", null)); }
		public void youtubeUsernameUpdated() { heard.add("YouTube name " + prefs().getString("YouTubeUsername", null)); }
		public void twitterUsernameUpdated() { heard.add("Twitter name " + prefs().getString("TwitterUsername", null)); }
	};

	@Before
	public void setUp() {
		StubServer.ensureStarted();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Analytics hashes the device id, which Robolectric leaves unset.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device");
		Norratia.start(activity, "key", "secret");
		// Key and secret pairs in the order Facebook, Twitter, YouTube, so the auth center can
		// build each network's service.
		Norratia.setNetworkKeys("fbKey", "fbSecret", "twKey", "twSecret", "ytKey", "ytSecret");
		Norratia.getAuthCenter().addListener(listener);
	}

	@After
	public void tearDown() {
		// Undoes addListener from setUp so this test's listener hears nothing after the test ends.
		Norratia.getAuthCenter().removeListener(listener);
	}

	private static SharedPreferences prefs() {
		return Norratia.getPreferences();
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		MainLooper.await(condition, 15000);
	}

	/** The login page the auth center opened, built as the system would. */
	private WebActivity openedLoginPage() throws Exception {
		// Robolectric only records startActivity, so the recorded Intent is replayed into a new
		// WebActivity.
		return Robolectric.buildActivity(WebActivity.class, loginIntent()).setup().get();
	}

	private Intent loginIntent() throws Exception {
		final Intent[] started = new Intent[1];
		await(new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity consumes the Intent, so each call takes the next login
				// page that was started.
				started[0] = shadowOf(activity).getNextStartedActivity();
				return started[0] != null;
			}
		});
		assertEquals(WebActivity.class.getName(), started[0].getComponent().getClassName());
		return started[0];
	}

	/** Plays the provider's redirect to the callback URL in the login page. */
	private static boolean redirect(WebActivity page, String url) {
		WebView webView = (WebView) page.findViewById(Norratia.getResourceId("id", "webView"));
		// True means the client took over the URL, as for the callback; false means the page would
		// load normally.
		return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
	}

	private void awaitHeard(final String... events) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until at least as many events as expected have arrived, then compares the
				// whole list, so an extra or reordered event fails.
				return heard.size() >= events.length;
			}
		});
		assertEquals(Arrays.asList(events), heard);
	}

	private static void storeToken(String key, String token, String secret) {
		// Writes the token and secret under the key as an oauth_token and oauth_token_secret query
		// string.
		prefs().edit().putString(key, "oauth_token=" + token + "&oauth_token_secret=" + secret).commit();
	}

	@Test
	public void twitterLoginThroughCallbackStoresTokenAndName() throws Exception {
		Norratia.getAuthCenter().twitterLogin();
		WebActivity page = openedLoginPage();
		// The provider's own authorize page is not intercepted.
		assertFalse(redirect(page, "https://api.twitter.com/oauth/authorize?oauth_token=x"));
		// The callback URL is intercepted and closes the page, and StubServer names the account
		// after the verifier authtw1.
		assertTrue(redirect(page, "oauth://norratia?oauth_token=x&oauth_verifier=authtw1"));
		assertTrue(page.isFinishing());
		awaitHeard("Twitter true", "Twitter name account-authtw1");
		assertNotNull(Norratia.getAuthCenter().getToken("Twitter"));
		assertEquals("account-authtw1", prefs().getString("TwitterUsername", null));
	}

	@Test
	public void facebookLoginThroughCodeStoresTokenAndName() throws Exception {
		Norratia.getAuthCenter().facebookLogin();
		WebActivity page = openedLoginPage();
		// The code is taken even with the trailing #_=_ fragment.
		assertTrue(redirect(page, "https://www.facebook.com/connect/login_success.html?code=authfb1#_=_"));
		awaitHeard("Facebook true", "Facebook name account-authfb1");
		assertTrue(prefs().contains("facebook_token"));
	}

	@Test
	public void youtubeLoginKeepsRefreshTokenAndUploadGetsFreshToken() throws Exception {
		Norratia.getAuthCenter().youtubeLogin();
		assertTrue(redirect(openedLoginPage(), "http://localhost/?code=authyt1"));
		awaitHeard("YouTube true", "YouTube name account-authyt1");
		// true returns the stored access token, while false fetches a new one through the refresh
		// token; the new token must differ and then be the stored one.
		String first = Norratia.getAuthCenter().getYoutubeAuth(true);
		assertEquals(first, Norratia.getAuthCenter().getToken("YouTube").getToken());
		String refreshed = Norratia.getAuthCenter().getYoutubeAuth(false);
		assertNotNull(refreshed);
		assertNotEquals(first, refreshed);
		assertEquals(refreshed, Norratia.getAuthCenter().getYoutubeAuth(true));
	}

	@Test
	public void signOutRemovesTokenAndName() throws Exception {
		// Gives a token and secret that StubServer recognises for the account "someone".
		String[] token = StubServer.ensureStarted().issueAccessToken("Twitter", "someone");
		storeToken("twitter_token", token[0], token[1]);
		prefs().edit().putString("TwitterUsername", "someone").commit();

		SignOutDialog dialog = new SignOutDialog("Twitter", null);
		dialog.show(activity.getFragmentManager(), null);
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the sign-out that the click posted before the preferences are checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(prefs().contains("twitter_token"));
		assertFalse(prefs().contains("TwitterUsername"));
		// Only the auth change is heard, with no name update.
		assertEquals(Arrays.asList("Twitter false"), heard);
	}

	@Test
	public void closedOrDeniedLoginPageReportsFailure() throws Exception {
		Norratia.getAuthCenter().facebookLogin();
		// Pressing back on the Facebook page reports Facebook false.
		openedLoginPage().onBackPressed();
		Norratia.getAuthCenter().youtubeLogin();
		// The access_denied redirect is intercepted and reported as YouTube false.
		assertTrue(redirect(openedLoginPage(), "http://localhost/?error=access_denied"));
		// A page rebuilt by a rotation is closed too.
		Norratia.getAuthCenter().facebookLogin();
		Robolectric.buildActivity(WebActivity.class, loginIntent()).setup().recreate().get().onBackPressed();
		awaitHeard("Facebook false", "YouTube false", "Facebook false");
		assertFalse(prefs().contains("facebook_token"));
	}

	@Test
	public void failedTokenFetchesReportFailure() throws Exception {
		// The next request-token call fails, so the Twitter login ends with only the failure
		// event.
		StubServer.ensureStarted().failNext("/oauth/request_token", 1);
		Norratia.getAuthCenter().twitterLogin();
		awaitHeard("Twitter false");
		// The code redirect is accepted but the token exchange fails, so no Facebook token is
		// stored.
		StubServer.ensureStarted().failNext("/oauth/access_token", 1);
		Norratia.getAuthCenter().facebookLogin();
		assertTrue(redirect(openedLoginPage(), "https://www.facebook.com/connect/login_success.html?code=authfb2#_=_"));
		awaitHeard("Twitter false", "Facebook false");
		assertFalse(prefs().contains("facebook_token"));
	}

	@Test
	public void rejectedShareInvalidatesThatNetwork() throws Exception {
		// StubServer did not issue this Twitter token, so the share is rejected; the Facebook
		// token is one StubServer issued and must remain.
		storeToken("twitter_token", "unknown", "secret");
		storeToken("facebook_token", StubServer.ensureStarted().issueAccessToken("Facebook", "fb")[0], "");
		AuthCenter center = Norratia.getAuthCenter();
		OAuthService service = center.getService("Twitter");
		OAuthRequest request = new OAuthRequest(Verb.POST, "https://api.twitter.com/1.1/statuses/update.json");
		request.addBodyParameter("status", "hello");
		service.signRequest(center.getToken("Twitter"), request);
		// The share runs as a background task, and only the network that rejected it is signed
		// out.
		new VideoShareTask(request, service, "video1").execute();

		awaitHeard("Twitter false");
		assertFalse(prefs().contains("twitter_token"));
		assertTrue(prefs().contains("facebook_token"));
	}
}
