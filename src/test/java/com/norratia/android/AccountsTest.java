/*
 * Drives the account pages on NorratiaActivity's Profile tab with Robolectric against StubServer,
 * covering create profile, sign-in, forgot password, email change, sign-out and form checks. Each
 * test starts with cleared preferences, finds views by name on the top fragment of tab 1 and
 * clicks them, idling the main looper after each step so that posted work runs. Server calls run
 * on real background threads, so results are polled with await for up to 15 seconds. Outcomes are
 * read from the profile preference keys, from field errors and from the latest alert dialog.
 */
package com.norratia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.norratia.stubs.StubServer;

/** The account pages against the backend stand-in, hosted on the Profile tab of NorratiaActivity (mode 1). */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	private static final String PASSWORD = "secret1";

	private SectionFragmentManager tabs;
	private SharedPreferences prefs;

	@Before
	public void start() {
		// Returns the shared server instance, which tests also use to queue failed requests with
		// failNext.
		StubServer.ensureStarted();
		Norratia.start(Robolectric.buildActivity(Activity.class).setup().get(), "key", "secret");
		prefs = Norratia.getPreferences();
		// Removes profile keys left by an earlier test so every test starts signed out.
		prefs.edit().clear().commit();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NorratiaActivity.class).putExtra("mode", 1);
		NorratiaActivity activity = Robolectric.buildActivity(NorratiaActivity.class, intent).setup().get();
		// Tab index 1 is the Profile tab, the same index that top() reads through peekFragment(1).
		activity.getActionBar().selectTab(activity.getActionBar().getTabAt(1));
		tabs = activity.getTabFragmentManager();
		idle();
	}

	private static void idle() {
		// Runs only the work already queued on the main looper; it does not wait for background
		// threads.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (the AsyncTasks work on real threads). */
	private static void await(Callable<Boolean> condition) throws Exception {
		MainLooper.await(condition, 15000);
	}

	private Fragment top() {
		idle();
		// Idling first commits any posted fragment transaction before the top of tab 1's stack is
		// read.
		return tabs.peekFragment(1);
	}

	private View view(String id) {
		// View ids are resolved by name at runtime through Norratia.getResourceId.
		return top().getView().findViewById(Norratia.getResourceId("id", id));
	}

	private void type(String id, String text) {
		((EditText) view(id)).setText(text);
	}

	private CharSequence error(String id) {
		return ((EditText) view(id)).getError();
	}

	private void click(String id) {
		view(id).performClick();
		idle();
	}

	/** A link clicked in the page's web view. */
	private void link(WebView webView, String url) {
		// Calls the web view's client directly, as if the page had followed the link; the boolean
		// it returns is ignored here.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
		idle();
	}

	private void profileLink(String url) {
		link(((ProfileFragment) top()).webView, url);
	}

	private static AlertDialog dialogAfter(final AlertDialog before) throws Exception {
		// Compares identity, so a dialog counts only when it is a different object from the one
		// seen before the action.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String text(AlertDialog dialog) {
		return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
	}

	private static String newName() {
		// Nanoseconds modulo 10^11 written in base 36 have at most 8 digits, so the name is at
		// most 9 characters and changes between calls.
		return "u" + Long.toString(System.nanoTime() % 100000000000L, 36);
	}

	/** Fills in and sends the create-profile form; returns the confirm dialog, or null when the form was refused. */
	private AlertDialog submitProfile(String username, String password, String email) {
		// A refused form shows field errors and no new dialog, so comparing against this earlier
		// dialog tells the two cases apart.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		type("username", username);
		type("password", password);
		type("email", email);
		click("createProfile");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirm dialog is only shown here; the caller must press its positive button for the
		// request to be sent.
		return confirm == before ? null : confirm;
	}

	/** Creates a profile through the profile page's kc-create link. */
	private void createProfile(String username, String email) throws Exception {
		profileLink("kc-create://");
		AlertDialog confirm = submitProfile(username, PASSWORD, email);
		// Title and message of the confirm dialog, joined by text().
		assertEquals("Is your email correct?: You entered " + email + ". Is that right?", text(confirm));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The token is written only after the server answers on a background thread, so its
		// arrival marks success.
		await(() -> prefs.contains("profileUserToken"));
	}

	private void signIn(String username, String password) {
		profileLink("kc-signin://");
		type("username", username);
		type("password", password);
		click("signIn");
	}

	private void openSettings() {
		profileLink("kc-settings://");
		assertTrue(top() instanceof ProfileSettingsFragment);
	}

	@Test
	public void createProfileStoresTheAccountAndShowsTheProfileAgain() throws Exception {
		String name = newName();
		createProfile(name, name + "@example.com");

		assertEquals(name, prefs.getString("profileUsername", null));
		assertEquals(name + "@example.com", prefs.getString("profileEmail", null));
		assertFalse(prefs.getString("profileUserToken", "").isEmpty());
		// The page may return to ProfileFragment only after the server reply, hence the wait.
		await(() -> top() instanceof ProfileFragment);
	}

	@Test
	public void signInThenSettingsShowTheName() throws Exception {
		String name = newName();
		createProfile(name, name + "@example.com");
		// Clearing preferences signs the device out while the server account remains for signIn to
		// find.
		prefs.edit().clear().commit();

		signIn(name, PASSWORD);
		// Waits for both the stored name and the return to the profile page.
		await(() -> name.equals(prefs.getString("profileUsername", null)) && top() instanceof ProfileFragment);
		openSettings();
		assertEquals(name, ((TextView) view("norratiaUsernameText")).getText().toString());
	}

	@Test
	public void wrongPasswordShowsTheSignInError() throws Exception {
		String name = newName();
		createProfile(name, name + "@example.com");
		prefs.edit().clear().commit();

		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		signIn(name, "wrong-password");
		// The dialog carries the server's wrong-password reason, and no token may be stored.
		assertEquals("Sign In Error: Invalid password.", text(dialogAfter(before)));
		assertFalse(prefs.contains("profileUserToken"));

		before = ShadowAlertDialog.getLatestAlertDialog();
		// The next request to user/login/ fails; the form is still filled in, so the same sign-in
		// is sent again and shows the generic failure text.
		StubServer.ensureStarted().failNext("user/login/", 1);
		click("signIn");
		assertEquals("Sign In Error: The request could not be completed. Please try again.", text(dialogAfter(before)));
	}

	@Test
	public void forgotPasswordForAnUnknownName() throws Exception {
		profileLink("kc-signin://");
		// The forgot-password link lives in its own web view, so the link goes to that view's
		// client.
		link((WebView) view("forgotPassword"), "kc-forgotpassword://{}");
		assertTrue(top() instanceof ForgotPasswordFragment);

		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// The prefix keeps the name from matching any account created by these tests.
		type("usernameOrEmail", "nobody_" + newName());
		click("resetPassword");
		assertEquals("No Account Found: Sorry, no account matches that username or email.", text(dialogAfter(before)));
	}

	@Test
	public void changeEmailStoresTheNewOne() throws Exception {
		String name = newName();
		createProfile(name, name + "@example.com");
		openSettings();
		// The first click opens the edit options and the second opens the email change form.
		click("editProfileLayout");
		click("changeEmailLayout");
		assertTrue(top() instanceof ChangeCredsFragment);

		type("currentPasswordEditText", PASSWORD);
		type("newCredEditText", "new" + name + "@example.com");
		type("newCredAgainEditText", "new" + name + "@example.com");
		// A failed request is told on the new email's field.
		StubServer.ensureStarted().failNext("user/changeemail/", 1);
		click("changeCredButton");
		// The error is set after the failed reply, so the test polls for it instead of reading it
		// once.
		await(() -> error("newCredEditText") != null);
		assertEquals("The request could not be completed. Please try again.", error("newCredEditText"));
		// This second send is not failed, so the new email must reach the preferences.
		click("changeCredButton");
		await(() -> ("new" + name + "@example.com").equals(prefs.getString("profileEmail", null)));
	}

	@Test
	public void signOutRemovesTheThreeKeys() throws Exception {
		String name = newName();
		createProfile(name, name + "@example.com");
		openSettings();

		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		click("norratiaSignOutButton");
		// Sign-out first asks for confirmation, and only the positive button signs out.
		dialogAfter(before).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> !prefs.contains("profileUsername") && !prefs.contains("profileEmail") && !prefs.contains("profileUserToken"));
		await(() -> top() instanceof ProfileFragment);
	}

	@Test
	public void confirmDialogsRestoredByTheSystemClose() {
		ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
		ChangeCredsFragment owner = new ChangeCredsFragment();
		owner.credType = ChangeCredsFragment.CredType.EMAIL;
		new SignOutDialog("Twitter", null).show(host.get().getFragmentManager(), "signOut");
		new ChangeCredsDialog(owner).show(host.get().getFragmentManager(), "changed");
		idle();
		// recreate() destroys and rebuilds the activity, as a rotation would, so both dialogs are
		// restored by the system and must close themselves, leaving neither tag.
		host.recreate();
		idle();
		assertNull(host.get().getFragmentManager().findFragmentByTag("signOut"));
		assertNull(host.get().getFragmentManager().findFragmentByTag("changed"));
	}

	@Test
	public void createProfileChecksLengthsFirstAndPutsServerErrorsOnTheirField() throws Exception {
		String taken = newName();
		// Creates an account whose email the last part of the test reuses to get a server error.
		createProfile(taken, taken + "@example.com");
		prefs.edit().clear().commit();

		profileLink("kc-create://");
		// Usernames 5-15 and passwords 6-30 characters; an empty field is reported only once the others pass.
		assertNull(submitProfile("abcd", "12345", ""));
		// "abcd" has 4 characters and "12345" has 5, each one too short; the empty email gets no
		// error because length errors come first.
		assertEquals("Usernames must be at least 5 characters.", error("username"));
		assertEquals("Passwords must be at least 6 characters.", error("password"));
		assertNull(error("email"));
		// 16 and 31 characters, one over each maximum.
		assertNull(submitProfile("abcdefghijklmnop", "1234567890123456789012345678901", "a@example.com"));
		assertEquals("Usernames can be at most 15 characters.", error("username"));
		assertEquals("Passwords can be at most 30 characters.", error("password"));
		// Exactly 15 and 30 characters pass, so only the empty email is reported.
		assertNull(submitProfile("abcdefghijklmno", "123456789012345678901234567890", ""));
		assertNull(error("username"));
		assertNull(error("password"));
		assertEquals("Please enter an email address.", error("email"));

		// The server's error group picks the field: an email in use goes on the email field.
		submitProfile(newName(), PASSWORD, taken + "@example.com").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The in-use answer comes back on a background thread, hence the wait before reading the
		// field.
		await(() -> error("email") != null);
		assertEquals("That email address is already in use.", error("email"));
		// The username and password fields must hold no error, so the server error lands only on
		// the email field.
		assertNull(error("username"));
		assertNull(error("password"));
	}
}
