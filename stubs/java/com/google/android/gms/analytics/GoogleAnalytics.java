// Stand-in for Google Analytics v4 (its served artifacts are empty shells): one in-memory instance per process; sends nothing.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    /** Names of the activities that reported a start and not yet their stop. */
    public final List<String> startedActivities = new ArrayList<>();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }

    public synchronized void reportActivityStart(Activity activity) {
        startedActivities.add(activity.getClass().getName());
    }

    public synchronized void reportActivityStop(Activity activity) {
        startedActivities.remove(activity.getClass().getName());
    }
}
