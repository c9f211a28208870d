/*
 * Stand-in for the TalkingData game analytics SDK (not served by any registry here). It sends
 * nothing anywhere: each call writes one log line with its values under the tag "TalkingData".
 */
package com.tendcloud.tenddata;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class TalkingDataGA {
    static final String TAG = "TalkingData";
    private static String sAppId;
    private static String sChannelId;

    /**
     * Context is ignored here, unlike the real SDK.
     */
    public static void init(Context context, String appId, String channelId) {
        sAppId = appId;
        sChannelId = channelId;
        Log.i(TAG, "init " + sAppId + " " + sChannelId);
    }

    public static void onResume(Activity activity) {
        Log.i(TAG, "onResume " + activity.getClass().getName());
    }

    public static void onPause(Activity activity) {
        Log.i(TAG, "onPause " + activity.getClass().getName());
    }

    public static void onEvent(String eventId, Map<String, Object> eventData) {
        Log.i(TAG, "onEvent " + eventId + " " + eventData);
    }
}
