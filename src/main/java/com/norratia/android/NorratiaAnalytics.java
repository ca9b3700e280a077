package com.norratia.android;

import android.app.Activity;
import android.provider.Settings;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Holds per-device analytics sample rates; track currently records nothing.
 */
public class NorratiaAnalytics
{
    public enum KC_ANALYTICS_TYPE {
        KC_ANALYTICS_RECORDING, KC_ANALYTICS_VIEWING, KC_ANALYTICS_UI_ACTIONS, KC_ANALYTICS_SHARING
    }
	
	private int deviceIdHash;
	/**
	 * Default sampling rates per event kind, replaceable through setRates with positive values
	 * only.
	 */
	private int recordingRate = 1000;
	private int viewingRate = 1000;
	private int uiActionsRate = 10;
	private int sharingRate = 1;
	private Calendar calendar;

    NorratiaAnalytics() {
        // Hashing the ANDROID_ID gives a stable per-device value for sampling; this requires
        // Norratia.getActivity() to be non-null when the instance is first built.
        deviceIdHash = getAndroidId().hashCode();

        calendar = Calendar.getInstance(Locale.US);
        TimeZone gmt = TimeZone.getTimeZone("GMT");
		calendar.setTimeZone(gmt);
		// The calendar is set to the day before construction, in GMT.
		calendar.add(Calendar.DAY_OF_MONTH, -1);
    }
    
    /** Returns the ANDROID_ID for the device. It is used for analytics sampling. */
    static String getAndroidId() {
		Activity activity = Norratia.getActivity();
		return Settings.Secure.getString(activity.getContentResolver(), 
    		Settings.Secure.ANDROID_ID);
    }

    public void track(String event, JSONObject metadata,
                      NorratiaAnalytics.KC_ANALYTICS_TYPE type) {

    }

    /**
     * Each call only ensures the singleton exists; no counters are reset here.
     */
    public static void resetCounts() {
        sharedInstance();
        sharedInstance();
        sharedInstance();
        sharedInstance();
        sharedInstance();
    }

    /** Sets the rates at which to sample different kinds of analytics events.
        A non-positive value leaves the current rate for that kind of event
        unchanged. */
    public static void setRates(int recordingRate,
                                int viewingRate,
                                int uiActionsRate,
                                int sharingRate) {
        NorratiaAnalytics analytics = sharedInstance();
        // Zero or negative rates are ignored, so callers can update some kinds and keep the
        // others.
        if (recordingRate > 0) {
            analytics.recordingRate = recordingRate;
        }

        if (viewingRate > 0) {
            analytics.viewingRate = viewingRate;
        }

        if (uiActionsRate > 0) {
            analytics.uiActionsRate = uiActionsRate;
        }
        
        if (sharingRate > 0) {
            analytics.sharingRate = sharingRate;
        }
    }

    // Singleton pattern.
    private static NorratiaAnalytics instance = null;
    /**
     * Lazy and unsynchronized, so two threads calling this first could each build an instance.
     */
    public static NorratiaAnalytics sharedInstance() {
        if (instance == null) {
            // Initialize.
            instance = new NorratiaAnalytics();
        }
        return instance;
    }
}
