/*
 * Tests the Share page of NorratiaActivity, opened with mode 0 over a finished recording, against
 * StubServer. StubServer stores uploaded objects, records posts per network, issues access tokens,
 * and can fail or replace its next answers on a path. start() writes the recording's files (an MP4
 * with one AAC track built by mp4parser from hand-made ADTS frames, and a blank JPEG thumbnail),
 * marks the Video finished and gives it to Norratia before the activity is built. Uploads run on
 * real threads, so tests wait with MainLooper.await while it runs the main looper's posted work.
 */
package com.norratia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.scribe.utils.OAuthEncoder;

import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.norratia.android.Video.VideoUploadStatus;
import com.norratia.stubs.StubServer;

/** The Share page (mode 0, tab 0) over a finished recording, uploading to the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A copy-on-write list, because callbacks add to it while the waiting test reads it.
	 */
	private final List<String> heard = new CopyOnWriteArrayList<String>();
	/**
	 * Records upload events and generic share results but ignores the per-network callbacks.
	 */
	private final NorratiaListener listener = new NorratiaListener() {
		public void NorratiaViewDidAppear() {}
		public void NorratiaViewDidDisappear() {}
		public void NorratiaVideoWillBeginUploading(String videoId, String url) { heard.add("begin " + videoId); }
		public void NorratiaVideoUploadProgressed(String videoId, float progress) { heard.add("progress " + videoId); }
		public void NorratiaVideoFinishedUploading(String videoId, boolean ok) { heard.add("finished " + videoId + " " + ok); }
		public void NorratiaVideoSharedTo(String videoId, String network, boolean ok) { heard.add("shared " + network + " " + ok); }
		public void NorratiaVideoSharedToYoutube(String videoId, boolean ok) {}
		public void NorratiaVideoSharedToFacebook(String videoId, boolean ok) {}
		public void NorratiaVideoSharedToTwitter(String videoId, boolean ok) {}
	};

	private StubServer stub;
	private Video video;
	private NorratiaActivity activity;

	/** A recording as RecordingThread makes it, with a small MP4 (muxed by mp4parser) and a JPEG thumbnail. */
	@Before
	public void start() throws Exception {
		// The server lasts for the whole run, so tests compare counts taken before they act.
		stub = StubServer.ensureStarted();
		// a device has an ANDROID_ID, which the analytics read
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		Norratia.start(Robolectric.buildActivity(Activity.class).setup().get(), "devkey1", "devsecret1");
		Norratia.setNetworkKeys("fbkey", "fbsecret", "twkey", "twsecret", "ytkey", "ytsecret");
		// Clearing preferences removes tokens saved by earlier tests, so every network starts
		// unlinked.
		Norratia.getPreferences().edit().clear().commit();
		Norratia.addListener(listener);
		Video.setBaseDirectory(folder.getRoot().getPath());
		video = new Video(new VideoWriter());

		ByteArrayOutputStream adts = new ByteArrayOutputStream();
		// Forty frames of 7 header bytes plus 32 payload bytes, 39 bytes each and 1560 in total.
		for (int i = 0; i < 40; i++) {
			// ADTS frame header (AAC LC, 44.1 kHz, stereo, 39 bytes long) and 32 bytes of payload
			adts.write(new byte[] {(byte) 0xFF, (byte) 0xF1, 0x50, (byte) 0x80, 0x04, (byte) 0xFF, (byte) 0xFC});
			adts.write(new byte[32]);
		}
		File aac = folder.newFile("audio.aac");
		Files.write(aac.toPath(), adts.toByteArray());
		Movie movie = new Movie();
		movie.addTrack(new AACTrackImpl(new FileDataSourceImpl(aac)));
		FileOutputStream out = new FileOutputStream(video.getVideoFile());
		new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
		out.close();
		ImageIO.write(new BufferedImage(32, 18, BufferedImage.TYPE_INT_RGB), "jpg", video.getThumbnailFile());
		// The Share page is given a recording already marked finished.
		video.finished = true;
		Norratia.setVideo(video);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NorratiaActivity.class).putExtra("mode", 0);
		activity = Robolectric.buildActivity(NorratiaActivity.class, intent).setup().get();
		// Runs the page's posted setup before a test looks up its views.
		idle();
	}

	@After
	public void stop() {
		Norratia.removeListener(listener);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (the upload works on real threads). */
	private static void await(Callable<Boolean> condition) throws Exception {
		MainLooper.await(condition, 20000);
	}

	private View view(String id) {
		return activity.findViewById(Norratia.getResourceId("id", id));
	}

	private String pageText() {
		return ((TextView) view("shareProgressText")).getText().toString();
	}

	/**
	 * Saves the server-issued token and secret, form-encoded, under the network's preference key,
	 * so the network counts as linked without the login page.
	 */
	private void link(String network, String tokenKey) {
		String[] token = stub.issueAccessToken(network, "player1");
		Norratia.getPreferences().edit().putString(tokenKey, "oauth_token=" + OAuthEncoder.encode(token[0])
				+ "&oauth_token_secret=" + OAuthEncoder.encode(token[1])).commit();
	}

	@Test
	public void sharesTheRecordingAfterUploadingIt() throws Exception {
		link("Twitter", "twitter_token");
		link("Facebook", "facebook_token");
		// Baseline count, since Facebook posts made by earlier tests are still on the server.
		int facebookPosts = stub.posts("Facebook").size();
		((EditText) view("shareMessageText")).setText("My best run");
		((CheckBox) view("shareTwitterBox")).setChecked(true);
		((CheckBox) view("shareFacebookBox")).setChecked(true);
		view("shareButton").performClick();
		await(() -> heard.contains("shared Twitter true") && heard.contains("shared Facebook true"));

		String id = video.videoId;
		// The video is stored under its bucket and id, and the thumbnail under the thumbnail
		// bucket and id plus "-thumbnail".
		assertArrayEquals(Files.readAllBytes(video.getVideoFile().toPath()), stub.objects().get(video.videoBucketName + "/" + id));
		assertArrayEquals(Files.readAllBytes(video.getThumbnailFile().toPath()),
				stub.objects().get(video.thumbnailBucketName + "/" + id + "-thumbnail"));
		assertTrue(heard.contains("begin " + id));
		assertTrue(heard.contains("progress " + id));
		assertTrue(heard.contains("finished " + id + " true"));
		assertEquals(Norratia.getString("norratiaUploadFinished"), pageText());
		assertEquals(VideoUploadStatus.KC_UPLOAD_COMPLETED, video.uploadStatus);
		String url = "https://www.video-host.example/v/" + id;
		// The tweet is the typed message, a space, and the video's URL.
		assertEquals(Arrays.asList("My best run " + url), postsWith("Twitter", url));
		assertEquals(facebookPosts + 1, stub.posts("Facebook").size());
	}

	/** The stand-in's posts on that network that hold the URL (its posts last for the whole run). */
	private List<String> postsWith(String network, String url) {
		List<String> found = new ArrayList<String>();
		for (String post : stub.posts(network))
			if (post.contains(url))
				found.add(post);
		return found;
	}

	@Test
	public void anUnlinkedNetworkIsLoggedInBeforeTheUpload() throws Exception {
		// Baseline taken so the test can show the login comes before any upload.
		int objects = stub.objects().size();
		((CheckBox) view("shareTwitterBox")).setChecked(true);
		view("shareButton").performClick();
		final Intent[] started = new Intent[1];
		// The login page is started from Norratia's own activity, so that activity's shadow
		// records the intent.
		await(() -> (started[0] = shadowOf(Norratia.getActivity()).getNextStartedActivity()) != null);
		assertEquals(WebActivity.class.getName(), started[0].getComponent().getClassName());
		assertEquals(objects, stub.objects().size());
		assertTrue(heard.isEmpty());

		WebActivity page = Robolectric.buildActivity(WebActivity.class, started[0]).setup().get();
		WebView webView = (WebView) page.findViewById(Norratia.getResourceId("id", "webView"));
		// Acts out the login redirect: the page's WebViewClient receives the callback URL carrying
		// a verifier.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "oauth://norratia?oauth_token=x&oauth_verifier=share1");
		// Waits for either result, so a failed share fails the assertion below and does not time
		// out.
		await(() -> heard.contains("shared Twitter true") || heard.contains("shared Twitter false"));
		assertTrue(heard.contains("shared Twitter true"));
		assertEquals(1, postsWith("Twitter", "https://www.video-host.example/v/" + video.videoId).size());
	}

	@Test
	public void fourFailuresInARowShowTheRetryImageWhichStartsAgain() throws Exception {
		// The next four requests for upload params fail.
		stub.failNext("video/upload/params/", 4);
		view("shareButton").performClick();
		await(() -> view("shareRetryImage").getVisibility() == View.VISIBLE);

		// Three failures are retried at once; only the fourth is reported.
		assertEquals(1, heard.size());
		// No video id was ever obtained, so the failure is reported with a null id.
		assertEquals("finished null false", heard.get(0));
		assertEquals(Norratia.getString("norratiaUploadFailed"), pageText());
		// The status goes back to READY so the retry image can start a new upload.
		assertEquals(VideoUploadStatus.KC_UPLOAD_READY, video.uploadStatus);

		view("shareRetryImage").performClick();
		await(() -> Norratia.getString("norratiaUploadFinished").equals(pageText()));
		assertTrue(heard.contains("finished " + video.videoId + " true"));
		assertTrue(stub.objects().containsKey(video.videoBucketName + "/" + video.videoId));
	}

	@Test
	public void anAnswerLackingAFieldIsRetriedLikeAFailure() throws Exception {
		// Each "{}" answer lacks its fields and counts as a failure, so two retries happen before
		// success.
		stub.answerNext("video/upload/params/", "{}");
		stub.answerNext("auth/sts/", "{}");
		view("shareButton").performClick();
		await(() -> Norratia.getString("norratiaUploadFinished").equals(pageText()));
		assertEquals(2, video.uploadRetryCount);
		assertTrue(heard.contains("finished " + video.videoId + " true"));
	}

	@Test
	public void aFourthFailureWithoutAListenerIsOnlyNotified() throws Exception {
		stub.failNext("video/upload/params/", 1);
		video.setListener(null);
		video.uploadRetryCount = 3;
		// The run happens on the test thread; a retry count of 3 makes this single failure the
		// fourth, and with no status listener only the NorratiaListener hears it.
		new Uploader(null, null).new RequestVideoId(video, new Sharer()).run();
		assertEquals(Arrays.asList("finished null false"), heard);
		assertEquals(VideoUploadStatus.KC_UPLOAD_READY, video.uploadStatus);
	}

	@Test
	public void theAuthenticationHashKeepsALeadingZero() throws Exception {
		Norratia.getPreferences().edit().putString("profileUserToken", "token6").commit();
		// The request body built for "profile" carries the authentication_hash.
		JSONObject sent = new JSONObject(EntityUtils.toString(NorratiaApi.buildJsonPost("profile", new JSONObject()).getEntity()));
		// MD5 of "devkey1" + ANDROID_ID + "token6" + "devsecret1"
		assertEquals("0fb1e29cc816811b2c961233ae80fc03", sent.getString("authentication_hash"));
	}

	@Test
	public void aCompletedVideoOnlyHearsTheCompletionAgain() throws Exception {
		// With the upload already completed, a share click only shows the finished text again and
		// fires no events.
		video.uploadStatus = VideoUploadStatus.KC_UPLOAD_COMPLETED;
		view("shareButton").performClick();
		await(() -> Norratia.getString("norratiaUploadFinished").equals(pageText()));
		assertTrue(heard.isEmpty());
		assertEquals(VideoUploadStatus.KC_UPLOAD_COMPLETED, video.uploadStatus);
	}
}
