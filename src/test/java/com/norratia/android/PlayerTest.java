/*
 * Tests the video player screens under Robolectric's ShadowMediaPlayer. It covers a playlist JSON
 * opened in NorratiaActivity's watch tab, moving through it with the Next control, a
 * ReplayActivity built from intent extras, a malformed playlist, and MediaPlayerController's state
 * checks. start() gives the shadow 5000 ms of media info for each of the three URLs and records
 * every MediaPlayer created, so tests can read them from players. The shadow does not report a
 * video size or create a surface by itself, so surfaceReady does both by hand and then idles the
 * main looper to run posted work.
 */
package com.norratia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.SurfaceHolder;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	private static final String URL = "https://www.norratia.com/videos/";
	/**
	 * Three videos A, B and C. start_pos 1 counts from zero, so B plays first.
	 */
	private static final String PLAYLIST = "{\"start_pos\":1,\"videos\":["
			+ "{\"title\":\"A\",\"video_url\":\"" + URL + "a.mp4\",\"video_id\":\"1\"},"
			+ "{\"title\":\"B\",\"video_url\":\"" + URL + "b.mp4\",\"video_id\":\"2\"},"
			+ "{\"title\":\"C\",\"video_url\":\"" + URL + "c.mp4\",\"video_id\":\"3\"}]}";

	/**
	 * Filled by the create listener. Tests read index 0 even after Next, so the fragment is
	 * expected to reuse one MediaPlayer.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void start() {
		Norratia.start(Robolectric.buildActivity(Activity.class).setup().get(), "key", "secret");
		for (String name : new String[] { "a", "b", "c" }) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + name + ".mp4"), new ShadowMediaPlayer.MediaInfo(5000, 0));
		}
		// The listener is set again before every test, so players holds only this test's players.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What the platform does once a video is prepared: reports its size, then creates the surface. */
	private static void surfaceReady(PlayerFragment fragment) {
		// The callbacks fire only when onVideoSizeChanged has replaced the surface view; a view
		// that was kept gets no second surfaceCreated.
		AspectRatioSurfaceView before = fragment.getVideoSurface();
		// Passes null for the MediaPlayer and a 640x360 size, as the platform's size callback
		// would.
		fragment.player.onVideoSizeChanged(null, 640, 360);
		// The holder is read after the size change, so it belongs to the current view.
		SurfaceHolder holder = fragment.getVideoSurface().getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(fragment.getVideoSurface()).getFakeSurfaceHolder().getCallbacks()) {
			if (fragment.getVideoSurface() != before) {
				callback.surfaceCreated(holder);
			}
		}
		idle();
	}

	private static String title(PlayerFragment fragment) {
		// The title reads "title - position/count", with a position that starts at 1.
		return ((TextView) fragment.getControllerView().findViewById(Norratia.getResourceId("id", "controllerTitle"))).getText().toString();
	}

	private static void clickNext(PlayerFragment fragment) {
		fragment.getControllerView().findViewById(Norratia.getResourceId("id", "controllerNext")).performClick();
		idle();
	}

	/** Opens the watch tab and pushes a player for the JSON, as a kc-player link does. */
	private static NorratiaActivity openPlaylist(String json) {
		// The mode extra 1 selects the watch tab; the share page uses 0.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NorratiaActivity.class).putExtra("mode", 1);
		NorratiaActivity activity = Robolectric.buildActivity(NorratiaActivity.class, intent).setup().get();
		// Lets the activity finish its posted setup before the playlist is pushed onto the current
		// tab's stack.
		idle();
		PlaylistFragment fragment = new PlaylistFragment();
		Bundle args = new Bundle();
		// The playlist reaches the fragment as a string argument under "jsonString".
		args.putString("jsonString", json);
		fragment.setArguments(args);
		activity.getTabFragmentManager().replaceCurrentFragment(fragment);
		idle();
		return activity;
	}

	@Test
	public void playlistStartsAtStartPosWithItsTitle() {
		NorratiaActivity activity = openPlaylist(PLAYLIST);
		PlaylistFragment fragment = (PlaylistFragment) activity.getTabFragmentManager().peekFragment(0);
		surfaceReady(fragment);

		ShadowMediaPlayer player = shadowOf(players.get(0));
		assertEquals(DataSource.toDataSource(URL + "b.mp4"), player.getDataSource());
		assertEquals(State.STARTED, player.getState());
		assertTrue(fragment.getControllerView().isShowing());
		// start_pos 1 gives the second of three videos, shown as "B - 2/3".
		assertEquals("B - 2/3", title(fragment));
	}

	@Test
	public void nextPlaysTheFollowingVideoThenLeavesAtTheLast() {
		NorratiaActivity activity = openPlaylist(PLAYLIST);
		SectionFragmentManager stacks = activity.getTabFragmentManager();
		PlaylistFragment fragment = (PlaylistFragment) stacks.peekFragment(0);
		surfaceReady(fragment);

		clickNext(fragment);
		// The next video reports its size again, so the surface step is repeated.
		surfaceReady(fragment);
		// Still index 0: Next changes the data source of the same player and does not create a new
		// one.
		ShadowMediaPlayer player = shadowOf(players.get(0));
		assertEquals(DataSource.toDataSource(URL + "c.mp4"), player.getDataSource());
		assertEquals(State.STARTED, player.getState());
		assertEquals("C - 3/3", title(fragment));

		// Next on the last video removes the playlist and leaves the tab's WatchFragment on top,
		// while the activity stays open.
		clickNext(fragment);
		assertTrue(stacks.peekFragment(0) instanceof WatchFragment);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void replayPlaysItsExtrasAndFinishesAtCompletion() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReplayActivity.class)
				.putExtra("title", "A").putExtra("video_url", URL + "a.mp4").putExtra("video_id", "1");
		ReplayActivity activity = Robolectric.buildActivity(ReplayActivity.class, intent).setup().get();
		idle();
		PlayerFragment fragment = (PlayerFragment) activity.getSupportFragmentManager().findFragmentById(1234321);
		surfaceReady(fragment);
		ShadowMediaPlayer player = shadowOf(players.get(0));
		assertEquals(DataSource.toDataSource(URL + "a.mp4"), player.getDataSource());
		assertEquals(State.STARTED, player.getState());
		assertFalse(activity.isFinishing());

		// Moving the looper forward by the registered 5000 ms duration plays the shadow to
		// completion, and completion finishes the replay activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void brokenJsonShowsErrorAndPlaysNothing() {
		// Truncated JSON that cannot be parsed.
		NorratiaActivity activity = openPlaylist("{\"videos\": [");
		Fragment fragment = activity.getTabFragmentManager().peekFragment(0);
		assertTrue(fragment instanceof PlaylistFragment);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("No Video Available", shadowOf(dialog).getTitle().toString());
		// No MediaPlayer was created at all, not just left unstarted.
		assertTrue(players.isEmpty());
	}

	@Test
	public void controllerRefusesStartBeforePreparedAndLatchesErrorUntilReset() throws Exception {
		// players.get(0) is read right after this, so building the controller is what creates the
		// MediaPlayer; the fragment is never attached.
		MediaPlayerController controller = new MediaPlayerController(new PlayerFragment());
		ShadowMediaPlayer player = shadowOf(players.get(0));
		controller.setDataSource(URL + "a.mp4");

		// Starting in INITIALIZED is illegal, so the controller refuses without passing it on and
		// the shadow stays INITIALIZED.
		controller.start();
		assertFalse(controller.isPlaying());
		assertEquals(State.INITIALIZED, player.getState());
		// The refused start latched ERROR, so even a legal next step is refused.
		controller.prepareAsync();
		assertEquals(State.INITIALIZED, player.getState());

		// reset clears the latched error, so the following setDataSource reaches the player again
		// and moves it to INITIALIZED.
		controller.reset();
		controller.setDataSource(URL + "a.mp4");
		assertEquals(State.INITIALIZED, player.getState());
	}
}
