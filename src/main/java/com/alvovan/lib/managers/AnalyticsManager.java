/*
 * Keeps one app-wide Google Analytics tracker, created on the first init call, and reports screen
 * views through it; getInstance returns null until init has run.
 */
package com.alvovan.lib.managers;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsManager {

    private static AnalyticsManager msInstance = null;
    private Context mContext;
    private Tracker mTracker;

    private AnalyticsManager(Context context) {
        this.mContext = context;
        initAnalyticsTracker();
    }

    /**
     * Only the first call builds the instance; later calls return it and ignore their context.
     */
    public static AnalyticsManager init(Context context) {
        if (msInstance == null) {
            msInstance = new AnalyticsManager(context);
            return msInstance;
        } else {
            return msInstance;
        }
    }

    public static AnalyticsManager getInstance() {
        return msInstance;
    }

    //Initiate GA sdk
    private void initAnalyticsTracker() {
        mTracker = GoogleAnalytics.getInstance(mContext)
                .newTracker("UA-XXXXXXXX-X");
    }

    //Track selected screen data by screen name
    public void sendEvent(String name) {
        // The screen name stays set on the tracker, so the app-view hit sent right after it
        // carries that name.
        mTracker.setScreenName(name);
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }
}
