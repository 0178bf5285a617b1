/*
 * Forwards each analytics event to two trackers taken from the SerifulStelar application object: a
 * Google Analytics tracker and an HMS analytics instance. getInstance keeps one shared object,
 * built from the first context passed in; later contexts are ignored. send copies an Event's
 * category, action, label and value into a Google Analytics event hit, and into a Bundle logged
 * under the name "event".
 */
package ro.daldalio.virtualcard.utils;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.huawei.hms.analytics.HiAnalyticsInstance;

import ro.daldalio.virtualcard.SerifulStelar;

public class EasyTracker {
    private static EasyTracker instance = null;
    Tracker realTracker;
    private HiAnalyticsInstance realHTracker;

    /**
     * The context's application must be SerifulStelar, or the cast throws.
     */
    public EasyTracker(Context ctx) {
        this.realTracker = ((SerifulStelar)ctx.getApplicationContext()).getDefaultTracker();
        this.realHTracker = ((SerifulStelar)ctx.getApplicationContext()).getDefaultHTracker();

    }

    public static EasyTracker getInstance(Context ctx) {
        if (instance == null) {
            instance = new EasyTracker(ctx);
        }

        return instance;
    }

    public void send(Event ev) {
        realTracker.send(new HitBuilders.EventBuilder()
                .setCategory(ev.category)
                .setAction(ev.action)
                .setLabel(ev.label)
                .setValue(ev.value)
                .build());
        Bundle bundle = new Bundle();
        bundle.putString("Category", ev.category); //your event's category
        bundle.putString("Action", ev.action); //your event's action
        bundle.putString("Label", ev.label);
        bundle.putLong("Value", ev.value);


        realHTracker.onEvent("event",bundle);
    }
}
