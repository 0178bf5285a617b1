/*
 * Tracks proximity beacons and geofences for the card app and turns sightings into merchant-visit
 * statistics. A beacon sighting or geofence entry POSTs to the beacons web service, and a
 * non-empty response creates or updates the single shared manager that holds known beacons and
 * merchants; it also triggers an opt-in notification. After the user opts in, ranging results go
 * through processBeacons into updateDetectedBeacons. That method opens and closes per-beacon and
 * per-merchant events, moves the scan state between OUTSIDE, DETECTED, REGION and INSIDE through
 * setBeaconState, and sets an alarm that calls it again later. Pending statistics rows are posted
 * by flushStatistics, which registers a connectivity listener while offline. Cross-cutting state
 * (scan state, opt-out counters, token, fetch time) lives in SerifulStelar static fields.
 */
package ro.daldalio.virtualcard.beacons;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.huawei.hms.location.Geofence;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BleNotAvailableException;
import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.data.VCBeacon;
import ro.daldalio.virtualcard.data.VCBeaconResponse;
import ro.daldalio.virtualcard.data.VCBeaconSupplier;
import ro.daldalio.virtualcard.database.BeaconStatisticsTable;
import ro.daldalio.virtualcard.offline.LoginActivity;
import ro.daldalio.virtualcard.services.BeaconActionReceiver;
import ro.daldalio.virtualcard.services.ConnectivityStateBroadcastReceiver;
import ro.daldalio.virtualcard.services.LocationRequestBackground;
import ro.daldalio.virtualcard.utils.Constants;
import ro.daldalio.virtualcard.utils.EasyTracker;
import ro.daldalio.virtualcard.utils.MapBuilder;
import ro.daldalio.virtualcard.utils.Utils;
import ro.daldalio.virtualcard.utils.VolleyRawPost;

/**
 * Broadcast receiver registered at runtime by its own constructor for a package-private action, so
 * its alarms and notification actions come back into onReceive; one instance is kept in the static
 * manager field.
 */
public class VCBeaconManager extends BroadcastReceiver {
    /**
     * Scan states kept in SerifulStelar.beaconState; setBeaconState accepts only these four values
     * and maps each one to a pair of scan periods.
     */
    public static final int BEACON_STATE_OUTSIDE = 1;
    public static final int BEACON_STATE_DETECTED = 2;
    public static final int BEACON_STATE_REGION = 3;
    public static final int BEACON_STATE_INSIDE = 7;

    public static final String NOTIFICATION_GROUP_KEY = "beacon_notifications";

    /**
     * Extra holding the user's choice from a notification button; processOptAction dispatches on
     * values 1 to 6 and treats a missing extra as NOTIFICATION_OPT_OUT.
     */
    public static final String NOTIFICATION_OPT_KEY = "action";
    public static final int NOTIFICATION_OPT_IN = 1;
    public static final int NOTIFICATION_OPT_OUT = 2;
    public static final int NOTIFICATION_OPT_STOP = 3;
    public static final int NOTIFICATION_OPT_STOP_BT = 4;
    public static final int NOTIFICATION_OPT_LEAVE_BT = 5;
    public static final int NOTIFICATION_OPT_OUT_OK = 6;

    /**
     * Extra that selects the onReceive branch: option processing, fence-exit alarm or event-closer
     * alarm.
     */
    public static final String RECEIVE_INTENT_KEY = "intent_type";
    public static final int RECEIVE_INTENT_PROCESS_OPT = 1;
    public static final int RECEIVE_INTENT_FENCE_EXIT = 2;
    public static final int RECEIVE_INTENT_EVENT_CLOSER = 3;



    protected static final String TAG = "VCBeaconManager";

    /**
     * Created by the first web service response that has at least one beacon, and cleared by
     * destroyMe; static callers check it for null before use.
     */
    private static VCBeaconManager manager;




    /**
     * List of all the beacons received ever
     */
    public ArrayList<VCBeacon> listBeaconsMemory;
    /**
     * List of the current detected beacons
     */
    public ArrayList<VCBeacon> beaconsDetected = new ArrayList<VCBeacon>();
    /**
     * List of all the merchants received ever
     */
    public ArrayList<VCBeaconSupplier> listSuppliersMemory;
    /**
     * List of the current detected merchants
     */
    public ArrayList<VCBeaconSupplier> suppliersDetected = new ArrayList<VCBeaconSupplier>();

    /**
     * For statistics purpose, it signals that BeaconRegionEvents should be flush
     * to server
     */
    public boolean send = false;

    /**
     * Context from the startMonitoring call whose response created the instance; used for alarms,
     * notifications, logging and unregistering this receiver.
     */
    Context context;
    /**
     * Created lazily by getConnectivityStateBroadcastReceiver; null means no connectivity listener
     * is registered, and listenForConnectionNew relies on that to avoid registering twice.
     */
    private static ConnectivityStateBroadcastReceiver connectivityStateBroadcastReceiver;
    /**
     * Built in the constructor and static so setBeaconState can cancel or schedule them without an
     * instance; they are null until the first manager exists.
     */
    static PendingIntent eventCloserPendingIntent = null, fenceExitPendingIntent = null;
    /**
     * Number of merchant events still open after the last pass; nonzero means another event-closer
     * alarm was scheduled.
     */
    private int eventCloserLoops = 0;
    static String currentFence = "";
    /**
     * One Volley queue shared by the beacon fetch and the statistics post, created on first use.
     */
    static RequestQueue queue;
    /**
     * Optional listener told after each update pass; set through setRangingActivity.
     */
    VCBeaconRangingReceiver rangingReceiver = null;

    /**
     * False until the user opts in; while false, processBeacons asks the server again instead of
     * tracking events.
     */
    private boolean acceptNotifications = false;
    /**
     * Wall-clock time of the last opt-in prompt, used for its 15-minute throttle.
     */
    private long lastBeaconOptin = 0;
    /**
     * True only when enableBT itself turned the adapter on, so stopping later offers to turn it
     * off again.
     */
    public static boolean BTEnabled = false;

    private VCBeaconManager(ArrayList<VCBeacon> listBeaconsMemory,
                            ArrayList<VCBeaconSupplier> listSuppliersMemory, Context context) {

        this.listBeaconsMemory = listBeaconsMemory;
        this.listSuppliersMemory = listSuppliersMemory;
        this.context = context;

        // Both alarm intents share action and package and differ only in extras, which
        // PendingIntent matching ignores, so distinct request codes 1255 and 1256 keep them from
        // replacing each other.
        Intent intent = new Intent("ro.daldalio.virtualcard.beacons.VCBeaconManager");
        intent.setPackage(context.getPackageName());
        intent.putExtra(RECEIVE_INTENT_KEY, RECEIVE_INTENT_EVENT_CLOSER);
        eventCloserPendingIntent = PendingIntent.getBroadcast(context, 1255, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        intent = new Intent("ro.daldalio.virtualcard.beacons.VCBeaconManager");
        intent.setPackage(context.getPackageName());
        intent.putExtra(RECEIVE_INTENT_KEY, RECEIVE_INTENT_FENCE_EXIT);
        fenceExitPendingIntent = PendingIntent.getBroadcast(context, 1256, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Not exported, so only broadcasts from this app, including the two alarm PendingIntents,
        // reach onReceive.
        context.registerReceiver(this, new IntentFilter("ro.daldalio.virtualcard.beacons.VCBeaconManager"),
                Context.RECEIVER_NOT_EXPORTED);
        VCBeaconManager.log(context, TAG, "receiver registered");
    }

    public static void startMonitoring(Context context, Beacon beacon) {
        VCBeaconManager.log(context, TAG, "startMonitoring");

        // A sighting asks the server again only if the last successful fetch is over 30 minutes
        // old (30*60*1000 = 1,800,000 ms); otherwise the state drops to OUTSIDE and scanning slows
        // down.
        if ((System.currentTimeMillis() - SerifulStelar.lastBeaconFetch) > 30 * 60 * 1000) {
            VCBeaconManager.log(context, TAG, "startMonitoring for beacon");
            JSONObject json = new JSONObject();
            // A JSONException is only printed, so the request still goes out with whatever ids
            // were put before it.
            try {
                json.put("uuid", beacon.getId1());
                json.put("major", beacon.getId2());
                json.put("minor", beacon.getId3());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            startMonitoring(context, json);
        } else {
            setBeaconState(context, BEACON_STATE_OUTSIDE);
        }
    }

    /**
     * Sends the geofence id instead of beacon ids and sets REGION first to speed up scanning; the
     * JSON overload may still drop the state to OUTSIDE when its throttles apply.
     */
    public static void startMonitoring(Context context, Geofence geofence) {
        JSONObject json = new JSONObject();
        try {
            json.put("fence_id", geofence.getUniqueId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setBeaconState(context, BEACON_STATE_REGION);
        startMonitoring(context, json);
    }

    public static void startMonitoring(final Context context, JSONObject json) {

        // Two throttles driven by opt-out history: more than three refusals blocks requests
        // entirely, and nextNotifyTimeBeacon is the back-off deadline set by the opt-out and stop
        // handlers; either ends in OUTSIDE.
        if (SerifulStelar.notifyIncrementBeacon > 3) {
            Log.d(TAG, "notifyIncrementBeacon>3, exit");
            setBeaconState(context, BEACON_STATE_OUTSIDE);
            return;
        }
        if (System.currentTimeMillis() < SerifulStelar.nextNotifyTimeBeacon) {
            Log.d(TAG, "currentTime<nextNotifyTimeBeacon, exit");
            setBeaconState(context, BEACON_STATE_OUTSIDE);
            return;
        }

        // The timestamp uses the device's default time zone; the body carries the ids plus this
        // date.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            json.put("date", sdf.format(new Date(System.currentTimeMillis())));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (queue == null) {
            queue = Volley.newRequestQueue(context);
        }
        // The request URL is the endpoint with the session token appended; the raw JSON string is
        // the POST body.
        VolleyRawPost stringRequest = new VolleyRawPost(Constants.WS_BEACONS_GET + SerifulStelar.token, json.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                VCBeaconManager.log(context, TAG, response);
                Gson gson = new Gson();

                try {
                    // Recorded before parsing, so even a malformed body starts the 30-minute
                    // throttle in the beacon overload, while a network error does not.
                    SerifulStelar.lastBeaconFetch = System.currentTimeMillis();

                    VCBeaconResponse data = gson.fromJson(response, VCBeaconResponse.class);
                    // Only a list whose first entry is non-null counts; the first such response
                    // constructs the manager and registers the receiver, and later ones merge
                    // through addNewData.
                    if (data != null && data.beacons != null && data.beacons.size() > 0 && data.beacons.get(0) != null) {
                        if (manager != null) {
                            manager.addNewData(data.beacons, data.suppliers);
                        } else {
                            manager = new VCBeaconManager(data.beacons, data.suppliers, context);
                        }

                        Log.d("sesAcceptBeaconNotifs", "sessionAcceptBeaconNotifications:" + SerifulStelar.sessionAcceptBeaconNotifications);
                        // The Boolean may be null; only an explicit true skips the prompt and opts
                        // in directly, and anything else shows the throttled opt-in notification.
                        if (SerifulStelar.sessionAcceptBeaconNotifications != null && SerifulStelar.sessionAcceptBeaconNotifications == true) {
                            notificationOptIn(manager.context);
                        } else {
                            manager.showOptInNotification();
                        }
                        VCBeaconManager.log(context, TAG, "first beacon " + data.beacons.get(0).major);
                    } else {
                        setBeaconState(context, BEACON_STATE_OUTSIDE);
                    }
                } catch (JsonSyntaxException jse) {
                    VCBeaconManager.log(context, TAG, "WS_BEACONS_GET syntax exception " + response, jse);
                    EasyTracker.getInstance(context).send(MapBuilder
                            .createEvent("VCBeaconManager", "get_beacons", "error syntax " + SerifulStelar.userId, 1l)
                            .build());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VCBeaconManager.log(context, TAG, "didn't work" + error.getMessage());
                EasyTracker.getInstance(context).send(MapBuilder
                        .createEvent("VCBeaconManager", "get_beacons", "error " + SerifulStelar.userId, 1l)
                        .build());
            }
        });
        queue.add(stringRequest);
    }

    /**
     * Returns the shared instance, or null before the first successful fetch or after destroyMe.
     */
    public static VCBeaconManager getInstance() {
        if (manager != null) {
            return manager;
        } else {
            return null;
        }
    }

    /**
     * Merges server lists into memory by id, keeping the object already held for a known id.
     * Example: memory beacon ids {1,2}, incoming {2,3} gives {1,2,3}, and the existing beacon 2
     * object stays. Each check scans the whole memory list.
     */
    private void addNewData(ArrayList<VCBeacon> beacons,
                            ArrayList<VCBeaconSupplier> suppliers) {

        suppliersloop:
        for (VCBeaconSupplier s2 : suppliers) {
            for (VCBeaconSupplier s1 : listSuppliersMemory) {
                if (s2.id == s1.id) {
                    continue suppliersloop;
                }
            }
            listSuppliersMemory.add(s2);
        }

        beaconsloop:
        for (VCBeacon b2 : beacons) {
            for (VCBeacon b1 : listBeaconsMemory) {
                if (b2.id == b1.id) {
                    continue beaconsloop;
                }
            }
            listBeaconsMemory.add(b2);
        }

    }

    /**
     * When not yet opted in, only beacon[0] is used to ask the server again, so the array must be
     * non-empty in that case.
     */
    public static void processBeacons(Context context, Beacon[] beacon) {
        if (manager != null && manager.acceptNotifications) {
            manager.updateDetectedBeacons(beacon);
        } else {
            startMonitoring(context, beacon[0]);
        }
    }


    /**
     * 6 * 3600 = 21,600 seconds: the pass runs with a clock six hours ahead and no sightings, so
     * events whose exit timeouts are shorter than that close and flush now.
     */
    protected void closeSession() {
        // add 6 hours to current time
        updateDetectedBeacons(null, System.currentTimeMillis() / 1000 + 6 * 3600);
    }

    /**
     * Time is passed in seconds since the epoch, despite the parameter name timeMili below.
     */
    protected void updateDetectedBeacons(Beacon[] beacons) {
        updateDetectedBeacons(beacons, System.currentTimeMillis() / 1000);
    }

    /**
     * One pass over sightings and open events. It records sightings, picks the scan state, closes
     * timed-out beacon and merchant events, and schedules the next pass or falls back to REGION.
     * Statistics are flushed when any event closed or a new merchant appeared.
     */
    protected void updateDetectedBeacons(Beacon[] beacons, long timeMili) {
        int rangingBeaconCount = 0;
        int lastSupplierId = 0;

        if (beacons != null) {
            // Only a real sighting cancels the pending closer alarm; alarm and close passes arrive
            // with null and leave it alone until it is rescheduled below.
            cancelJob(context, VCBeaconManager.eventCloserPendingIntent);

            for (Beacon b : beacons) {

                // Unknown beacons return null and count neither as a sighting nor toward a
                // merchant.
                VCBeacon beacon = updateBeaconDetected(b, timeMili);
                if (beacon != null) {
                    rangingBeaconCount++;
                    // Merchants are compared only with the previous beacon's merchant. Example:
                    // merchant ids 5, 5, 7 update 5 once and 7 once, while 5, 7, 5 update merchant
                    // 5 twice.
                    if (lastSupplierId != beacon.supplier_id) {
                        updateSupplierDetected(beacon.supplier_id, timeMili);
                        lastSupplierId = beacon.supplier_id;
                    }
                }
            }
        }

        // Any known beacon in range gives INSIDE; with none, an OUTSIDE state is raised to REGION,
        // and other states are left for the end of the pass.
        if (rangingBeaconCount > 0) {
            VCBeaconManager.setBeaconState(context, BEACON_STATE_INSIDE);
        } else if (SerifulStelar.beaconState == VCBeaconManager.BEACON_STATE_OUTSIDE) {
            VCBeaconManager.setBeaconState(context, BEACON_STATE_REGION);
        }

        // look at all beacons events and finish the ones which should be over
        long eventCloserTime = 60 * 60; // begin with 1 hour
        for (VCBeacon b : beaconsDetected) {
            if (b.event != null) {
                b.event.testAndSetExit(timeMili);
                b.shouldSendNotification(context, timeMili);
                // A closed event is flushed and dropped, but the beacon stays in beaconsDetected
                // so a later sighting reopens it through updateEvent.
                if (b.event.hasJustExited()) {
                    b.event.flush(context);
                    // The beacon's flush field must be positive for its closing to mark statistics
                    // as pending.
                    if (b.flush > 0) {
                        send = true;
                    }
                    b.event = null;
                } else {
                    eventCloserTime = Math.max(0, Math.min(b.exit_timeout - (timeMili - b.event.exitTime), eventCloserTime));
                }
            }
        }
        // Caps the wait at 900 seconds, so the next pass runs within 15 minutes even if all
        // timeouts are longer.
        eventCloserTime = Math.min(eventCloserTime, 15 * 60); // maximum 15 mins
        // Reset before counting; only open merchant events are counted, and they decide whether
        // another alarm is set.
        eventCloserLoops = 0;
        for (VCBeaconSupplier s : suppliersDetected) {
            if (s.event != null) {
                s.event.testAndSetExit(timeMili);
                if (s.event.hasJustExited()) {
                    s.event.flush(context);
                    s.event = null;
                    send = true;
                } else {
                    eventCloserLoops++;
                    eventCloserTime = Math.max(0, Math.min(s.exit_timeout - (timeMili - s.event.exitTime), eventCloserTime));
                }
            }
        }

        // there are still beacons in range, set again for later
        if (eventCloserLoops != 0) {
            eventCloserTime += 10;
            log(context, TAG, "set eventCloserHandler in " + eventCloserTime + " seconds");
            scheduleJob(context, eventCloserPendingIntent, eventCloserTime * 1000);
        } else {
            setBeaconState(context, BEACON_STATE_REGION);
        }

        if (rangingReceiver != null) {
            rangingReceiver.didRangeBeaconsInRegion();
        }
        // Cleared before posting so flags raised during this pass are consumed exactly once.
        if (send) {
            send = false;
            flushStatistics(context);
        }
    }

    /**
     * Looks first in the detected list, updating its event and range, and then in the memory list,
     * where a match is also added to the detected list. Beacons found in neither return null.
     */
    public VCBeacon updateBeaconDetected(Beacon beacon, long timeMili) {
        VCBeacon returnBeacon;
        for (VCBeacon b2 : beaconsDetected) {
            if (b2.equalsAltBeacon(beacon)) {
                returnBeacon = b2;
                b2.updateEvent(timeMili);
                log(context, TAG, "range:" + b2.setRange(beacon));
                return returnBeacon;
            }
        }

        for (VCBeacon b1 : listBeaconsMemory) {
            if (b1.equalsAltBeacon(beacon)) {
                returnBeacon = b1;
                returnBeacon.updateEvent(timeMili);
                beaconsDetected.add(b1);
                return returnBeacon;
            }
        }
        return null;
    }

    /**
     * Every sighting refreshes and flushes the merchant event, but only a merchant newly added to
     * the detected list sets send; an id missing from memory is ignored.
     */
    public void updateSupplierDetected(int supplierId, long timeMili) {
        for (VCBeaconSupplier s2 : suppliersDetected) {
            if (s2.id == supplierId) {
                s2.updateEvent(timeMili);
                s2.event.flush(context);
                return;
            }
        }

        for (VCBeaconSupplier s1 : listSuppliersMemory) {
            if (s1.id == supplierId) {
                suppliersDetected.add(s1);
                s1.updateEvent(timeMili);
                s1.event.flush(context);
                send = true;
                return;
            }
        }
    }

    public void setRangingActivity(VCBeaconRangingReceiver rangingReceiver) {
        this.rangingReceiver = rangingReceiver;
    }

    /**
     * Only this one-argument entry point is synchronized; the two-argument form can run
     * concurrently when called directly.
     */
    public synchronized static void flushStatistics(Context ctx) {
        flushStatistics(ctx, false);
    }

    /**
     * force skips the connectivity check. Offline, the pending flag is set and a connectivity
     * listener is registered instead of posting. Online, stored rows are posted and then deleted
     * on success.
     */
    public static void flushStatistics(final Context ctx, boolean force) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = force || (activeNetwork != null && activeNetwork.isConnected());
        if (!isConnected) {
            if (activeNetwork == null) {
                Log.d(TAG, "info: null");
            } else {
                Log.d(TAG, "info: connecting?" + activeNetwork.isConnectedOrConnecting());
            }
            SerifulStelar.sendBeaconData = true;
            listenForConnectionNew(ctx);
        } else {
            // Reads the pending statistics rows and their id range; maxId 0 means nothing is
            // stored and no request is made.
            BeaconStatisticsTable t = new BeaconStatisticsTable(ctx);
            final BeaconStatisticsTable.StatsResults statsResult = t.getStats();
            if (statsResult.maxId == 0) {
                Log.d(TAG, "empty stats");
                return;
            }
            Log.d(TAG, "try to post stats");

            if (queue == null) {
                queue = Volley.newRequestQueue(ctx);
            }

            VolleyRawPost stringRequest = new VolleyRawPost(Constants.WS_BEACON_STATISTICS_POST + SerifulStelar.token,
                    statsResult.data, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    VCBeaconManager.log(ctx, TAG, "stats post ok SerifulStelar.sendBeaconData" + SerifulStelar.sendBeaconData);

                    BeaconStatisticsTable t = new BeaconStatisticsTable(ctx);
                    // Deletes only the minId..maxId range read before the request, not the whole
                    // table.
                    t.deleteStats(statsResult.minId, statsResult.maxId);
                    // The listener is removed only when the pending flag was set, which is the
                    // case in which this class registered it.
                    if (SerifulStelar.sendBeaconData) {
                        SerifulStelar.sendBeaconData = false;
                        ((SerifulStelar) ctx.getApplicationContext()).saveState();
                        removeListenerForConnectionNew(ctx);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    VCBeaconManager.log(ctx, TAG, "stats_post didn't work");
                    EasyTracker.getInstance(ctx).send(
                            MapBuilder.createEvent("VCBeaconManager",
                                    "post_stats", "error " + SerifulStelar.userId, 1l).build());

                    // The flag guard registers the listener once per failure streak; repeated
                    // errors while already waiting do nothing more.
                    if (!SerifulStelar.sendBeaconData) {
                        SerifulStelar.sendBeaconData = true;
                        ((SerifulStelar) ctx.getApplicationContext()).saveState();
                        listenForConnectionNew(ctx);
                    }
                }
            });
            queue.add(stringRequest);
        }
    }

    /**
     * Sets OUTSIDE, clears the shared instance, cancels both alarms and unregisters this receiver.
     * Any Throwable is caught and printed, so a step that throws skips the steps after it.
     */
    public void destroyMe() {
        try {
            VCBeaconManager.setBeaconState(context, BEACON_STATE_OUTSIDE);
            manager.finalize();
            manager = null;
            cancelJob(context, eventCloserPendingIntent);
            cancelJob(context, fenceExitPendingIntent);
            context.unregisterReceiver(this);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Changing to the current state is a no-op that leaves alarms and scan periods untouched; for
     * example, a repeated REGION does not push the fence-exit alarm back. Values outside the four
     * states are logged and ignored.
     */
    public static void setBeaconState(Context ctx, int state) {
        if (SerifulStelar.beaconState == state) {
            Log.d("setBeaconState", "same " + SerifulStelar.beaconState);
            return;
        }
        if (state != BEACON_STATE_INSIDE && state != BEACON_STATE_REGION
                && state != BEACON_STATE_OUTSIDE && state != BEACON_STATE_DETECTED) {
            log(ctx, TAG, "invalid new state " + state);
            return;
        }

        log(ctx, TAG, "change beacon state to " + state);

        SerifulStelar.beaconState = state;
        // The fence-exit alarm is cancelled on every real change and only REGION sets it again, so
        // it can fire only while the state is still REGION.
        VCBeaconManager.cancelJob(ctx, VCBeaconManager.fenceExitPendingIntent);
        int backgroundScanInterval, foregroundScanInterval;
        // Periods in ms between scans (background/foreground): DETECTED and INSIDE 10 s/2 s,
        // REGION 2 min/15 s, OUTSIDE 30 min/20 s.
        switch (state) {
            case BEACON_STATE_DETECTED:
                backgroundScanInterval = 10 * 1000;
                foregroundScanInterval = 2 * 1000;
                break;

            case BEACON_STATE_REGION:
                // if not detected beacon in 30 minutes, assume user went away
                VCBeaconManager.scheduleJob(ctx,
                        VCBeaconManager.fenceExitPendingIntent, 30 * 60 * 1000);
                backgroundScanInterval = 2 * 60 * 1000;
                foregroundScanInterval = 15 * 1000;
                break;

            case BEACON_STATE_INSIDE:
                backgroundScanInterval = 10 * 1000;
                foregroundScanInterval = 2 * 1000;
                break;

            default:
                backgroundScanInterval = 30 * 60 * 1000;
                foregroundScanInterval = 20 * 1000;

                break;
        }

        // New periods reach AltBeacon only when its manager already exists; otherwise the state is
        // stored without touching scanning.
        if (SerifulStelar.mBeaconManager != null) {
            Log.d("mBeaconManager", "active");
            SerifulStelar.mBeaconManager.setBackgroundBetweenScanPeriod(backgroundScanInterval);
            SerifulStelar.mBeaconManager.setForegroundBetweenScanPeriod(foregroundScanInterval);

            log(ctx, TAG, "foregroundScanInterval:" + foregroundScanInterval / 1000 + " backgroundScanInterval:" + backgroundScanInterval / 1000);
            try {
                // updateScanPeriods can throw RemoteException when talking to the scanning
                // service; it is only printed.
                SerifulStelar.mBeaconManager.updateScanPeriods();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d("mBeaconManager", "inactive");
        }
    }

    /**
     * At most one prompt every 15 minutes, throttled per manager instance. The "da" button sends
     * NOTIFICATION_OPT_IN and the "nu" button NOTIFICATION_OPT_OUT to BeaconActionReceiver.
     */
    public void showOptInNotification() {
        // exit if lastBeaconOptin < 15 minutes ago
        if (System.currentTimeMillis() - lastBeaconOptin < 15 * 60 * 1000) {
            return;
        }
        lastBeaconOptin = System.currentTimeMillis();

        PendingIntent settingsPendingIntent = getSettingsPendingIntent();

        // set action button
        Intent intent2 = new Intent(context, BeaconActionReceiver.class);
        intent2.putExtra(RECEIVE_INTENT_KEY, RECEIVE_INTENT_PROCESS_OPT);
        intent2.putExtra(NOTIFICATION_OPT_KEY, NOTIFICATION_OPT_OUT);
        // Request codes 0 and 1 keep the two button intents apart, because they differ only in
        // extras.
        PendingIntent pIntent2 = PendingIntent.getBroadcast(context, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        intent2 = new Intent(context, BeaconActionReceiver.class);
        intent2.putExtra(RECEIVE_INTENT_KEY, RECEIVE_INTENT_PROCESS_OPT);
        intent2.putExtra(NOTIFICATION_OPT_KEY, NOTIFICATION_OPT_IN);
        PendingIntent pIntent3 = PendingIntent.getBroadcast(context, 1, intent2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The prompt text is a formatted string resource filled with SerifulStelar.name.
        String notificationText = context.getString(R.string.beacons_opt_in, SerifulStelar.name);
        // create notification builder
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Utils.NOTIFICATION_CHANNEL_ID)
                .setContentTitle("Virtualcards")
                .setContentText(notificationText).setSmallIcon(R.drawable.ic_checked)
                .setContentIntent(settingsPendingIntent)
                .setPriority(Notification.PRIORITY_MAX)
                .setLights(0x96, 500, 1500)
                .setVibrate(new long[]{300, 300, 300})
                .setTicker(notificationText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText))
                .addAction(R.drawable.ic_checked, context.getText(R.string.da), pIntent3) // #0
                .addAction(R.drawable.ic_close, context.getText(R.string.nu), pIntent2);  // #1

        Notification notification = builder.build();
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every beacon notification in this class uses id 1, so each one replaces the previous
        // one, and cancelNotification(ctx, 1) dismisses whichever is shown.
        manager.notify(1, notification);
    }

    /**
     * Ongoing, non-clearable reminder while tracking is active. "da" sends
     * NOTIFICATION_OPT_OUT_OK, which dismisses it and shows it again in 30 minutes. "nu" sends
     * NOTIFICATION_OPT_STOP, which ends tracking.
     */
    public void showStopNotifications() {
        PendingIntent settingsPendingIntent = getSettingsPendingIntent();

        // set action button
        Intent intent2 = new Intent(context, BeaconActionReceiver.class);
        intent2.putExtra(RECEIVE_INTENT_KEY, RECEIVE_INTENT_PROCESS_OPT);
        intent2.putExtra(NOTIFICATION_OPT_KEY, NOTIFICATION_OPT_STOP);
        PendingIntent pIntent2 = PendingIntent.getBroadcast(context, 1, intent2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        intent2 = new Intent(context, BeaconActionReceiver.class);
        intent2.putExtra(RECEIVE_INTENT_KEY, RECEIVE_INTENT_PROCESS_OPT);
        intent2.putExtra(NOTIFICATION_OPT_KEY, NOTIFICATION_OPT_OUT_OK);
        PendingIntent pIntent3 = PendingIntent.getBroadcast(context, 2, intent2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String notificationText = context.getString(R.string.beacons_opt_out);
        // create notification builder
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Utils.NOTIFICATION_CHANNEL_ID)
                .setContentTitle("Virtualcards")
                .setContentText(notificationText).setSmallIcon(R.drawable.ic_vc_logo)
                .setContentIntent(settingsPendingIntent)
                .setPriority(Notification.PRIORITY_MAX)
                .setOngoing(true)
                .setTicker(notificationText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText))
                .addAction(R.drawable.ic_checked, context.getText(R.string.da), pIntent3) // #0
                .addAction(R.drawable.ic_close, context.getText(R.string.nu), pIntent2);  // #1

        Notification notification = builder.build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notification.flags |= Notification.FLAG_NO_CLEAR;
        manager.notify(1, notification);
    }

    /**
     * Shown after stopping when this app turned Bluetooth on. "da" sends NOTIFICATION_OPT_STOP_BT,
     * which turns the adapter off; "nu" sends NOTIFICATION_OPT_LEAVE_BT, which only dismisses the
     * notification.
     */
    public void showDisableBT() {
        PendingIntent settingsPendingIntent = getSettingsPendingIntent();

        // set action button
        Intent intent2 = new Intent(context, BeaconActionReceiver.class);
        intent2.putExtra(RECEIVE_INTENT_KEY, RECEIVE_INTENT_PROCESS_OPT);
        intent2.putExtra(NOTIFICATION_OPT_KEY, NOTIFICATION_OPT_STOP_BT);
        PendingIntent pIntent2 = PendingIntent.getBroadcast(context, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        intent2 = new Intent(context, BeaconActionReceiver.class);
        intent2.putExtra(RECEIVE_INTENT_KEY, RECEIVE_INTENT_PROCESS_OPT);
        intent2.putExtra(NOTIFICATION_OPT_KEY, NOTIFICATION_OPT_LEAVE_BT);
        PendingIntent pIntent3 = PendingIntent.getBroadcast(context, 1, intent2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String notificationText = "App nu mai foloseste bluetooth-ul. Vrei sa-l dezactivam?";
        // create notification builder
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Utils.NOTIFICATION_CHANNEL_ID)
                .setContentTitle("Virtualcards")
                .setContentText(notificationText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText))
                .setSmallIcon(R.drawable.ic_vc_logo)
                .setContentIntent(settingsPendingIntent)
                .setPriority(Notification.PRIORITY_MAX)
                .setOngoing(true)
                .setTicker("Vrei sa dezactivam bluetooth-ul?")
                .addAction(R.drawable.ic_checked, context.getText(R.string.da), pIntent2) // #0
                .addAction(R.drawable.ic_close, context.getText(R.string.nu), pIntent3);  // #1

        Notification notification = builder.build();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        manager.notify(1, notification);
    }

    /**
     * Tapping the notification body opens LoginActivity with a JSON command naming the
     * notification settings screen and the user id.
     */
    private PendingIntent getSettingsPendingIntent() {
        Intent settingsIntent = new Intent(context, LoginActivity.class);
        JSONObject json = new JSONObject();

        try {
            json.put("cmd", "notificationSettings");
            json.put("uid", SerifulStelar.userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        settingsIntent.putExtra("notificationCommand", json.toString());
        // use System.currentTimeMillis() to have a unique ID for the pending
        // intent
        return PendingIntent.getActivity(context, (int) System.currentTimeMillis(), settingsIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    void setNewFeatures(Notification.Builder builder) {
        // The literal equals NOTIFICATION_GROUP_KEY.
        builder.setGroup("beacon_notifications");
    }

    public static void cancelNotification(Context ctx, int notifyId) {
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(notifyId);
    }

    /**
     * Opt-in sequence: background location interval set to 24 h (86,400,000 ms), location alarm
     * closed, throttles reset and saved, beacon preference on. If a manager exists, tracking
     * starts in INSIDE and the stop reminder is queued for 30 minutes. The opt-in prompt is always
     * dismissed.
     */
    private static void notificationOptIn(Context ctx) {
        // update shared preferences
        SharedPreferences.Editor editor = ((SerifulStelar) ctx.getApplicationContext())
                .getSharedPreferences("prefsFile", Context.MODE_PRIVATE).edit();
        editor.putLong("background_location_time", 24 * 60 * 60 * 1000);
        editor.commit();
        LocationRequestBackground.closeAlarm((SerifulStelar) ctx.getApplicationContext());
        SerifulStelar.notifyIncrementBeacon = 0;
        SerifulStelar.sessionAcceptBeaconNotifications = true;
        // One millisecond in the past, so the time throttle in startMonitoring passes at once.
        SerifulStelar.nextNotifyTimeBeacon = System.currentTimeMillis() - 1;
        ((SerifulStelar) ctx.getApplicationContext()).saveState();
        Utils.changeBeaconSharedPreferenceValue(ctx, true);
        // if manager is ready, start monitoring
        if (manager != null) {
            manager.acceptNotifications = true;
            // Bluetooth is turned on before the scan state changes, and the monitoring service is
            // started only when no AltBeacon manager exists yet.
            manager.enableBT();
            if (SerifulStelar.mBeaconManager == null) {
                ((SerifulStelar) ctx.getApplicationContext()).startBeaconMonitoringService();
            }
            setBeaconState(ctx, VCBeaconManager.BEACON_STATE_INSIDE);
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one; postDelayed returns false when that Looper is quitting, and the
            // reminder is then shown at once.
            if (!new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (manager != null)
                        manager.showStopNotifications();
                }
            }, 30 * 60 * 1000)) {
                // If the Runnable cannot be posted, run it now
                manager.showStopNotifications();
            }
        }
        cancelNotification(ctx, 1);
    }


    /**
     * Stops tracking: restarts the background location alarm, closes open events six hours ahead,
     * offers to turn Bluetooth off if this app enabled it, and destroys the manager. It then
     * applies the opt-out back-off.
     */
    public static void notificationOptStop(Context ctx) {
        LocationRequestBackground.setAlarm((SerifulStelar) ctx.getApplicationContext());
        cancelNotification(ctx, 1);


        if (manager != null) {
            manager.acceptNotifications = false;
            manager.closeSession();
            if (VCBeaconManager.BTEnabled) {
                manager.showDisableBT();
            }
            manager.destroyMe();
        }
        SerifulStelar.lastBeaconFetch = System.currentTimeMillis();
        ((SerifulStelar) ctx.getApplicationContext()).sessionAcceptBeaconNotifications = false;
        ((SerifulStelar) ctx.getApplicationContext()).notifyIncrementBeacon++;
        // Back-off is 4^n * 2 days with n refusals so far. Example: n=1 gives 8 days (691,200,000
        // ms), n=2 32 days, n=3 128 days, and at n=4 startMonitoring refuses outright.
        long time = System.currentTimeMillis()
                + (long) (Math.pow(4.0, ((SerifulStelar) ctx.getApplicationContext()).notifyIncrementBeacon)
                * 2 * 24 * 60 * 60 * 1000);
        ((SerifulStelar) ctx.getApplicationContext()).nextNotifyTimeBeacon = time;
        ((SerifulStelar) ctx.getApplicationContext()).saveState();
        // When destroyMe already ran this state is current, so the call only logs.
        VCBeaconManager.setBeaconState(ctx, VCBeaconManager.BEACON_STATE_OUTSIDE);
    }

    /**
     * Entry point for notification buttons: maps each NOTIFICATION_OPT_* value to its handler, and
     * a missing extra counts as a refusal.
     */
    public static void processOptAction(Context ctx, Intent intent) {

        int action = intent.getIntExtra(VCBeaconManager.NOTIFICATION_OPT_KEY, NOTIFICATION_OPT_OUT);
        // A refusal from the opt-in prompt dismisses it, applies the same back-off as stopping,
        // turns the beacon preference off and destroys any manager.
        if (action == NOTIFICATION_OPT_OUT) {
            cancelNotification(ctx, 1);

            SerifulStelar.lastBeaconFetch = System.currentTimeMillis();
            SerifulStelar.sessionAcceptBeaconNotifications = false;
            SerifulStelar.notifyIncrementBeacon++;
            long time = System.currentTimeMillis()
                    + (long) (Math.pow(4.0, SerifulStelar.notifyIncrementBeacon)
                    * 2 * 24 * 60 * 60 * 1000);
            SerifulStelar.nextNotifyTimeBeacon = time;

            ((SerifulStelar) ctx.getApplicationContext()).saveState();
            Utils.changeBeaconSharedPreferenceValue(ctx, false);
            if (manager != null) {
                manager.destroyMe();
            }
        } else if (action == NOTIFICATION_OPT_IN) {
            notificationOptIn(ctx);
        } else if (action == NOTIFICATION_OPT_STOP) {
            notificationOptStop(ctx);
        } else if (action == NOTIFICATION_OPT_STOP_BT) {
            cancelNotification(ctx, 1);
            disableBT();
        } else if (action == NOTIFICATION_OPT_LEAVE_BT) {
            cancelNotification(ctx, 1);
        } else if (action == NOTIFICATION_OPT_OUT_OK) {
            // Does nothing when no manager exists; otherwise it dismisses the reminder and reposts
            // it after 30 minutes, with the same Looper rule as in notificationOptIn.
            if (manager != null) {
                cancelNotification(ctx, 1);
                if (!new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (manager != null)
                            manager.showStopNotifications();
                    }
                }, 30 * 60 * 1000)) {
                    // If the Runnable cannot be posted, run it now
                    manager.showStopNotifications();
                }
            }
        }
    }

    /**
     * BTEnabled is set only when this call turned the adapter on, even if enable() returned false.
     * A BleNotAvailableException from the AltBeacon availability check disables its Android L
     * scanning mode.
     */
    public void enableBT() {
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (!bluetoothAdapter.isEnabled()) {
                boolean enabled = bluetoothAdapter.enable();
                Log.d(TAG, "enable bt: " + enabled);
                BTEnabled = true;
            } else {
                Log.d(TAG, "o fi deja activat: ");
            }
            if (SerifulStelar.mBeaconManager != null && SerifulStelar.mBeaconManager.checkAvailability() == false) {
                Log.d(TAG, "mBeaconManager.checkAvailability false");
            }
        } catch (BleNotAvailableException e) {
            Log.d(TAG, "mBeaconManager.checkAvailability exception");
            BeaconManager.setAndroidLScanningDisabled(true);
        }
    }

    /**
     * Turns the adapter off only when it is on, and clears BTEnabled so no later prompt offers it
     * again.
     */
    public static void disableBT() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter.isEnabled()) {
            boolean enabled = bluetoothAdapter.disable();
            Log.d(TAG, "enable bt: " + enabled);
            BTEnabled = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        VCBeaconManager.log(context, TAG, "receiver onreceive");
        int intentType = intent.getIntExtra(VCBeaconManager.RECEIVE_INTENT_KEY, 0);
        VCBeaconManager.log(context, TAG, "receiver onreceive intentType:" + intentType);
        if (intentType == RECEIVE_INTENT_EVENT_CLOSER) {
            // The closer alarm runs a pass with no sightings at the current time, closing
            // timed-out events and scheduling the next alarm if needed.
            updateDetectedBeacons(null);
        } else if (intentType == RECEIVE_INTENT_FENCE_EXIT) {
            // The 30-minute fence alarm ends tracking only if the state is still REGION; with a
            // manager present it also turns Bluetooth off and tears the manager down.
            if (SerifulStelar.beaconState == BEACON_STATE_REGION) {
                setBeaconState(context, BEACON_STATE_OUTSIDE);
                if (manager != null) {
                    disableBT();
                    destroyMe();
                }
            }
        } else if (intentType == RECEIVE_INTENT_PROCESS_OPT) {
            processOptAction(context, intent);
        }
    }

    // schedule job
    public static void cancelJob(Context context, PendingIntent pendingIntent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        try {
            alarmManager.cancel(pendingIntent);
        } catch (Exception e) {
        }
    }

    /**
     * Sets a single wake-up alarm at now + delay ms on wall-clock time, cancelling any earlier
     * alarm for the same intent first; the Calendar only holds that sum.
     */
    public static void scheduleJob(Context context, PendingIntent pendingIntent, long delay) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis() + delay);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        try {
            alarmManager.cancel(pendingIntent);
        } catch (Exception e) {
        }
        try {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        } catch (Exception e) {
        }
    }

    /**
     * For debug purpose
     */
    public static void log(Context ctx, String tag, String text) {
        Log.d(tag, text);
        write_to_file(ctx, text);
    }

    public static void log(Context ctx, String tag, String text, Exception e) {
        Log.e(tag, text, e);
        write_to_file(ctx, text);
    }

    /**
     * Returns silently without write permission. Otherwise it creates the file if needed and
     * appends one line of the current date, a space and the text. try-with-resources closes the
     * writer even if append throws.
     */
    public static void write_to_file(Context ctx, String text) {
        if (!canWriteExternal(ctx)) {
            return;
        }
        File logFile2 = new File("sdcard/" + SerifulStelar.beaconLogFileName);
        if (!logFile2.exists()) {
            try {
                logFile2.createNewFile();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        // BufferedWriter for performance, true to set append to file flag
        try (BufferedWriter buf2 = new BufferedWriter(new FileWriter(logFile2,
                true))) {
            buf2.append(new Date().toString());
            buf2.append(" ");
            buf2.append(text);
            buf2.newLine();
            buf2.flush();
            buf2.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static boolean canWriteExternal(Context ctx) {
        // Below Android M the permission is granted at install time, so only newer versions need
        // the runtime check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(ctx,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }


    /**
     * Network connectivity state change
     */

    public static void listenForConnectionNew(Context ctx) {
        Log.d(TAG, "listenForConnection");
        if (connectivityStateBroadcastReceiver == null) {
            Log.d(TAG, "listenForConnection create");
            IntentFilter filter = new IntentFilter();
            filter.addAction("ro.daldalio.virtualcard.beacons.CONNECTIVITY_CHANGE");

            ctx.getApplicationContext().registerReceiver(getConnectivityStateBroadcastReceiver(), filter,
                    Context.RECEIVER_NOT_EXPORTED);
            listenForConnectionNew21(ctx);
        }
    }

    /**
     * Kept so removeListenerForConnectionNew21 can unregister the same callback object.
     */
    private static ConnectivityManager.NetworkCallback networkCallback;
    static ConnectivityManager.OnNetworkActiveListener networkConnectedListener;

    /**
     * Watches for any network with internet capability and, when one becomes available, sends the
     * private broadcast restricted to this package with noConnectivity false.
     */
    public static void listenForConnectionNew21(final Context ctx) {
        Log.d(TAG, "listenForConnection21");
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Log.d(TAG, "listenForConnection21 onAvailable " + network.toString());

                Intent connectivityIntent = getConnectivityIntent(false);
                connectivityIntent.setPackage(ctx.getPackageName());
                ctx.sendBroadcast(connectivityIntent);
            }

            @Override
            public void onLost(Network network) {
                // Losing a network only logs; recovery is handled when onAvailable fires again.
                Log.d(TAG, "listenForConnection21 onLost");
            }
        };
        connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
    }

    /**
     * Builds the private connectivity broadcast; the boolean extra tells the receiver whether
     * connectivity is missing.
     */
    private static Intent getConnectivityIntent(boolean noConnectivity) {
        Intent intent = new Intent();
        intent.setAction("ro.daldalio.virtualcard.beacons.CONNECTIVITY_CHANGE");
        intent.putExtra("noConnectivity", noConnectivity);
        return intent;
    }

    /**
     * Network connectivity state change - REMOVE LISTENERS
     */

    public static void removeListenerForConnectionNew(Context ctx) {
        ctx.getApplicationContext().unregisterReceiver(connectivityStateBroadcastReceiver);
        connectivityStateBroadcastReceiver = null;

        Log.d(TAG, "removeListenerForConnection");
        removeListenerForConnectionNew21(ctx);
    }

    /**
     * Unregisters the callback saved by listenForConnectionNew21 and clears it.
     */
    public static void removeListenerForConnectionNew21(final Context ctx) {
        Log.d(TAG, "removeListenerForConnection21");
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.unregisterNetworkCallback(networkCallback);
        networkCallback = null;
    }

    /**
     * Returns the single connectivity receiver, creating it on first use; listenForConnectionNew
     * registers what this returns.
     */
    public static BroadcastReceiver getConnectivityStateBroadcastReceiver() {
        if (connectivityStateBroadcastReceiver == null) {
            connectivityStateBroadcastReceiver = new ConnectivityStateBroadcastReceiver();
        }
        return connectivityStateBroadcastReceiver;
    }
}
