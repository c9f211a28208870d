/*
 * Keeps one Google Analytics tracker for the whole process, configured by the ga_tracking_id
 * string resource.
 */
package com.velverel.game;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.valrelin.clashofwars.R;

public class MultiLinkedApplication extends Application {
    private Tracker mTracker;

    /**
     * The Google Analytics tracker, made on first use.
     */
    public synchronized Tracker getDefaultTracker() {
        // The method is synchronized, so two threads racing on first use still share one tracker.
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
        }
        return mTracker;
    }
}
