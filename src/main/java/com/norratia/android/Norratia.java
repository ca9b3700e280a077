package com.norratia.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Log;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * The SDK's entry point: the game starts it with its Activity and developer key, registers
 * listeners, and drives recording through these static calls.
 */
public final class Norratia
{
    /**
     * Writes the SDK's log lines to android.util.Log under one tag.
     */
    public static final class NorratiaLog
    {
        private static final String TAG = "Norratia";

        public static void logVerbose(String message) { Log.v(TAG, message); }
        public static void logInfo(String message) { Log.i(TAG, message); }
        public static void logWarning(String message) { Log.w(TAG, message); }
        public static void logError(String message) { Log.e(TAG, message); }
    }

    static final NorratiaLog log = new NorratiaLog();

    private static Activity activity;
    private static String appKey;
    private static String appSecret;
    /** Registered once per process, however often start is called. */
    private static UnityListener unityListener;
    private static AuthCenter authCenter;
    private static Video video;
    private static final CopyOnWriteArrayList<NorratiaListener> listeners = new CopyOnWriteArrayList<NorratiaListener>();

    private static int videoBitRate = 2000000;
    private static float videoFrameRate = 30f;
    private static int videoFrameInterval = 1;
    private static String defaultYoutubeDescription;
    private static String defaultFacebookDescription;
    private static String defaultTwitterDescription;
    private static String defaultYoutubeKeywords;
    private static boolean antiSocial;

    private Norratia() {}

    /**
     * Starts the SDK for the game's activity with the developer key and secret. When the game runs
     * in Unity, a UnityListener is registered so every event reaches UnitySendMessage.
     */
    public static void start(Activity gameActivity, String developerKey, String developerSecret)
    {
        activity = gameActivity;
        appKey = developerKey;
        appSecret = developerSecret;
        try {
            Class<?> unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
            Method sendMessage = unityPlayer.getMethod("UnitySendMessage", String.class, String.class, String.class);
            if (unityListener == null)
            {
                unityListener = new UnityListener(unityPlayer, sendMessage);
                addListener(unityListener);
            }
        } catch (ClassNotFoundException e) {
            log.logVerbose("Unity not found; no Unity listener registered.");
        } catch (NoSuchMethodException e) {
            log.logWarning("UnityPlayer has no UnitySendMessage; no Unity listener registered.");
        }
        startRecordingThread();
    }

    /**
     * The keys and secrets of the game's own Facebook, Twitter and YouTube apps, used to link
     * those networks.
     */
    public static void setNetworkKeys(String facebookKey, String facebookSecret, String twitterKey,
                                      String twitterSecret, String youtubeKey, String youtubeSecret)
    {
        getAuthCenter().setNetworkKeys(facebookKey, facebookSecret, twitterKey, twitterSecret, youtubeKey, youtubeSecret);
    }

    public static void addListener(NorratiaListener listener) { listeners.addIfAbsent(listener); }
    public static void removeListener(NorratiaListener listener) { listeners.remove(listener); }

    public static void setDefaultYoutubeDescription(String description) { defaultYoutubeDescription = description; }
    public static void setDefaultFacebookDescription(String description) { defaultFacebookDescription = description; }
    public static void setDefaultTwitterDescription(String description) { defaultTwitterDescription = description; }
    public static void setDefaultYoutubeKeywords(String keywords) { defaultYoutubeKeywords = keywords; }

    static Activity getActivity() { return activity; }
    static String getAppKey() { return appKey; }
    static String getAppSecret() { return appSecret; }

    static SharedPreferences getPreferences()
    {
        return activity.getSharedPreferences(Uploader.RequestVideoId.PREFS_NAME, Context.MODE_PRIVATE);
    }

    static synchronized AuthCenter getAuthCenter()
    {
        if (authCenter == null)
            authCenter = new AuthCenter();
        return authCenter;
    }

    /** The last finished recording, which the Share page shows. */
    static void setVideo(Video finished) { video = finished; }
    static Video getVideo() { return video; }

    /** Resources are looked up by name in the host app, which merges the SDK's resources. */
    static int getResourceId(String type, String name)
    {
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }

    static String getString(String name) { return activity.getString(getResourceId("string", name)); }

    static int getColor(String name) { return activity.getResources().getColor(getResourceId("color", name)); }

    static int getScreenOrientation() { return activity.getRequestedOrientation(); }

    static int getVideoBitRate() { return videoBitRate; }
    static float getVideoFrameRate() { return videoFrameRate; }
    static int getVideoFrameInterval() { return videoFrameInterval; }
    static String getDefaultYoutubeDescription() { return defaultYoutubeDescription; }
    static String getDefaultFacebookDescription() { return defaultFacebookDescription; }
    static String getDefaultTwitterDescription() { return defaultTwitterDescription; }
    static String getDefaultYoutubeKeywords() { return defaultYoutubeKeywords; }
    static boolean isAntiSocial() { return antiSocial; }
    static String getBoard() { return android.os.Build.BOARD; }

    static void track(String event, JSONObject metadata, NorratiaAnalytics.KC_ANALYTICS_TYPE type)
    {
        NorratiaAnalytics.sharedInstance().track(event, metadata, type);
    }

    static void notifyViewDidAppear()
    {
        for (NorratiaListener listener : listeners)
            listener.NorratiaViewDidAppear();
    }

    static void notifyViewDidDisappear()
    {
        for (NorratiaListener listener : listeners)
            listener.NorratiaViewDidDisappear();
    }

    static void notifyVideoWillBeginUploading(String videoId, String url)
    {
        for (NorratiaListener listener : listeners)
            listener.NorratiaVideoWillBeginUploading(videoId, url);
    }

    static void notifyVideoUploadProgressed(String videoId, float progress)
    {
        for (NorratiaListener listener : listeners)
            listener.NorratiaVideoUploadProgressed(videoId, progress);
    }

    static void notifyVideoFinishedUploading(String videoId, boolean success)
    {
        for (NorratiaListener listener : listeners)
            listener.NorratiaVideoFinishedUploading(videoId, success);
    }

    /** Also calls the network's own callback for Facebook, Twitter and YouTube. */
    static void notifyVideoSharedTo(String videoId, String networkName, boolean success)
    {
        for (NorratiaListener listener : listeners)
        {
            listener.NorratiaVideoSharedTo(videoId, networkName, success);
            if ("Facebook".equalsIgnoreCase(networkName))
                listener.NorratiaVideoSharedToFacebook(videoId, success);
            else if ("Twitter".equalsIgnoreCase(networkName))
                listener.NorratiaVideoSharedToTwitter(videoId, success);
            else if ("YouTube".equalsIgnoreCase(networkName))
                listener.NorratiaVideoSharedToYoutube(videoId, success);
        }
    }

    // ---- Recording (start, stop, pause, resume, showView, per-frame GL calls, GPU helpers) ----

    private static final GpuSync gpuSync = new GpuSync();
    private static final Counter viewSync = new Counter();
    private static final SurfaceSyncLock surfaceSyncLock = new SurfaceSyncLock();
    private static RecordingThread recordingThread;
    private static AudioSource audioSource;
    private static VideoStatusListener videoStatusListener;
    private static TextureRenderer textureRenderer;
    /** The GL context textureRenderer was made in; a new context needs a new renderer. */
    private static EGLContext rendererContext;
    private static VideoWriter videoWriter;
    private static EGLContext glContext;
    private static EGLContext readSharedContext;
    private static EGLDisplay readDisplay;
    private static EGLSurface readSurface;
    private static EGLContext readContext;

    /** Called by start: the thread that starts, stops and shows recordings for this activity. */
    private static void startRecordingThread()
    {
        if (recordingThread != null)
            recordingThread.quitSafely();
        recordingThread = new RecordingThread(activity, gpuSync, viewSync);
        recordingThread.start();
        recordingThread.createHandler();
    }

    public static void startRecording() { recordingThread.sendStartRecording(); }
    public static void stopRecording() { recordingThread.sendStopRecording(); }
    public static void pauseRecording() { recordingThread.sendPauseRecording(); }
    public static void resumeRecording() { recordingThread.sendResumeRecording(); }

    /** Opens the view on the last recording, or says there is no complete video. */
    public static void showView() { recordingThread.sendShowView(); }

    /** Opens the view without the Share tab. */
    public static void openVideoEditor() { recordingThread.sendOpenEditor(); }

    /** The game's audio, recorded with the frames from the next recording on; null records none. */
    public static void setAudioSource(AudioSource source) { audioSource = source; }

    /** The listener each new recording's Video gets. */
    static void setVideoStatusListener(VideoStatusListener listener) { videoStatusListener = listener; }

    /**
     * The game calls this on its GL thread once a frame, after drawing the frame into the texture
     * textureId (width x height). It answers the recording thread: a VideoWriter when a recording
     * starts, the showView and input-surface hand-offs. While recording it encodes the frame and
     * advances the audio.
     */
    public static void onDrawFrame(int textureId, int width, int height)
    {
        long now = System.nanoTime();
        surfaceSyncLock.glThread = Thread.currentThread();
        EGLContext currentContext = EGL14.eglGetCurrentContext();
        if (textureRenderer == null || !currentContext.equals(rendererContext))
        {
            rendererContext = currentContext;
            textureRenderer = new TextureRenderer();
            textureRenderer.init();
        }
        synchronized (gpuSync)
        {
            if (gpuSync.signal)
            {
                glContext = currentContext;
                videoWriter = new VideoWriter();
                videoWriter.initialize(createInput(), new Dimensions(width, height), new AudioInput(), audioSource);
                gpuSync.videoWriter = videoWriter;
                gpuSync.clientListener = videoStatusListener;
                gpuSync.signal = false;
                gpuSync.notify();
            }
        }
        synchronized (viewSync)
        {
            if (viewSync.count == 1)
            {
                viewSync.count = 0;
                viewSync.notify();
            }
        }
        synchronized (surfaceSyncLock)
        {
            if (surfaceSyncLock.ready)
            {
                surfaceSyncLock.ready = false;
                surfaceSyncLock.notify();
            }
        }
        if (videoWriter != null && videoWriter.isRunning())
        {
            RenderTarget frame = new RenderTarget();
            frame.textureId = textureId;
            frame.width = width;
            frame.height = height;
            videoWriter.encodeFrame(new Frame(frame), now);
            videoWriter.advanceAudio(now);
        }
    }

    /**
     * The input follows the AVC encoders' colour formats and the CPU count: when an encoder takes
     * COLOR_FormatSurface the frames are drawn into its input surface, else they are read back and
     * copied into its buffers as I420/NV12; with more than one core that work runs on an input
     * thread (ThreadedSurfaceInput, SurfaceCodecInput), with one core on the GL thread
     * (SyncSurfaceInput, SimpleCodecInput).
     */
    private static ElapsedTimer createInput()
    {
        boolean surface = false;
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++)
        {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            for (String type : info.getSupportedTypes())
                if (info.isEncoder() && type.equals("video/avc")
                        && VideoWriter.contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface, info.getCapabilitiesForType(type).colorFormats))
                    surface = true;
        }
        boolean threaded = Runtime.getRuntime().availableProcessors() > 1;
        if (surface)
            return threaded ? new ThreadedSurfaceInput(textureRenderer, surfaceSyncLock) : new SyncSurfaceInput(textureRenderer, surfaceSyncLock);
        return threaded ? new SurfaceCodecInput(textureRenderer) : new SimpleCodecInput(textureRenderer);
    }

    /** A plain RGBA texture of that size (the native library backed it with an EGLImage). */
    static int newEGLImageTexture(int width, int height)
    {
        int[] ids = new int[2];
        GLES20.glGetIntegerv(GLES20.GL_TEXTURE_BINDING_2D, ids, 1);
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[1]);
        return ids[0];
    }

    /**
     * Reads the texture back through a framebuffer and writes it into buffer in the codec's I420
     * or NV12 layout. legacy and flags told the native copy about board quirks of its direct
     * buffer access; glReadPixels needs neither. Off the GL thread a pbuffer context that shares
     * the game's textures is made current for the read.
     */
    static void copyTextureToBuffer(int textureId, ByteBuffer buffer, int width, int height, int colorFormat, boolean legacy, int flags)
    {
        boolean borrowed = Thread.currentThread() != surfaceSyncLock.glThread && makeReadContextCurrent();
        int[] ids = new int[2];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, ids, 1);
        GLES20.glGenFramebuffers(1, ids, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ids[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0);
        ByteBuffer rgba = ByteBuffer.allocateDirect(width * height * 4);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ids[1]);
        GLES20.glDeleteFramebuffers(1, ids, 0);
        if (borrowed)
            EGL14.eglMakeCurrent(readDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        rgbaToYuv(rgba, width, height, colorFormat, buffer);
    }

    /** One pbuffer context for the input threads, remade when the game's context changes. */
    private static boolean makeReadContextCurrent()
    {
        if (readContext == null || readSharedContext != glContext)
        {
            if (readContext != null)
            {
                EGL14.eglDestroySurface(readDisplay, readSurface);
                EGL14.eglDestroyContext(readDisplay, readContext);
            }
            readDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            EGL14.eglInitialize(readDisplay, new int[2], 0, new int[2], 1);
            EGLConfig[] config = new EGLConfig[1];
            EGL14.eglChooseConfig(readDisplay, new int[] { EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE }, 0, config, 0, 1, new int[1], 0);
            readContext = EGL14.eglCreateContext(readDisplay, config[0], glContext,
                    new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE }, 0);
            readSurface = EGL14.eglCreatePbufferSurface(readDisplay, config[0],
                    new int[] { EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE }, 0);
            readSharedContext = glContext;
        }
        return EGL14.eglMakeCurrent(readDisplay, readSurface, readSurface, readContext);
    }

    /**
     * BT.601 limited-range RGBA to YUV 4:2:0: a Y plane, then for I420 the U plane and the V plane,
     * for NV12 (COLOR_FormatYUV420SemiPlanar) one plane of UV pairs. Chroma averages each 2x2 block.
     */
    static void rgbaToYuv(ByteBuffer rgba, int width, int height, int colorFormat, ByteBuffer out)
    {
        int cw = (width + 1) / 2, ch = (height + 1) / 2, ySize = width * height;
        byte[] yuv = new byte[ySize + 2 * cw * ch];
        for (int i = 0; i < ySize; i++)
        {
            int r = rgba.get(4 * i) & 255, g = rgba.get(4 * i + 1) & 255, b = rgba.get(4 * i + 2) & 255;
            yuv[i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
        }
        for (int cy = 0; cy < ch; cy++)
            for (int cx = 0; cx < cw; cx++)
            {
                int r = 0, g = 0, b = 0, n = 0;
                for (int y = 2 * cy; y < Math.min(2 * cy + 2, height); y++)
                    for (int x = 2 * cx; x < Math.min(2 * cx + 2, width); x++, n++)
                    {
                        int p = 4 * (y * width + x);
                        r += rgba.get(p) & 255;
                        g += rgba.get(p + 1) & 255;
                        b += rgba.get(p + 2) & 255;
                    }
                r /= n;
                g /= n;
                b /= n;
                byte u = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                byte v = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                int i = cy * cw + cx;
                if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                {
                    yuv[ySize + 2 * i] = u;
                    yuv[ySize + 2 * i + 1] = v;
                }
                else
                {
                    yuv[ySize + i] = u;
                    yuv[ySize + cw * ch + i] = v;
                }
            }
        out.clear();
        out.put(yuv);
    }

    /**
     * Stand-in: the native library measured the stride of the GraphicBuffer behind an EGLImage
     * texture. No Java API can see that buffer, and glReadPixels returns tightly packed rows, so
     * there is nothing to measure.
     */
    static void computeGraphicBufferStride(int textureId, int width, int height, boolean legacy) {}

    /** Stand-in: the native library pinned the calling thread to a CPU core; no Java API can. */
    static void setThreadAffinity(int core) {}
}
