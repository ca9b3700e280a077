/*
 * Runs the recording pipeline end to end on Robolectric. It uses shadow AVC and AAC encoders that
 * copy input to output, a Tone audio source fed at real-time speed, and Norratia.onDrawFrame
 * called every 10 ms as the game's GL thread would. Each test gets a new temporary base directory
 * for Video. The VideoStatusListener turns the end of a recording into "finished" or "failed"
 * entries in heard, which stopRecording waits for. Because the encoders copy bytes unchanged, the
 * muxed file can be searched for the exact audio or marker bytes that went in. Other tests call
 * VideoWriter, Video, Uploader and AudioInput directly to check muxer ordering, manifest clean-up
 * and audio timestamps.
 */
package com.norratia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * A small frame: one I420 frame is W*H*3/2 = 64*48*3/2 = 4608 bytes.
     */
    static final int W = 64, H = 48;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File base;
    private Activity activity;
    /**
     * The same Tone is installed as Norratia's audio source and read by the assertions.
     */
    private final Tone tone = new Tone();
    /**
     * Filled by the status listener from setUp and read by stopRecording and the assertions.
     */
    private final List<String> heard = new ArrayList<String>();

    /** A 441 Hz mono 16-bit tone at 44100 Hz, as much as real time has made; keeps what it gave. */
    static final class Tone implements AudioSource {
        /**
         * A copy of every byte handed out. It is used to spot when audio starts flowing and to
         * find that audio in the muxed file.
         */
        final ByteArrayOutputStream given = new ByteArrayOutputStream();
        /**
         * skip() increments this under the lock, but the test reads it without the lock; volatile
         * makes the new count visible to the test.
         */
        volatile int skips;
        /**
         * made counts samples handed out or skipped since start(). Ready samples are measured
         * against it.
         */
        private long startNanos = System.nanoTime(), made;

        public int getSampleRate() { return 44100; }
        public int getNumChannels() { return 1; }
        public int getNumBytesPerChannel() { return 2; }
        public synchronized void start() { startNanos = System.nanoTime(); made = 0; }
        public void stop() {}
        /**
         * Samples due at 44100 Hz since start, minus those already taken. For example, 10 ms after
         * start with nothing taken gives 10,000,000 * 44100 / 1e9 = 441.
         */
        public synchronized int getNumAudioSamplesReady() { return (int) ((System.nanoTime() - startNanos) * 44100 / 1000000000L - made); }
        /**
         * Throws away everything ready by moving made forward, so nothing piles up while paused,
         * and counts the call.
         */
        public synchronized void skip() { made += getNumAudioSamplesReady(); skips++; }
        /**
         * Writes n 16-bit samples. The sine's phase comes from made, so skipped samples leave a
         * gap in the wave; at 441 Hz one period is 100 samples.
         */
        public synchronized void obtainAudioSamples(ByteBuffer buffer, int n) {
            for (int i = 0; i < n; i++, made++) {
                short s = (short) (8000 * Math.sin(2 * Math.PI * 441 * made / 44100.0));
                // Little-endian: the low byte comes first.
                byte[] le = { (byte) s, (byte) (s >> 8) };
                buffer.put(le);
                given.write(le, 0, 2);
            }
        }
    }

    /** The encoders are the device's: a pass-through AVC encoder taking I420 and an AAC one. */
    static void registerEncoders() {
        // The formats match the W x H frame and the tone's 44100 Hz mono audio.
        MediaFormat avc = MediaFormat.createVideoFormat("video/avc", W, H);
        MediaFormat aac = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
        // The AVC codec offers only COLOR_FormatYUV420Planar as its colour format.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc").setIsEncoder(true)
                .setCapabilities(CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc).setIsEncoder(true)
                        .setColorFormats(new int[] { CodecCapabilities.COLOR_FormatYUV420Planar }).build()).build());
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.aac").setIsEncoder(true)
                .setCapabilities(CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).setIsEncoder(true).build()).build());
        // Input and output buffers hold one I420 frame (4608 bytes), and the lambda copies input
        // straight to output.
        ShadowMediaCodec.addEncoder("test.avc", new ShadowMediaCodec.CodecConfig(W * H * 3 / 2, W * H * 3 / 2, (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder("test.aac", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
    }

    @Before
    public void setUp() throws Exception {
        base = tmp.newFolder();
        // Each test's recordings and manifest go into a new temporary folder.
        Video.setBaseDirectory(base.getPath());
        registerEncoders();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        Norratia.start(activity, "key12345", "secret12345");
        Norratia.setAudioSource(tone);
        Norratia.setVideoStatusListener(new VideoStatusListener() {
            protected void localVideoReady(Video video) { heard.add("finished"); }
            protected void localVideoFailed(Video video) { heard.add("failed"); }
            protected void videoIdReady(Video video) {}
            protected void uploaded(Video video) {}
            protected void uploadFailed(Video video) {}
        });
    }

    /** Plays the game's GL thread, a frame each 10 ms, until done holds (at most 10 s). */
    private static void playUntil(Callable<Boolean> done) throws Exception {
        // Up to 1000 rounds of a frame, a 10 ms sleep and an idle, about 10 s. Idling runs the
        // callbacks that recording threads post to the main looper, such as the status listener.
        for (int i = 0; i < 1000 && !done.call(); i++) {
            Norratia.onDrawFrame(7, W, H);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.call());
    }

    private void play(int frames) throws Exception {
        int[] n = { 0 };
        // Counts the checks: the condition stays false for the first frames checks, so play(20)
        // draws exactly 20 frames.
        playUntil(() -> n[0]++ >= frames);
    }

    /** Starts recording and plays until the audio flows; returns the new video's folder. */
    private File startRecording() throws Exception {
        Norratia.startRecording();
        // Waiting for audio makes sure the recorder is running before a test pauses or stops it.
        playUntil(() -> tone.given.size() > 0);
        List<String> manifest = Files.readAllLines(new File(base, "norratia-manifest.txt").toPath());
        // The newest video is on the last manifest line, and its second space-separated field is
        // the folder name, as in "2 busyFolder".
        File folder = new File(base, manifest.get(manifest.size() - 1).split(" ")[1]);
        String video = new File(folder, "video.mp4").getAbsolutePath();
        // Size, duration and a blank frame are registered with the shadow retriever for this
        // video's path; without these entries it has nothing to return for the file.
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + W);
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + H);
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "0");
        ShadowMediaMetadataRetriever.addFrame(video, 0, Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888));
        return folder;
    }

    private void stopRecording() throws Exception {
        Norratia.stopRecording();
        // Stop only counts as complete once the listener has reported "finished" or "failed".
        playUntil(() -> !heard.isEmpty());
    }

    @Test
    public void recordsFramesAndAudioIntoTheVideoFolderThenShowsTheView() throws Exception {
        File folder = startRecording();
        play(20);
        stopRecording();

        assertEquals("finished", heard.get(0));
        // New video folders are named with 16 letters or digits.
        assertTrue(folder.getName().matches("[a-zA-Z0-9]{16}"));
        byte[] mp4 = Files.readAllBytes(new File(folder, "video.mp4").toPath());
        // The AAC encoder passes bytes through, so the first 512 bytes given by the tone must
        // appear unchanged inside the MP4.
        byte[] firstAudio = java.util.Arrays.copyOf(tone.given.toByteArray(), 512);
        assertTrue("video.mp4 holds the source's audio", indexOf(mp4, firstAudio) >= 0);
        assertTrue(new File(folder, "thumbnail.jpg").length() > 0);

        Norratia.showView();
        // The view is opened with mode 0.
        playUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(NorratiaActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(0, view.getIntExtra("mode", -1));
    }

    @Test
    public void pauseSkipsTheAudio() throws Exception {
        startRecording();
        Norratia.pauseRecording();
        int skips = tone.skips;
        // Waits for two more skips, not one, so at least one whole audio pass has run while paused
        // before the count is taken.
        playUntil(() -> tone.skips > skips + 1);
        int given = tone.given.size();
        play(10);
        // Ten more frames while paused hand out no new audio.
        assertEquals(given, tone.given.size());

        Norratia.resumeRecording();
        // Once resumed, samples are taken from the tone again.
        playUntil(() -> tone.given.size() > given);
        stopRecording();
        assertEquals("finished", heard.get(0));
    }

    @Test
    public void stopWhenNothingRecordsIsHarmlessAndShowViewSaysNoVideo() throws Exception {
        // Stopping when nothing is recording must not throw or report anything.
        Norratia.stopRecording();
        Norratia.showView();
        // The no-video dialog is found by the tag that equals that resource string.
        playUntil(() -> activity.getFragmentManager().findFragmentByTag(
                activity.getString(Norratia.getResourceId("string", "norratiaNoCompleteVideoAvailable"))) instanceof NoVideoDialog);
        // Nothing was written to the base directory, not even a manifest.
        assertEquals(0, base.list().length);
        assertTrue(heard.isEmpty());
    }

    @Test
    public void manifestDeletesOlderFoldersButNotOneUploading() throws Exception {
        File old = new File(base, "oldFolder"), busy = new File(base, "busyFolder");
        assertTrue(new File(old, "sub").mkdirs() && busy.mkdir());
        // Manifest entries are "number folder"; both folders listed here are older than the video
        // made below.
        Files.write(new File(base, "norratia-manifest.txt").toPath(), "1 oldFolder\n2 busyFolder\n".getBytes());
        // Uploader keeps its uploading video ids in a static set; the test reaches it by
        // reflection.
        Set<String> uploading = ReflectionHelpers.getStaticField(Uploader.class, "uploadingVideoIds");
        uploading.add("busyFolder");
        try {
            // Creating a Video cleans up the manifest, deletes listed folders that are not
            // uploading, and creates its own folder.
            Video video = new Video(new VideoWriter());
            assertFalse(old.exists());
            assertTrue(busy.exists());
            assertTrue(new File(base, video.folderName).isDirectory());
            String manifest = new String(Files.readAllBytes(new File(base, "norratia-manifest.txt").toPath()));
            assertTrue(manifest.trim().endsWith(" " + video.folderName));
            assertFalse(manifest.contains("oldFolder"));
        } finally {
            // Removing the id again keeps the static set clean for later tests.
            uploading.remove("busyFolder");
        }
    }

    @Test
    public void aFolderThatCannotBeWrittenFailsTheRecordingWithOrWithoutTheMuxer() throws Exception {
        // The base directory is a plain file, so no video folder can be created under it.
        Video.setBaseDirectory(tmp.newFile().getPath());
        int sdk = Build.VERSION.SDK_INT;
        try {
            // Runs once at the current SDK and once at 17. MediaMuxer only exists from API 18, so
            // 17 exercises the path without the muxer.
            for (int api : new int[] { sdk, 17 }) {
                ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", api);
                heard.clear();
                Norratia.startRecording();
                play(20);
                stopRecording();
                assertEquals("failed", heard.get(0));
            }
        } finally {
            // SDK_INT is static, so it is restored even if an assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /** A started encoder with data queued, as the writer's drain finds it. */
    private static MediaCodec encoder(String name, MediaFormat format, String data) throws Exception {
        // One input buffer is filled with the string's bytes, so the pass-through encoder outputs
        // exactly those bytes after its format change.
        MediaCodec codec = MediaCodec.createByCodecName(name);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        int i = codec.dequeueInputBuffer(0);
        codec.getInputBuffers()[i].put(data.getBytes());
        codec.queueInputBuffer(i, 0, data.length(), 0, 0);
        return codec;
    }

    @Test
    public void outputReadyBeforeTheOtherTrackHasItsFormatIsWrittenOnceTheMuxerStarts() throws Exception {
        MediaFormat avc = MediaFormat.createVideoFormat("video/avc", W, H);
        MediaFormat aac = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
        // Video output before the audio format is known.
        VideoWriter writer = new VideoWriter();
        Video video = new Video(writer);
        writer.audioSource = tone;
        writer.videoCodec = encoder("test.avc", avc, "picture");
        // The first drain gets the format change and the second gets "picture", while the audio
        // track has no format yet and the muxer cannot start.
        writer.drainVideo();
        writer.drainVideo();
        writer.audioCodec = encoder("test.aac", aac, "sound");
        // With the audio format now known the muxer can start, and the held "picture" output must
        // be written to the file.
        writer.drainVideo();
        writer.drainVideo();
        assertTrue(indexOf(Files.readAllBytes(video.getVideoFile().toPath()), "picture".getBytes()) >= 0);

        // Audio output before the video format is known.
        writer = new VideoWriter();
        video = new Video(writer);
        writer.audioSource = tone;
        writer.audioCodec = encoder("test.aac", aac, "sound");
        // drainAudio is private, so it is called by reflection; the two calls give the format
        // change and then "sound".
        ReflectionHelpers.callInstanceMethod(writer, "drainAudio");
        ReflectionHelpers.callInstanceMethod(writer, "drainAudio");
        writer.videoCodec = encoder("test.avc", avc, "picture");
        writer.drainVideo();
        assertTrue(indexOf(Files.readAllBytes(video.getVideoFile().toPath()), "sound".getBytes()) >= 0);
    }

    @Test
    public void audioTimeKeepsCountingPast35Minutes() throws Exception {
        MediaCodec codec = MediaCodec.createByCodecName("test.aac");
        codec.configure(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        AudioInput input = new AudioInput();
        input.initialize(new CodecConfig(codec, null, null), tone);
        // Thirty-six minutes of samples is 36*60*44100 = 95,256,000. The expected time is
        // 2,160,000,000 µs, above int's maximum of 2,147,483,647, whereas 35 minutes
        // (2,100,000,000) still fits.
        ReflectionHelpers.setField(input, "samplesQueued", 36 * 60 * 44100);
        // The sleep gives the tone about 441 samples ready to queue.
        Thread.sleep(10);
        input.queueFrame(null);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        codec.dequeueOutputBuffer(info, 0); // the format
        codec.dequeueOutputBuffer(info, 0);
        assertEquals(36 * 60 * 1000000L, info.presentationTimeUs);
    }

    /**
     * A plain search that returns the first offset where part occurs, or -1 when it does not occur
     * or is longer than data.
     */
    static int indexOf(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++)
                if (data[i + j] != part[j])
                    continue outer;
            return i;
        }
        return -1;
    }
}
