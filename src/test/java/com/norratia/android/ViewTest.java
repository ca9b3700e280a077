/*
 * Drives NorratiaActivity under Robolectric and checks its action-bar tabs, how its web pages
 * route tapped links, and the per-tab page stacks of its SectionFragmentManager. Before each test
 * the SDK is started with a plain set-up Activity, and open() then launches NorratiaActivity with
 * a "mode" extra. Each helper that acts (open, select, click) ends by idling the main looper, so
 * work posted to the main thread has run before any assertion. Stack tests read a tab's top page
 * with peekFragment(tab index).
 */
package com.norratia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ViewTest {

	/** A page with a view and a counted reload(). */
	public static class Counting extends Fragment {
		int reloads;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return new View(getActivity());
		}

		public void reload() {
			reloads++;
		}
	}

	@Before
	public void start() {
		Norratia.start(Robolectric.buildActivity(Activity.class).setup().get(), "key", "secret");
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static NorratiaActivity open(int mode) {
		// The tests expect mode 1 to give the tabs Watch, Profile, Close, and mode 0 to put Share
		// in front of them.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NorratiaActivity.class).putExtra("mode", mode);
		NorratiaActivity activity = Robolectric.buildActivity(NorratiaActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	private static String tabs(NorratiaActivity activity) {
		ActionBar bar = activity.getActionBar();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < bar.getTabCount(); i++) {
			// Joins the tab texts with single spaces, e.g. tabs Watch, Profile and Close give
			// "Watch Profile Close".
			text.append(i > 0 ? " " : "").append(bar.getTabAt(i).getText());
		}
		return text.toString();
	}

	private static void select(NorratiaActivity activity, int tab) {
		activity.getActionBar().selectTab(activity.getActionBar().getTabAt(tab));
		idle();
	}

	private static void click(WebFragment page, String url) {
		// Hands the URL straight to the page's WebViewClient, as a tapped link would reach it, so
		// the kc- links below are routed without loading anything.
		shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, url);
		idle();
	}

	@Test
	public void modesOpenWithTheirTabs() {
		assertEquals("Watch Profile Close", tabs(open(1)));
		assertEquals("Share Watch Profile Close", tabs(open(0)));
	}

	@Test
	public void closeTabFinishes() {
		NorratiaActivity activity = open(0);
		assertFalse(activity.isFinishing());
		// In mode 0 the tabs are Share, Watch, Profile, Close, so index 3 is Close.
		select(activity, 3);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void playerLinkOnWatchPagePushesPlaylistAndBackPopsIt() throws Exception {
		NorratiaActivity activity = open(1);
		SectionFragmentManager stacks = activity.getTabFragmentManager();
		WatchFragment watch = (WatchFragment) stacks.peekFragment(0);
		String json = "{\"title\":\"T\",\"video_url\":\"https://www.norratia.com/v.mp4\",\"video_id\":\"9\"}";
		// Registers the URL with the shadow media player as 1000 ms long with no preparation
		// delay, so a player given it can be prepared.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://www.norratia.com/v.mp4"), new ShadowMediaPlayer.MediaInfo(1000, 0));

		// The JSON goes URL-encoded in the kc-player link; the new top of the Watch stack must be
		// a PlaylistFragment holding it as "jsonString".
		click(watch, "kc-player://" + URLEncoder.encode(json, "UTF-8"));
		PlaylistFragment player = (PlaylistFragment) stacks.peekFragment(0);
		assertEquals(new JSONObject(json).toString(), player.getArguments().getString("jsonString"));

		activity.onBackPressed();
		idle();
		assertSame(watch, stacks.peekFragment(0));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void webLinkOnProfilePagePushesOtherProfile() {
		NorratiaActivity activity = open(1);
		select(activity, 1);
		SectionFragmentManager stacks = activity.getTabFragmentManager();

		ProfileFragment profile = (ProfileFragment) stacks.peekFragment(1);
		// A target_user without a value pushes nothing.
		click(profile, "kc-web://www.norratia.com/api/profile/?target_user=");
		assertSame(profile, stacks.peekFragment(1));
		click(profile, "kc-web://www.norratia.com/api/profile/?target_user=7");
		Fragment other = stacks.peekFragment(1);
		assertTrue(other instanceof ProfileOtherFragment);
		assertEquals("profile", other.getArguments().getString("apiKey"));
		assertEquals("7", other.getArguments().getString("targetUser"));
		// A target_user key with no "=" at all, followed from the other-profile page, must push
		// nothing either.
		click((ProfileOtherFragment) other, "kc-web://www.norratia.com/api/follow/followerlist/?target_user");
		assertSame(other, stacks.peekFragment(1));
	}

	@Test
	public void offlineConnectionTabShowsNoInternetDialog() {
		NorratiaActivity activity = open(0);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(null);

		// Index 1 is Watch in mode 0; reaching it with no active network must show the dialog.
		select(activity, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("No Internet Connection", shadowOf(dialog).getTitle().toString());
	}

	@Test
	public void backKeepsFirstPageAndReloadsRegisteredClassOnce() throws Exception {
		NorratiaActivity activity = open(1);
		SectionFragmentManager stacks = activity.getTabFragmentManager();
		Fragment watch = stacks.peekFragment(0);
		// With only its first page on the stack, back() returns false and keeps that page.
		assertFalse(stacks.back());
		assertSame(watch, stacks.peekFragment(0));

		Counting below = new Counting();
		// Leaves the Watch stack as watch, below, and a second Counting on top.
		for (Fragment page : new Fragment[] { below, new Counting() }) {
			stacks.replaceCurrentFragment(page);
			idle();
		}
		stacks.registerReloadClass(Counting.class);
		assertTrue(stacks.back());
		stacks.replaceCurrentFragment(new Counting());
		idle();
		assertTrue(stacks.back());
		// below reaches the top after both back() calls, yet the test expects one reload, so the
		// registration is expected to apply only once.
		assertEquals(1, below.reloads);

		// Logout pops off the UI thread.
		Thread logout = new Thread(() -> stacks.popToFragment(WatchFragment.class));
		// join() waits for popToFragment to return, and idle() runs what it posted to the main
		// looper before the check.
		logout.start();
		logout.join();
		idle();
		assertSame(watch, stacks.peekFragment(0));
	}
}
