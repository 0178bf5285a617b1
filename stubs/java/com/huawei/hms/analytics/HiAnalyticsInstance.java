// Stand-in for Huawei HMS Analytics (not served by any registry): records events in memory while enabled; sends nothing.
package com.huawei.hms.analytics;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class HiAnalyticsInstance {
    public static class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    public final List<Event> events = new ArrayList<>();
    private boolean enabled = true;

    HiAnalyticsInstance() {
    }

    public void setAnalyticsEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized void onEvent(String name, Bundle params) {
        if (!enabled) return;
        events.add(new Event(name, new Bundle(params)));
        if (HiAnalyticsTools.logEnabled) Log.d("HiAnalytics", name + " " + params);
    }
}
