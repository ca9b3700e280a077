package com.norratia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.norratia.android.AudioSource;
import com.norratia.android.Norratia;
import com.norratia.android.NorratiaActivity;
import com.norratia.android.NorratiaListener;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The game's side of the SDK, run under Robolectric: an Activity stands for the game, Norratia is
 * started with the developer key and secret, a listener prints the events, an AudioSource makes a
 * tone, and a loop plays the game's GL thread while recording; then stop and showView, and it
 * prints what came out. The device's parts are stood in for here: the encoders (pass-through
 * ShadowMediaCodec), the frame the thumbnail is made from, the ANDROID_ID and the Movies folder.
 *
 * Run: mvn test -Dtest=HostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    static final int W = 160, H = 120;

    /** A 440 Hz tone, 44100 Hz mono 16-bit, as fast as real time makes it. */
    static final class Tone implements AudioSource {
        private long startNanos = System.nanoTime(), made;

        public int getSampleRate() { return 44100; }
        public int getNumChannels() { return 1; }
        public int getNumBytesPerChannel() { return 2; }
        public synchronized void start() { startNanos = System.nanoTime(); made = 0; }
        public void stop() {}
        public synchronized int getNumAudioSamplesReady() { return (int) ((System.nanoTime() - startNanos) * 44100 / 1000000000L - made); }
        public synchronized void skip() { made += getNumAudioSamplesReady(); }
        public synchronized void obtainAudioSamples(ByteBuffer buffer, int samples) {
            for (int i = 0; i < samples; i++, made++) {
                short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * made / 44100.0));
                buffer.put((byte) s).put((byte) (s >> 8));
            }
        }
    }

    static final NorratiaListener printer = new NorratiaListener() {
        public void NorratiaViewDidAppear() { System.out.println("event: view did appear"); }
        public void NorratiaViewDidDisappear() { System.out.println("event: view did disappear"); }
        public void NorratiaVideoWillBeginUploading(String id, String url) { System.out.println("event: will upload " + id); }
        public void NorratiaVideoUploadProgressed(String id, float progress) { System.out.println("event: upload " + id + " " + progress); }
        public void NorratiaVideoFinishedUploading(String id, boolean ok) { System.out.println("event: uploaded " + id + " " + ok); }
        public void NorratiaVideoSharedTo(String id, String network, boolean ok) { System.out.println("event: shared " + id + " to " + network + " " + ok); }
        public void NorratiaVideoSharedToYoutube(String id, boolean ok) {}
        public void NorratiaVideoSharedToFacebook(String id, boolean ok) {}
        public void NorratiaVideoSharedToTwitter(String id, boolean ok) {}
    };

    /** One frame of the game's GL thread: the game has drawn into its texture 1. */
    static void frame() throws InterruptedException {
        Norratia.onDrawFrame(1, W, H);
        Thread.sleep(16);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        MediaFormat avc = MediaFormat.createVideoFormat("video/avc", W, H);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("device.avc").setIsEncoder(true)
                .setCapabilities(CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc).setIsEncoder(true)
                        .setColorFormats(new int[] { CodecCapabilities.COLOR_FormatYUV420SemiPlanar }).build()).build());
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("device.aac").setIsEncoder(true)
                .setCapabilities(CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1)).build()).build());
        ShadowMediaCodec.addEncoder("device.avc", new ShadowMediaCodec.CodecConfig(W * H * 3 / 2, W * H * 3 / 2, (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder("device.aac", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));

        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "host-example");
        File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        movies.mkdirs();

        Norratia.start(game, "exampleKey", "exampleSecret");
        Norratia.addListener(printer);
        Norratia.setAudioSource(new Tone());

        Norratia.startRecording();
        File manifest = new File(movies, "norratia-manifest.txt");
        while (!manifest.exists())
            frame();
        List<String> lines = Files.readAllLines(manifest.toPath());
        File folder = new File(movies, lines.get(lines.size() - 1).split(" ")[1]);
        String video = new File(folder, "video.mp4").getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + W);
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + H);
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "0");
        ShadowMediaMetadataRetriever.addFrame(video, 0, Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888));

        for (int i = 0; i < 60; i++)
            frame();
        Norratia.pauseRecording();
        for (int i = 0; i < 15; i++)
            frame();
        Norratia.resumeRecording();
        for (int i = 0; i < 30; i++)
            frame();
        Norratia.stopRecording();
        Norratia.showView();
        while (shadowOf(game).peekNextStartedActivity() == null)
            frame();

        System.out.println("video folder: " + folder);
        for (File f : folder.listFiles())
            System.out.println("  " + f.getName() + ": " + f.length() + " bytes");

        Intent intent = shadowOf(game).getNextStartedActivity();
        ActivityController<NorratiaActivity> view = Robolectric.buildActivity(NorratiaActivity.class, intent).setup();
        ActionBar bar = view.get().getActionBar();
        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < bar.getTabCount(); i++)
            tabs.append(i > 0 ? ", " : "").append(bar.getTabAt(i).getText());
        System.out.println("opened " + intent.getComponent().getShortClassName() + " mode " + intent.getIntExtra("mode", -1) + " with tabs: " + tabs);
        view.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
