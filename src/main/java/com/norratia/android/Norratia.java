package com.norratia.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.lang.reflect.Method;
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
            addListener(new UnityListener(unityPlayer, sendMessage));
        } catch (ClassNotFoundException e) {
            log.logVerbose("Unity not found; no Unity listener registered.");
        } catch (NoSuchMethodException e) {
            log.logWarning("UnityPlayer has no UnitySendMessage; no Unity listener registered.");
        }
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

    /** Returns the colour value itself, as callers hand it to setBackgroundColor. */
    static int getColorResourceId(String name) { return activity.getResources().getColor(getResourceId("color", name)); }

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
}
